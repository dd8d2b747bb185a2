package com.pelreren.jss.objects.managedpreferenceprofile;

/**
 * A managed preference profile (a row of managed_preference_profiles), applied to the computers
 * in its scope.
 */
public class ManagedPreferenceProfile
{
    private final int id;
    private final String name;

    /**
     * Both fields are final and there are no setters, so a profile's ID and name stay as built.
     */
    public ManagedPreferenceProfile(int id, String name)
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
