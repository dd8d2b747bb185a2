/*
 * Checks that the AirPlay permission helpers keep airplay_permission_mappings in step with the
 * room column of mobile_devices_denormalized. Three devices are written straight to the database,
 * two of them sharing a room. A room-mapped permission is then created and later updated through
 * the Spring beans, and the mapping helper is asked which Apple TVs an iPad may use. storeDevice
 * is shared with AirPlayPermissionsIT.
 */
package com.pelreren.jss.objects.appletv.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;
import com.pelreren.jss.WebappContext;
import com.pelreren.jss.spring.SpringBridge;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Storage half: saving a permission recalculates which Apple TVs each device of the same
 * room may use, and drops the mapping of a device that left the room.
 */
public class AirPlayPermissionStorageTest
{
    /**
     * The webapp context must be running before SpringBridge.beans() can hand out the helpers used
     * by the test.
     */
    @BeforeClass
    public static void context() throws Exception
    {
        WebappContext.start();
    }

    @Test
    public void savingAPermissionRecalculatesTheMappingsByRoom() throws Exception
    {
        // The nanoTime suffix keeps UDIDs, room names and the permission name unique among rows
        // left by earlier runs.
        long n = System.nanoTime();
        int iPad = storeDevice("j6-ipad-" + n, "iPad7,5", "J6 room " + n);
        int appleTV = storeDevice("j6-atv-" + n, "AppleTV5,3", "J6 room " + n);
        // This iPad is in a different room, so no Apple TV may be mapped to it.
        int elsewhere = storeDevice("j6-other-" + n, "iPad7,5", "J6 other " + n);
        AirPlayPermissionHelper permissions = SpringBridge.beans().getAirPlayPermissionHelper();
        AirPlayPermissionMappingHelper mappings = SpringBridge.beans().getAirPlayPermissionMappingHelper();
        AirPlayPermission permission = new AirPlayPermission();
        permission.setName("j6 " + n);
        permission.setMappingField(MappingField.Room);
        // create alone recalculates the mappings; no separate call is made before the checks
        // below.
        assertTrue(permissions.create(permission, null));

        // The iPad is mapped to exactly the one Apple TV in its room.
        assertEquals(Collections.singleton(appleTV), mappings.getAppleTVsMappedToMobileDevice(iPad));
        assertTrue(mappings.getAppleTVsMappedToMobileDevice(elsewhere).isEmpty());

        try (Connection db = ITSupport.jdbc())
        {
            // The room is changed in the table directly, not through a helper. The stale mapping
            // therefore stays until the permission is saved again.
            PreparedStatement ps = db.prepareStatement("UPDATE mobile_devices_denormalized SET room=? WHERE mobile_device_id=?");
            ps.setString(1, "J6 moved " + n);
            ps.setInt(2, iPad);
            ps.executeUpdate();
        }
        // Saving the unchanged permission recalculates the mappings. The iPad, now alone in its
        // new room, loses its Apple TV.
        assertTrue(permissions.update(permission, null));
        assertTrue(mappings.getAppleTVsMappedToMobileDevice(iPad).isEmpty());
    }

    /** A managed device with the model and room; its ID. */
    static int storeDevice(String udid, String model, String room) throws Exception
    {
        // Inserts into mobile_devices first to obtain the generated id. It then writes the
        // denormalized row with that id, the model identifier and the room, both rows flagged as
        // managed.
        try (Connection db = ITSupport.jdbc())
        {
            PreparedStatement ps = db.prepareStatement("INSERT INTO mobile_devices (udid, is_managed) VALUES (?, 1)", PreparedStatement.RETURN_GENERATED_KEYS);
            ps.setString(1, udid);
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            keys.next();
            int id = keys.getInt(1);
            ps = db.prepareStatement("INSERT INTO mobile_devices_denormalized (mobile_device_id, model_identifier, room, is_managed) VALUES (?, ?, ?, 1)");
            ps.setInt(1, id);
            ps.setString(2, model);
            ps.setString(3, room);
            ps.executeUpdate();
            return id;
        }
    }
}
