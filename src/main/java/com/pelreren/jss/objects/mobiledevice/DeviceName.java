package com.pelreren.jss.objects.mobiledevice;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The name setting of a device: its type and, for an administrator-managed name, the value.
 */
public class DeviceName
{
    /**
     * A new name setting is user-managed with an empty value.
     */
    private DeviceNameType deviceNameType = DeviceNameType.UserManaged;
    private String deviceNameValue = "";

    public DeviceName()
    {
    }

    /** Reads device_name_type and managed_device_name of the current row. */
    public DeviceName(ResultSet rs) throws SQLException
    {
        deviceNameType = DeviceNameType.fromValue(rs.getInt("device_name_type"));
        // A NULL managed_device_name leaves the value null.
        deviceNameValue = rs.getString("managed_device_name");
    }

    /**
     * The name to send to a device: the given name when the administrator manages it (the
     * device's managed name when none is given), otherwise the device's own name.
     */
    public static DeviceName determineDeviceName(DeviceNameType type, String name, MobileDevice device)
    {
        DeviceName deviceName = new DeviceName();
        deviceName.setDeviceNameType(type);
        if (type == DeviceNameType.AdminManaged)
        {
            // A null, empty or whitespace-only name falls back to the device's managed name: "  "
            // gives the stored managed name. Any other name is kept as given, untrimmed, so " iPad
            // " stays " iPad ".
            deviceName.setDeviceNameValue(name == null || name.trim().isEmpty() ? device.getManagedName() : name);
        }
        else
        {
            // For a user-managed name the given name is ignored.
            deviceName.setDeviceNameValue(device.getName());
        }
        return deviceName;
    }

    public DeviceNameType getDeviceNameType()
    {
        return deviceNameType;
    }

    public void setDeviceNameType(DeviceNameType deviceNameType)
    {
        this.deviceNameType = deviceNameType;
    }

    public String getDeviceNameValue()
    {
        return deviceNameValue;
    }

    public void setDeviceNameValue(String deviceNameValue)
    {
        this.deviceNameValue = deviceNameValue;
    }
}
