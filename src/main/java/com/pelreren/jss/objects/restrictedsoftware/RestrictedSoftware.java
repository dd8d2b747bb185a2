package com.pelreren.jss.objects.restrictedsoftware;

/**
 * Software kept from running on the computers in its scope (a row of restricted_software).
 */
public class RestrictedSoftware
{
    private final int id;
    private final String name;

    public RestrictedSoftware(int id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public int getID()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }
}
