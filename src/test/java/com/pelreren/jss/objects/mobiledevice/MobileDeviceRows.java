/*
 * Writes mobile device rows directly through JDBC for the integration tests and counts the MDM
 * commands queued for them. store inserts into mobile_devices, takes the generated key and reuses
 * it as mobile_device_id for a matching mobile_devices_denormalized row. commands counts the rows
 * in mobile_device_management_commands for one device and command name.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.ITSupport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Mobile device rows as enrollment and inventory leave them, stored for the integration tests.
 */
public class MobileDeviceRows
{
    /** Stores a managed, supervised iPad and returns its ID. */
    public static int store(String name, String serial, String model) throws Exception
    {
        try (Connection db = ITSupport.jdbc())
        {
            // RETURN_GENERATED_KEYS lets the auto id be read back for the second insert.
            PreparedStatement ps = db.prepareStatement("INSERT INTO mobile_devices (udid, serial_number, wifi_mac_address, is_managed, is_supervised, display_name) VALUES (?,?,?,1,1,?)",
                    PreparedStatement.RETURN_GENERATED_KEYS);
            ps.setString(1, "UDID-" + serial);
            ps.setString(2, serial);
            // The Wi-Fi MAC is stored as an empty string.
            ps.setString(3, "");
            ps.setString(4, name);
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            keys.next();
            int id = keys.getInt(1);
            // The model identifier and OS version are fixed; only the name, serial, UDID and model
            // vary.
            ps = db.prepareStatement("INSERT INTO mobile_devices_denormalized (mobile_device_id, display_name, serial_number, udid, is_managed, is_supervised, model, model_identifier, os_version) VALUES (?,?,?,?,1,1,?,'iPad6,11','11.2')");
            ps.setInt(1, id);
            ps.setString(2, name);
            ps.setString(3, serial);
            ps.setString(4, "UDID-" + serial);
            ps.setString(5, model);
            ps.executeUpdate();
            // Both inserts use the same connection, which try-with-resources closes on return or
            // on failure.
            return id;
        }
    }

    /** How many commands of the kind are queued for the device. */
    public static int commands(int deviceID, String command) throws Exception
    {
        try (Connection db = ITSupport.jdbc())
        {
            PreparedStatement ps = db.prepareStatement("SELECT COUNT(*) FROM mobile_device_management_commands WHERE device_id=? AND command=?");
            ps.setInt(1, deviceID);
            ps.setString(2, command);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getInt(1);
        }
    }
}
