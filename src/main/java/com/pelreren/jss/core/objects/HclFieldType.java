package com.pelreren.jss.core.objects;

/**
 * What kind of device inventory field a Healthcare Listener matches locations against; the value
 * is what the database stores.
 */
public enum HclFieldType
{
    Location(0),
    ExtensionAttribute(1);

    /**
     * These numbers are what the database stores, so existing numbers must stay the same when
     * constants are added.
     */
    private final int value;

    HclFieldType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * The field type with this value, or null when there is none.
     */
    public static HclFieldType getForValue(int value)
    {
        // An unknown stored number finds no match and yields null.
        for (HclFieldType type : values())
        {
            if (type.value == value)
            {
                return type;
            }
        }
        return null;
    }
}
