package com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions;

import com.pelreren.jss.mdm.ipcu.DefaultData;

/**
 * An application that restrictions can allow or hide, read from an entry of the applications
 * list.
 */
public class OSXRestrictionApplication
{
    private String bundleID;
    private String displayName;

    /**
     * A missing key leaves the field null; a non-String value throws ClassCastException.
     */
    public void parseXML(DefaultData data)
    {
        bundleID = (String) data.get("bundleID");
        displayName = (String) data.get("displayName");
    }

    public String getBundleID()
    {
        return bundleID;
    }

    public String getDisplayName()
    {
        return displayName;
    }
}
