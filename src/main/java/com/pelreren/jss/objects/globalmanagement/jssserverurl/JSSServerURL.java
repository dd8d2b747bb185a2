/*
 * One settings record holding the server's HTTPS URL, wired into the generic CRUD machinery. Each
 * CRUD method hands its work to the JSSServerURLHelper Spring bean, found through SpringBridge.
 * The record's name is always its display name, so renaming has no effect.
 */
package com.pelreren.jss.objects.globalmanagement.jssserverurl;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

/**
 * The server's own public URL, a single settings record kept under ID 0.
 */
public class JSSServerURL extends CRUDObject
{
    /**
     * 0 by default, the same ID that JSSServerURLHelper.getJSSServerURL reads.
     */
    private int id = 0;
    private String https = "";

    public JSSServerURL()
    {
        super();
        init();
    }

    @Override
    protected void init()
    {
        // Create and delete require the same privilege as update; only reading has a privilege of
        // its own.
        privilegeCreate = "Update JSS URL";
        privilegeRead = "Read JSS URL";
        privilegeUpdate = "Update JSS URL";
        privilegeDelete = "Update JSS URL";
        humanReadableName = "JSS URL";
        humanReadableNamePlural = "JSS URL";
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
        // Always "JSS URL", as set in init, whatever setName received.
        return humanReadableName;
    }

    /**
     * The record has a fixed name, so this does nothing.
     */
    @Override
    public void setName(String name)
    {
    }

    public String getHttps()
    {
        return https;
    }

    public void setHttps(String https)
    {
        this.https = https;
    }

    @Override
    public boolean create(Account user)
    {
        // The helper's create goes through the same save path as update.
        return SpringBridge.beans().getJSSServerURLHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        // Returns a fresh object that the helper builds for this ID; the https value of this
        // instance is not refreshed.
        return SpringBridge.beans().getJSSServerURLHelper().read(id, user);
    }

    @Override
    public boolean update(Account user)
    {
        return SpringBridge.beans().getJSSServerURLHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return SpringBridge.beans().getJSSServerURLHelper().delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        return 76;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("JSS URL", https, false);
        return desc.toString();
    }
}
