package com.pelreren.jss.objects.computer;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.extensionattribute.ExtensionAttribute;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An extension attribute of computers, a row of extension_attributes. Patch extension attributes
 * only feed patch reporting.
 */
public class ComputerExtensionAttribute extends ExtensionAttribute
{
    /**
     * The defaults are -1 for the ID, an empty name, the string data type and not a patch
     * attribute.
     */
    private int id = -1;
    private String name = "";
    private int dataType = DATA_TYPE_STRING;
    private boolean patchExtensionAttribute;

    public ComputerExtensionAttribute()
    {
        // init sets the inherited privilege names and display names.
        init();
    }

    public ComputerExtensionAttribute(ResultSet rs) throws SQLException
    {
        // this() runs init first, so the privilege fields are set before the columns are read. The
        // caller must have rs positioned on a row.
        this();
        id = rs.getInt("extension_attribute_id");
        name = rs.getString("display_name");
        dataType = rs.getInt("data_type");
        // Column names must match extension_attributes. A missing column throws SQLException.
        patchExtensionAttribute = rs.getBoolean("is_patch_extension_attribute");
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create Computer Extension Attributes";
        privilegeRead = "Read Computer Extension Attributes";
        privilegeUpdate = "Update Computer Extension Attributes";
        privilegeDelete = "Delete Computer Extension Attributes";
        humanReadableName = "Computer Extension Attribute";
        humanReadableNamePlural = "Computer Extension Attributes";
    }

    @Override
    public int getDataType()
    {
        return dataType;
    }

    /**
     * There is no setter, so only the ResultSet constructor sets this value.
     */
    public boolean isPatchExtensionAttribute()
    {
        return patchExtensionAttribute;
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
        return ComputerExtensionAttributeHelper.getInstance().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        return ComputerExtensionAttributeHelper.getInstance().read(id, user);
    }

    @Override
    public boolean update(Account user)
    {
        return ComputerExtensionAttributeHelper.getInstance().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return ComputerExtensionAttributeHelper.getInstance().delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        // This fixed value is per type. Computer returns a different one.
        return 12;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Name", name, false);
        // The data type is shown through the inherited getDataTypeOption, not as the raw int.
        desc.addAttribute("Data Type", getDataTypeOption(), false);
        return desc.toString();
    }
}
