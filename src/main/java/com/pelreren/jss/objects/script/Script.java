/*
 * Describes a script as a CRUDObject whose no-argument constructor calls init, which sets the four
 * privilege names and the display names. That constructor is what lets code that builds each
 * CRUDObject subtype reflectively read those privileges.
 */
package com.pelreren.jss.objects.script;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

/**
 * A script that computers run; its privileges decide who is warned of scripts that still call
 * the old binary path.
 */
public class Script extends CRUDObject
{
    /**
     * Stays -1 until setID assigns an ID.
     */
    private int id = -1;
    private String name = "";

    public Script()
    {
        init();
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create Scripts";
        privilegeRead = "Read Scripts";
        privilegeUpdate = "Update Scripts";
        privilegeDelete = "Delete Scripts";
        humanReadableName = "Script";
        humanReadableNamePlural = "Scripts";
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
        // A fixed type number; site code stores getObjectID() as object_type in site_objects.
        return 186;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        // The description holds only the name.
        description.addAttribute("Name", name, false);
        return description.toString();
    }
}
