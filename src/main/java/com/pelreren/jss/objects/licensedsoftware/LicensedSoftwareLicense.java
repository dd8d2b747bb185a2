/*
 * Holds the ID and name of one software license and sets the privilege and display names inherited
 * from CRUDObject; its description shows only the name.
 */
package com.pelreren.jss.objects.licensedsoftware;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

/**
 * One license of a licensed software title.
 */
public class LicensedSoftwareLicense extends CRUDObject
{
    /**
     * -1 until an ID is given with setID.
     */
    private int id = -1;
    /**
     * Starts empty rather than null.
     */
    private String name = "";

    public LicensedSoftwareLicense()
    {
        // Calling init here gives every new license its privilege and display names.
        init();
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create Licensed Software";
        privilegeRead = "Read Licensed Software";
        privilegeUpdate = "Update Licensed Software";
        privilegeDelete = "Delete Licensed Software";
        humanReadableName = "Software License";
        humanReadableNamePlural = "Software Licenses";
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public void setID(int id)
    {
        this.id = id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public int getObjectID()
    {
        return 10;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Name", name, false);
        return desc.toString();
    }
}
