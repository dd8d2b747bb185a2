/*
 * Holds a computer prestage as just an ID and a name, with init setting the privilege and display
 * names. Every instance returns the same type number and a name-only description.
 */
package com.pelreren.jss.objects.streamlinedenrollment.computer;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

/**
 * Settings applied to computers that enroll through the device enrollment program.
 */
public class ComputerPrestage extends CRUDObject
{
    /**
     * Starts at -1 until setID gives it a value.
     */
    private int id = -1;
    private String name = "";

    public ComputerPrestage()
    {
        // Only sets the privilege and display names; the fields keep their defaults.
        init();
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create Computer PreStage Enrollment";
        privilegeRead = "Read Computer PreStage Enrollment";
        privilegeUpdate = "Update Computer PreStage Enrollment";
        privilegeDelete = "Delete Computer PreStage Enrollment";
        humanReadableName = "Computer PreStage";
        humanReadableNamePlural = "Computer PreStages";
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
        // Constant type number shared by every instance.
        return 313;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        // The description lists the name and nothing else.
        desc.addAttribute("Name", name, false);
        return desc.toString();
    }
}
