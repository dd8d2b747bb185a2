/*
 * Finds which mobile devices share a mapping value with which Apple TVs by joining the
 * denormalized device table to itself on the MappingField's column. Each of the four package
 * methods picks a direction and either all devices (id -1) or a single device. All of them go
 * through calculateMapping, which returns a multimap from each source device ID to the IDs it
 * matches.
 */
package com.pelreren.jss.objects.appletv.airplay;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Calculates AirPlay mappings between Apple TVs and mobile devices based on a {@link MappingField}.
 */
@Component
class AirPlayPermissionMappingCalculator {

    private final Logger jamfLog = Logger.getLogger(AirPlayPermissionMappingCalculator.class);

    private static final int MAPPING_DIRECTION_APPLETVS_TO_DEVICES = 0;
    private static final int MAPPING_DIRECTION_DEVICES_TO_APPLETVS = 1;

    /**
     * An id of -1 adds no filter, so every Apple TV with a non-empty value can become a key.
     */
    Multimap<Integer, Integer> calculateMappingFromAppleTVsToMobileDevices(final MappingField mappingField) {
        return calculateMapping(-1, MAPPING_DIRECTION_APPLETVS_TO_DEVICES, mappingField);
    }

    Collection<Integer> calculateMappingFromAppleTVToMobileDevices(final int appleTVId, final MappingField mappingField) {
        final Multimap<Integer, Integer> idMap = calculateMapping(appleTVId, MAPPING_DIRECTION_APPLETVS_TO_DEVICES, mappingField);
        // Guava returns an empty collection, not null, for an Apple TV that has no matches.
        return idMap.get(appleTVId);
    }

    Multimap<Integer, Integer> calculateMappingFromMobileDevicesToAppleTVs(final MappingField mappingField) {
        return calculateMapping(-1, MAPPING_DIRECTION_DEVICES_TO_APPLETVS, mappingField);
    }

    Collection<Integer> calculateMappingFromMobileDeviceToAppleTVs(final int mobileDeviceId, final MappingField mappingField) {
        final Multimap<Integer, Integer> idMap = calculateMapping(mobileDeviceId, MAPPING_DIRECTION_DEVICES_TO_APPLETVS, mappingField);
        return idMap.get(mobileDeviceId);
    }

    /**
     * md1 is the key side and md2 the value side. The direction puts "not" on exactly one of the
     * two model_identifier tests, so one side is Apple TVs and the other is not. Example: Apple TV
     * 5 and devices 8 and 9 all hold "Room A" in the column. Apple TVs to devices then gives
     * 5→[8,9], and devices to Apple TVs gives 8→[5] and 9→[5].
     */
    private Multimap<Integer, Integer> calculateMapping(final int id, final int mappingDirection, final MappingField mappingField) {
        // pairs devices sharing the same non-empty value in the mapping column, Apple TVs on one side only
        String sql = String.format("select md1.mobile_device_id as deviceIdToMapTo, " +
                "  md2.mobile_device_id as deviceIdToMap from mobile_devices_denormalized md1 " +
                "  join mobile_devices_denormalized md2 " +
                "    on md1.%1$s = md2.%1$s where md1.model_identifier %2$s like 'AppleTV%%' and md2.model_identifier %3$s like 'AppleTV%%' and " +
                "md1.%1$s <> '' and md2.%1$s <> ''", mappingField.getDatabaseColumn(), mappingDirection == MAPPING_DIRECTION_DEVICES_TO_APPLETVS ? "not" : "", mappingDirection == MAPPING_DIRECTION_APPLETVS_TO_DEVICES ? "not" : "");

        // The placeholder is added here, and bound below, only when a single id is requested,
        // which keeps the SQL and its parameter in step.
        if (id != -1) {
            sql += " and md1.mobile_device_id = ?";
        }

        final Multimap<Integer, Integer> multimap = ArrayListMultimap.create();

        ResultSet rs = null;
        PreparedStatement ps = null;

        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            if (id != -1) {
                ps.setInt(1, id);
            }
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                multimap.put(rs.getInt("deviceIdToMapTo"), rs.getInt("deviceIdToMap"));
            }
        } catch (SQLException e) {
            jamfLog.error(e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return multimap;
    }
}
