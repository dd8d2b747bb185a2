/*
 * Holds the name and data type of one user extension attribute, either set by hand or read from a
 * user_object_extension_attributes row. Each create, read, update and delete goes to the shared
 * UserExtensionAttributeHelper. The constructor runs init, so the privilege and display names are
 * set before any field is filled.
 */
package com.pelreren.jss.objects.users;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.extensionattribute.ExtensionAttribute;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An extension attribute of users, a row of user_object_extension_attributes.
 */
public class UserExtensionAttribute extends ExtensionAttribute
{
    /**
     * -1 until an insert stores the generated key, or the value read from
     * user_object_extension_attribute_id.
     */
    private int id = -1;
    private String name = "";
    private int dataType = DATA_TYPE_STRING;

    public UserExtensionAttribute()
    {
        init();
    }

    /** Reads the current row of user_object_extension_attributes. */
    public UserExtensionAttribute(ResultSet rs) throws SQLException
    {
        // Chaining to the no-argument constructor runs init before the columns are copied. The
        // cursor is read where it stands and is not advanced, so the caller must already have
        // called next.
        this();
        id = rs.getInt("user_object_extension_attribute_id");
        name = rs.getString("display_name");
        dataType = rs.getInt("data_type");
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create User Extension Attributes";
        privilegeRead = "Read User Extension Attributes";
        privilegeUpdate = "Update User Extension Attributes";
        privilegeDelete = "Delete User Extension Attributes";
        humanReadableName = "User Extension Attribute";
        humanReadableNamePlural = "User Extension Attributes";
    }

    @Override
    public int getDataType()
    {
        return dataType;
    }

    /**
     * Stored in data_type on create and update, and counted per value by the helper's frequency
     * metric.
     */
    public void setDataType(int dataType)
    {
        this.dataType = dataType;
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
        return UserExtensionAttributeHelper.getInstance().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        return UserExtensionAttributeHelper.getInstance().read(id, user);
    }

    @Override
    public boolean update(Account user)
    {
        return UserExtensionAttributeHelper.getInstance().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return UserExtensionAttributeHelper.getInstance().delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        return 54;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Name", name, false);
        // The data type is written as the inherited option text, not as the raw dataType number.
        desc.addAttribute("Data Type", getDataTypeOption(), false);
        return desc.toString();
    }
}
