/*
 * Holds the ID and name of an enrollment profile and, through init, sets the inherited privilege
 * names and display names; the constructor calls init so each new instance carries them. Its
 * description, plain or HTML, holds only the name.
 */
package com.pelreren.jss.objects.mobiledeviceenrollmentprofile;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

/**
 * A profile that enrolls a device into management.
 */
public class EnrollmentProfile extends CRUDObject
{
    /**
     * Stays -1 until setID is called, as MobileDeviceEnrollmentProfileHelper does with the ID
     * column of a found row.
     */
    private int id = -1;
    private String name = "";

    public EnrollmentProfile()
    {
        init();
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create Mobile Device Enrollment Profiles";
        privilegeRead = "Read Mobile Device Enrollment Profiles";
        privilegeUpdate = "Update Mobile Device Enrollment Profiles";
        privilegeDelete = "Delete Mobile Device Enrollment Profiles";
        humanReadableName = "Enrollment Profile";
        humanReadableNamePlural = "Enrollment Profiles";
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
        return 27;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        // The ID is left out of the description; only the name is written.
        desc.addAttribute("Name", name, false);
        return desc.toString();
    }
}
