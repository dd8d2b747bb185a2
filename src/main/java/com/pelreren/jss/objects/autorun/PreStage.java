/*
 * Holds a stored imaging configuration's id and name, with -1 marking one not yet stored. init
 * sets the privilege names and display names that CRUDObject works with.
 */
package com.pelreren.jss.objects.autorun;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

/**
 * An imaging configuration applied to computers before their first start.
 */
public class PreStage extends CRUDObject
{
    private int id = -1;
    private String name = "";

    public PreStage()
    {
        init();
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create Autorun Imaging";
        privilegeRead = "Read Autorun Imaging";
        privilegeUpdate = "Update Autorun Imaging";
        privilegeDelete = "Delete Autorun Imaging";
        humanReadableName = "PreStage";
        humanReadableNamePlural = "PreStages";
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
        // Audit entries file this object under this type code, since JSSAuditHelper reads it from
        // getObjectID.
        return 9;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        // The description lists only the name, written as plain text or HTML according to the
        // flag.
        desc.addAttribute("Name", name, false);
        return desc.toString();
    }
}
