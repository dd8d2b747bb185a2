package com.pelreren.jss.objects.streamlinedenrollment.mobiledevice;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

/**
 * Settings applied to mobile devices that enroll through the device enrollment program.
 */
public class MobileDevicePrestage extends CRUDObject
{
    private int id = -1;
    private String name = "";

    public MobileDevicePrestage()
    {
        init();
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create Mobile Device PreStage Enrollment";
        privilegeRead = "Read Mobile Device PreStage Enrollment";
        privilegeUpdate = "Update Mobile Device PreStage Enrollment";
        privilegeDelete = "Delete Mobile Device PreStage Enrollment";
        humanReadableName = "Mobile Device PreStage";
        humanReadableNamePlural = "Mobile Device PreStages";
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
        return 312;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Name", name, false);
        return desc.toString();
    }
}
