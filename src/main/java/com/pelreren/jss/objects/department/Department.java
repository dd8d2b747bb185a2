/*
 * Models a department as a CRUDObject with an id and a name. Its create, read, update and delete
 * calls pass this object, or for read its id, along with the acting account to the
 * DepartmentHelper bean obtained from SpringBridge. The constructor runs init to fill the
 * privilege names and display names that those operations and descriptions use.
 */
package com.pelreren.jss.objects.department;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

/**
 * A department that devices and users can be assigned to.
 */
public class Department extends CRUDObject
{
    /**
     * -1 means not yet stored; DepartmentHelper.toEntity maps it to a null entity id, so the
     * repository assigns one when the department is created.
     */
    private int id = -1;
    private String name = "";

    public Department()
    {
        super();
        init();
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create Departments";
        privilegeRead = "Read Departments";
        privilegeUpdate = "Update Departments";
        privilegeDelete = "Delete Departments";
        humanReadableName = "Department";
        humanReadableNamePlural = "Departments";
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
    public boolean create(Account user)
    {
        return SpringBridge.beans().getDepartmentHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        // The result comes from the helper, looked up by this object's id; this instance's own
        // fields are not refreshed by the call.
        return SpringBridge.beans().getDepartmentHelper().read(id, user);
    }

    @Override
    public boolean update(Account user)
    {
        return SpringBridge.beans().getDepartmentHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return SpringBridge.beans().getDepartmentHelper().delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        return 4;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Name", name, false);
        return desc.toString();
    }
}
