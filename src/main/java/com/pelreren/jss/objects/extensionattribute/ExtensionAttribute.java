package com.pelreren.jss.objects.extensionattribute;

import com.pelreren.jss.objects.CRUDObject;

/**
 * An administrator-defined inventory field of computers, mobile devices or users.
 */
public abstract class ExtensionAttribute extends CRUDObject
{
    /** Input types: how the value is entered. */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_POPUP_MENU = 1;
    public static final int TYPE_LDAP = 2;

    /** Data types: how the value is compared in searches. */
    public static final int DATA_TYPE_STRING = 0;
    public static final int DATA_TYPE_INTEGER = 1;
    public static final int DATA_TYPE_DATE = 2;

    /**
     * One of the DATA_TYPE constants; any other value is searched as a string.
     */
    public abstract int getDataType();

    /** The search operator set that fits the data type: "Integer", "Date" or "String". */
    public String getDataTypeOption()
    {
        // Anything other than integer or date falls back to the String operators, including an
        // unknown value.
        switch (getDataType())
        {
            case DATA_TYPE_INTEGER:
                return "Integer";
            case DATA_TYPE_DATE:
                return "Date";
            default:
                return "String";
        }
    }
}
