package com.pelreren.jss.objects.mobiledevice;

/**
 * The integrity state a device reports; the value is what system_integrity_state stores.
 */
public enum MobileDeviceSystemIntegrity
{
    /**
     * These numbers are stored in the database, so changing one would make existing rows read as a
     * different state.
     */
    NotSupported(0),
    Intact(1),
    Compromised(2);

    private final int value;

    MobileDeviceSystemIntegrity(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /** An unknown value is read as NotSupported. */
    public static MobileDeviceSystemIntegrity fromValue(int value)
    {
        for (MobileDeviceSystemIntegrity state : values())
        {
            if (state.value == value)
            {
                return state;
            }
        }
        return NotSupported;
    }
}
