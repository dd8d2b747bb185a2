package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.android.AndroidHelper;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.ibeacon.IBeaconHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.SQLUtils;
import com.pelreren.jss.utils.Selector;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

@DependsOn({AndroidHelper.class, MobileIOSDeviceHelper.class, AppleTVHelper.class})
public abstract class MobileDeviceHelper<T extends MobileDevice> extends CRUDHelper<T> {

    private static final Logger jamfLog = Logger.getLogger(MobileDeviceHelper.class);

    // Returns the profiles installed for one report, sorted by display name; on a database error
    // the error is logged and whatever rows were read before it are returned.
    public static List<MobileDeviceInstalledProfile> lookupConfigurationProfiles(int reportID) {
        List<MobileDeviceInstalledProfile> profiles = new LinkedList<MobileDeviceInstalledProfile>();

        // A negative report id means the device has no report, so the query is skipped and an
        // empty list is returned.
        if (reportID < 0) {
            return profiles;
        }

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String SQL_STRING = "SELECT * FROM mobile_device_installed_profiles WHERE report_id = ? ORDER BY display_name";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, reportID);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                MobileDeviceInstalledProfile ip = new MobileDeviceInstalledProfile();
                ip.setDisplayName(rs.getString("display_name"));
                ip.setUuid(rs.getString("payload_uuid"));
                ip.setIdentifier(rs.getString("payload_identifier"));
                ip.setVersion(rs.getString("payload_version"));
                ip.setLastInstallEpoch(rs.getLong("last_install_epoch"));
                // Only the stored value 1 counts as removal disallowed; any other value, including
                // 0, reads as allowed.
                ip.setPayloadRemovalDisallowed(rs.getInt("removal_disallowed") == 1);
                profiles.add(ip);
            }

        } catch (Exception t) {
            jamfLog.error("Error looking up configuration profiles", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return profiles;
    }

    public static int getPreviousReportID(int mobileDeviceID, int reportID) {

        // -1 is the "no previous report" result, returned both when none exists and when the query
        // fails.
        int prevReportID = -1;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // Only reports with total_seconds above zero and an id strictly below the given one
            // count, so the current report is never returned as its own predecessor.
            String SQL_STRING = "SELECT MAX(report_id) FROM reports WHERE mobile_device_id = ? AND total_seconds > 0 AND report_id < ?";

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, mobileDeviceID);
            ps.setInt(2, reportID);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                prevReportID = rs.getInt(1);
                // MAX over zero matching rows yields one row holding SQL NULL, which getInt reads
                // as 0; wasNull maps that case back to -1 so callers never mistake it for a real
                // report id.
                if (rs.wasNull()) {
                    prevReportID = -1;
                }
            }

        } catch (Exception t) {
            jamfLog.error("Unable to get previous report id", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return prevReportID;
    }

    // Drops devices whose report id is negative, which marks a device with no inventory report.
    public static <T extends MobileDeviceShell> void removeInvalidReportIDs(List<T> matchingMobileDevices) {
        CollectionUtils.remove(
                matchingMobileDevices,
                new Selector<T>() {
                    @Override
                    public boolean matches(T device) {
                        return device.getReportID() < 0;
                    }
                });
    }

    /**
     * Removes Personal Devices from the given list
     *
     * @param matchingMobileDevices List to remove Personal Devices from
     */
    @Deprecated
    public static void removePersonalDevices(List<MobileDeviceShell> matchingMobileDevices) {
        List<MobileDeviceShell> objectsToKeep = new LinkedList<MobileDeviceShell>();
        for (MobileDeviceShell md : matchingMobileDevices) {
            if (!md.isPersonal()) {
                objectsToKeep.add(md);
            }
        }
        matchingMobileDevices.clear();
        matchingMobileDevices.addAll(objectsToKeep);
    }

    /**
     * Removes Personal Devices from the given list
     *
     * @param matchingMobileDevices List to remove Personal Devices from
     */
    public static void removePersonalDevicesFromList(List<MobileDevice> matchingMobileDevices) {
        List<MobileDevice> objectsToKeep = new LinkedList<MobileDevice>();
        for (MobileDevice md : matchingMobileDevices) {
            if (!md.isPersonal()) {
                objectsToKeep.add(md);
            }
        }
        matchingMobileDevices.clear();
        matchingMobileDevices.addAll(objectsToKeep);
    }

    /**
     * Removes Institutional Devices from the given list
     *
     * @param matchingMobileDevices List to remove Institutional Devices from
     */
    public static <T extends MobileDeviceShell> void removeInstitutionalDevices(List<T> matchingMobileDevices) {
        List<T> objectsToKeep = new LinkedList<T>();
        for (T md : matchingMobileDevices) {
            if (md.isPersonal()) {
                objectsToKeep.add(md);
            }
        }
        matchingMobileDevices.clear();
        matchingMobileDevices.addAll(objectsToKeep);
    }

    /**
     * Given a list of mobile device IDs filter the list to contain only managed ones.
     *
     * @param mobileDeviceIDs list of ids to filter
     * @return the filtered list
     */
    public static Collection<Integer> getManagedMobileDeviceIDs(Collection<Integer> mobileDeviceIDs) {
        List<Integer> results = new LinkedList<Integer>();

        // The id list is inlined into the SQL text rather than bound as parameters, so the
        // statement below sets no parameters.
        String sql = "SELECT mobile_device_id FROM mobile_devices_denormalized WHERE is_managed=1 AND mobile_device_id IN " + SQLUtils.generateInClause(mobileDeviceIDs);

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                results.add(rs.getInt("mobile_device_id"));
            }
        } catch (Exception t) {
            jamfLog.error("Error filtering mobile device IDs by is_managed", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return results;
    }

    @Override
    public void readyForObjectView(T mobileDevice) {
        fillMDMCommands(mobileDevice);
    }


    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // Metrics are produced only when the parent object's simple class name is exactly
        // MobileIOSDevice; every other helper returns null rather than an empty list, so callers
        // must handle null.
        if (!getParentObject().getClass().getSimpleName().equals("MobileIOSDevice")) {
            return null;
        }
        List<FreqWrapper> metrics = new ArrayList<FreqWrapper>();

        // Each query groups by os_version and labels the group with an "iOS " prefix, so version
        // 9.3 yields the label "iOS 9.3"; results are appended in this fixed qualifier order.
        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.Managed,
                "SELECT COUNT(*) AS cnt," +
                        "CONCAT('iOS ',os_version) AS metricType FROM " +
                        "mobile_devices_denormalized WHERE is_managed = 1 " +
                        "GROUP BY os_version"));

        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.Unmanaged,
                "SELECT COUNT(*) AS cnt," +
                        "CONCAT('iOS ',os_version) AS metricType FROM " +
                        "mobile_devices_denormalized WHERE is_managed = 0 " +
                        "GROUP BY os_version"));

        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.ManagediPad,
                "SELECT COUNT(*) AS cnt," +
                        "CONCAT('iOS ',os_version) AS metricType FROM " +
                        "mobile_devices_denormalized WHERE is_managed = 1 " +
                        "AND model_identifier LIKE 'iPad%' " +
                        "GROUP BY os_version"));

        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.UnmanagediPad,
                "SELECT COUNT(*) AS cnt," +
                        "CONCAT('iOS ',os_version) AS metricType FROM " +
                        "mobile_devices_denormalized WHERE is_managed = 0 " +
                        "AND model_identifier LIKE 'iPad%' " +
                        "GROUP BY os_version"));

        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.ManagediPod,
                "SELECT COUNT(*) AS cnt," +
                        "CONCAT('iOS ',os_version) AS metricType FROM " +
                        "mobile_devices_denormalized WHERE is_managed = 1 " +
                        "AND model_identifier LIKE 'iPod%' " +
                        "GROUP BY os_version"));

        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.UnmanagediPod,
                "SELECT COUNT(*) AS cnt," +
                        "CONCAT('iOS ',os_version) AS metricType FROM " +
                        "mobile_devices_denormalized WHERE is_managed = 0 " +
                        "AND model_identifier LIKE 'iPod%' " +
                        "GROUP BY os_version"));

        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.ManagediPhone,
                "SELECT COUNT(*) AS cnt," +
                        "CONCAT('iOS ',os_version) AS metricType FROM " +
                        "mobile_devices_denormalized WHERE is_managed = 1 " +
                        "AND model_identifier LIKE 'iPhone%' " +
                        "GROUP BY os_version"));

        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.UnmanagediPhone,
                "SELECT COUNT(*) AS cnt," +
                        "CONCAT('iOS ',os_version) AS metricType FROM " +
                        "mobile_devices_denormalized WHERE is_managed = 0 " +
                        "AND model_identifier LIKE 'iPhone%' " +
                        "GROUP BY os_version"));

        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.ManagedAppleTV,
                "SELECT COUNT(*) AS cnt," +
                        "CONCAT('iOS ',os_version) AS metricType FROM " +
                        "mobile_devices_denormalized WHERE is_managed = 1 " +
                        "AND model_identifier LIKE 'AppleTV%' " +
                        "GROUP BY os_version"));

        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.UnmanagedAppleTV,
                "SELECT COUNT(*) AS cnt," +
                        "CONCAT('iOS ',os_version) AS metricType FROM " +
                        "mobile_devices_denormalized WHERE is_managed = 0 " +
                        "AND model_identifier LIKE 'AppleTV%' " +
                        "GROUP BY os_version"));

        // The Android buckets are defined by exclusion: any model identifier not starting with
        // iPad, iPod, iPhone or AppleTV lands here, including rows with other identifiers.
        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.ManagedAndroid,
                "SELECT COUNT(*) AS cnt," +
                        "CONCAT('iOS ',os_version) AS metricType FROM " +
                        "mobile_devices_denormalized WHERE is_managed = 1 " +
                        "AND model_identifier NOT LIKE 'iPad%' " +
                        "AND model_identifier NOT LIKE 'iPod%'" +
                        "AND model_identifier NOT LIKE 'iPhone%'" +
                        "AND model_identifier NOT LIKE 'AppleTV%' " +
                        "GROUP BY os_version"));

        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.UnmanagedAndroid,
                "SELECT COUNT(*) AS cnt," +
                        "CONCAT('iOS ',os_version) AS metricType FROM " +
                        "mobile_devices_denormalized WHERE is_managed = 0 " +
                        "AND model_identifier NOT LIKE 'iPad%' " +
                        "AND model_identifier NOT LIKE 'iPod%'" +
                        "AND model_identifier NOT LIKE 'iPhone%'" +
                        "AND model_identifier NOT LIKE 'AppleTV%'  " +
                        "GROUP BY os_version"));

        // The shared bucket ignores is_managed, so a multi-user device is also counted in one of
        // the managed or unmanaged buckets above.
        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.Shared,
                "SELECT COUNT(*) AS cnt," +
                        "CONCAT('iOS ',os_version) AS metricType FROM " +
                        "mobile_devices_denormalized WHERE is_device_multiuser = 1 " +
                        "GROUP BY os_version"));
        return metrics;
    }

    // Every device id in mobile_devices; a set, so duplicates cannot appear. On error the partial
    // set is returned.
    public static Set<Integer> getAllMobileDeviceIds() {
        Set<Integer> results = new HashSet<Integer>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "SELECT mobile_device_id FROM mobile_devices";
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                results.add(rs.getInt("mobile_device_id"));
            }
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return results;
    }

    // Falls back to the input unchanged when tryDecrypt returns null, so a value that is not
    // encrypted passes through as is.
    private static String decryptIfPossible(String value) {
        String decryptedStr = PasswordService.tryDecrypt(value);
        if (decryptedStr != null) {
            return decryptedStr;
        }
        return value;
    }

    // Attaches iBeacon proximity data to each device in turn; the devices are updated, the
    // collection itself is not changed.
    public static void loadIBeaconProximities(Collection<MobileDeviceShell> matchingMobileDevices) {
        for (MobileDeviceShell device : matchingMobileDevices) {
            IBeaconHelper.applyIBeaconDeviceProximities(device);
        }
    }

    // Returns the APN token and UDID for one device id, or null both when no row matches and when
    // the query fails; either element of the pair may itself be null if the column is.
    public static Pair<String, String> lookupAPNTokenAndUDIDFromID(int id) {
        final String SQL = "SELECT apn_token, udid FROM mobile_devices WHERE mobile_device_id = ?";

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL);
            ps.setInt(1, id);

            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                return Pair.of(rs.getString("apn_token"), rs.getString("udid"));
            }
            return null;
        } catch (SQLException e) {
            jamfLog.error("Failed looking up apn_token and udid from id: " + id, e);
            return null;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }
}
