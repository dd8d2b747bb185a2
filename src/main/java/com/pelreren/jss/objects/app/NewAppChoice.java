package com.pelreren.jss.objects.app;

/**
 * The kinds of app the new-app assistants offer to add.
 */
public enum NewAppChoice
{
    VppCodeApp(0), InHouseApp(1);

    private final int value;

    NewAppChoice(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /** The choice with the value; null for an unknown value. */
    public static NewAppChoice fromValue(int value)
    {
        // Matches on the stored value, not the ordinal, so reordering the constants does not
        // change the mapping.
        for (NewAppChoice c : values())
        {
            if (c.value == value)
            {
                return c;
            }
        }
        return null;
    }
}
