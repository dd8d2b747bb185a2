package com.pelreren.jss.objects.diskencryption;

/**
 * Kinds of disk encryption configuration; the value is the first part of an encoded id
 * "type:objectId".
 */
public enum DiskEncryptionType
{
    /**
     * Values must stay unique: typeForValue returns the first constant that matches.
     */
    FILE_VAULT_2(0);

    private final int value;

    DiskEncryptionType(int value)
    {
        this.value = value;
    }

    /**
     * The type with this value, or null when there is none.
     */
    public static DiskEncryptionType typeForValue(int value)
    {
        for (DiskEncryptionType type : values())
        {
            if (type.value == value)
            {
                return type;
            }
        }
        // e.g. typeForValue(1) is null while only FILE_VAULT_2 (0) exists.
        return null;
    }
}
