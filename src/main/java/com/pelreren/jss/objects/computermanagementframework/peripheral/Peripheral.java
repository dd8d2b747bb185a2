/*
 * Models a peripheral as a CRUDObject that holds only an id and a name. The constructor runs init,
 * which sets the privilege names that guard each create, read, update and delete, and the singular
 * and plural display names. getObjectDescription reports just the name, and getObjectID returns
 * the fixed type number 8.
 */
package com.pelreren.jss.objects.computermanagementframework.peripheral;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

/**
 * A peripheral device recorded for a computer.
 */
public class Peripheral extends CRUDObject
{
    /**
     * -1 until an id is assigned through setID.
     */
    private int id = -1;
    private String name = "";

    public Peripheral()
    {
        init();
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create Peripherals";
        privilegeRead = "Read Peripherals";
        privilegeUpdate = "Update Peripherals";
        privilegeDelete = "Delete Peripherals";
        humanReadableName = "Peripheral";
        humanReadableNamePlural = "Peripherals";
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
        return 8;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Name", name, false);
        return desc.toString();
    }
}
