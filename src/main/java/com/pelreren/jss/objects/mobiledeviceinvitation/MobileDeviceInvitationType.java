package com.pelreren.jss.objects.mobiledeviceinvitation;

/**
 * How an invited device enrolls: by the user on the device, or through Apple Configurator.
 */
public enum MobileDeviceInvitationType
{
    /**
     * These numbers are what invitation_type stores. Changing one remaps existing rows, and a new
     * constant needs an unused number.
     */
    EMAIL(0), CONFIGURATOR(1);

    private final int value;

    MobileDeviceInvitationType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /** The type with this value; EMAIL for an unknown one. */
    public static MobileDeviceInvitationType typeForValue(int value)
    {
        for (MobileDeviceInvitationType type : values())
        {
            if (type.value == value)
            {
                return type;
            }
        }
        return EMAIL;
    }
}
