package com.pelreren.jss.objects.iosconfigurationprofile;

/**
 * A VPN that apps can be set to use: the name shown for it and its VPN UUID.
 */
public class PerAppVpnSelectOption
{
    /**
     * Both values are fixed when the option is built.
     */
    private final String name;
    private final String uuid;

    public PerAppVpnSelectOption(String name, String uuid)
    {
        this.name = name;
        this.uuid = uuid;
    }
}
