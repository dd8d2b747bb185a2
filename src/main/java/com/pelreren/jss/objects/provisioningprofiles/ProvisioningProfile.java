package com.pelreren.jss.objects.provisioningprofiles;

/**
 * A provisioning profile in-house apps are signed with (a row of
 * mobile_device_provisioning_profiles).
 */
public class ProvisioningProfile
{
    private final int id;
    private final String name;
    private final String uuid;

    ProvisioningProfile(int id, String name, String uuid)
    {
        this.id = id;
        this.name = name;
        this.uuid = uuid;
    }

    public int getID()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getUUID()
    {
        return uuid;
    }
}
