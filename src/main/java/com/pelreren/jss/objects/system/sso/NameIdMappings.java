package com.pelreren.jss.objects.system.sso;

/**
 * What the NameID of a SAML assertion is matched with: an account's username or its email
 * address. Stored by index (nameId_mapping).
 */
public enum NameIdMappings
{
    /**
     * These indexes are what is stored; renumbering changes the meaning of saved settings.
     */
    NAMEID_USERNAME(1), NAMEID_EMAIL(2);

    private final int index;

    NameIdMappings(int index)
    {
        this.index = index;
    }

    public int getIndex()
    {
        return index;
    }

    /** Unknown indexes match the username. */
    public static NameIdMappings fromIndex(int index)
    {
        // Index 0 or any unknown index falls back to the username.
        for (NameIdMappings mapping : values())
        {
            if (mapping.index == index)
            {
                return mapping;
            }
        }
        return NAMEID_USERNAME;
    }
}
