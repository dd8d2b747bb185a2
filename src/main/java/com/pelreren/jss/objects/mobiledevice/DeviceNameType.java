package com.pelreren.jss.objects.mobiledevice;

/**
 * Who sets a device's name: the user on the device, or the administrator (the managed name).
 * The value is what device_name_type stores.
 */
public enum DeviceNameType
{
    /**
     * These numbers are stored in device_name_type; renumbering a constant changes how existing
     * rows read.
     */
    UserManaged(0),
    AdminManaged(1);

    private final int value;

    DeviceNameType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /** An unknown value is read as UserManaged. */
    public static DeviceNameType fromValue(int value)
    {
        for (DeviceNameType type : values())
        {
            if (type.value == value)
            {
                return type;
            }
        }
        return UserManaged;
    }
}
