package com.pelreren.jss.objects.mobiledeviceinvitation;

/**
 * How the enrollment URL reaches its recipient.
 */
public enum MobileDeviceInvitationMethod
{
    /**
     * These numbers are what the method column stores. Changing one remaps existing rows, and a
     * new constant needs an unused number.
     */
    Email(0), SMS(1), ViewUrl(2);

    private final int value;

    MobileDeviceInvitationMethod(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /** The method with this value; Email for an unknown one. */
    public static MobileDeviceInvitationMethod fromValue(int value)
    {
        for (MobileDeviceInvitationMethod method : values())
        {
            if (method.value == value)
            {
                return method;
            }
        }
        return Email;
    }
}
