package com.pelreren.jss.objects.system.tomcat;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

/**
 * The settings of the web server the program runs in, such as its SSL certificate. They are the
 * server's own (see ServerUtils) and not kept in the database; the one record has ID 0, and its
 * history records changes such as a new SSL certificate.
 */
public class TomcatSettings extends CRUDObject
{
    private int id = 0;

    public TomcatSettings()
    {
        init();
    }

    @Override
    protected void init()
    {
        privilegeRead = "Read Apache Tomcat Settings";
        privilegeUpdate = "Update Apache Tomcat Settings";
        humanReadableName = "Apache Tomcat Settings";
        humanReadableNamePlural = "Apache Tomcat Settings";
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
        return humanReadableName;
    }

    /**
     * The record has a fixed name, so this does nothing.
     */
    @Override
    public void setName(String name)
    {
    }

    @Override
    public int getObjectID()
    {
        return 81;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Name", humanReadableName, false);
        return desc.toString();
    }
}
