/*
 * Represents the single change management settings object. Its ID is always 0, its name is its
 * display name, and setID and setName ignore their arguments. init assigns only the read and
 * update privilege names.
 */
package com.pelreren.jss.objects.system.changemanagement;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

/**
 * The change management settings; other settings pages (the logs) take their privileges.
 */
public class ChangeManagement extends CRUDObject
{
    public ChangeManagement()
    {
        init();
    }

    @Override
    protected void init()
    {
        privilegeRead = "Read Change Management";
        privilegeUpdate = "Update Change Management";
        humanReadableName = "Change Management";
        humanReadableNamePlural = "Change Management";
    }

    @Override
    public int getID()
    {
        return 0;
    }

    @Override
    public void setID(int id)
    {
    }

    @Override
    public String getName()
    {
        return humanReadableName;
    }

    @Override
    public void setName(String name)
    {
    }

    @Override
    public int getObjectID()
    {
        return 185;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        // The description has no attributes.
        return new ObjectDescriptionWriter(html).toString();
    }
}
