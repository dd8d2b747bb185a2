/*
 * Holds one mobile device extension attribute as read from a mobile_device_extension_attributes
 * row, plus the value one device reported for it. The ResultSet constructor fills the definition
 * columns after init has set the privilege and display names. Popup choices arrive separately
 * through addPopupMenuValues, and valueOnClient is set per device through its setter. getClone
 * gives a copy whose popup list and value can change apart from this one. Create, read, update and
 * delete each hand this object or its id to a new MobileDeviceExtensionAttributeHelper.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.extensionattribute.ExtensionAttribute;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A mobile device extension attribute (a row of mobile_device_extension_attributes) and, when
 * read for a device, that device's value for it.
 */
public class MobileDeviceExtensionAttribute extends ExtensionAttribute
{
    /**
     * Values of the type column, which the ResultSet constructor reads as is; nothing limits type
     * to these three.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_POPUP_MENU = 1;
    public static final int TYPE_LDAP = 2;

    /**
     * Values of the data_type column; getDataTypeOption maps 1 to Integer, 2 to Date, and 0 or any
     * other value to String.
     */
    public static final int DATA_TYPE_STRING = 0;
    public static final int DATA_TYPE_INTEGER = 1;
    public static final int DATA_TYPE_DATE = 2;

    /**
     * Section names held in displayInSection; a new attribute starts in the Extension Attributes
     * section.
     */
    public static final String DISPLAY_SECTION_GENERAL = "General";
    public static final String DISPLAY_SECTION_HARDWARE = "Hardware";
    public static final String DISPLAY_SECTION_LOCATION = "User and Location";
    public static final String DISPLAY_SECTION_PURCHASING = "Purchasing";
    public static final String DISPLAY_SECTION_EXTENSION_ATTRIBUTES = "Extension Attributes";
    /** The inventory field category of the extension attributes in searches and smart groups. */
    public static final String DISPLAY_RECON_TAB_EXTENSION_ATTRIBUTES = "Extension Attributes";

    /**
     * Stays -1 until the attribute gets an ID from its database row or from setID; getIdentifier
     * and read both depend on it.
     */
    private int id = -1;
    private String name = "";
    private String description = "";
    private int type = TYPE_TEXT;
    private String displayInSection = DISPLAY_SECTION_EXTENSION_ATTRIBUTES;
    /**
     * Stored as 1 or 0 through getCheckedInt; only a column value of exactly 1 reads back as true.
     */
    private boolean checked = true;
    private int dataType = DATA_TYPE_STRING;
    private String ldapAttributeMapping = "";
    /**
     * Filled only by addPopupMenuValues, never by the ResultSet constructor.
     */
    private List<String> popupMenuValues = new ArrayList<>();
    private String valueOnClient = "";

    public MobileDeviceExtensionAttribute()
    {
        init();
    }

    public MobileDeviceExtensionAttribute(ResultSet rs) throws SQLException
    {
        // Runs init first so the privilege names are set before the columns overwrite the
        // defaults; getString gives null for SQL NULL, which replaces the empty-string defaults.
        this();
        id = rs.getInt("mobile_device_extension_attribute_id");
        name = rs.getString("display_name");
        description = rs.getString("description");
        type = rs.getInt("type");
        displayInSection = rs.getString("display_in_section");
        checked = rs.getInt("checked") == 1;
        dataType = rs.getInt("data_type");
        ldapAttributeMapping = rs.getString("ldap_attribute_mapping");
    }

    protected void init()
    {
        privilegeCreate = "Create Mobile Device Extension Attributes";
        privilegeRead = "Read Mobile Device Extension Attributes";
        privilegeUpdate = "Update Mobile Device Extension Attributes";
        privilegeDelete = "Delete Mobile Device Extension Attributes";
        humanReadableName = "Mobile Device Extension Attribute";
        humanReadableNamePlural = "Mobile Device Extension Attributes";
    }

    /** Adds the popup choices of a result set with a "choice" column. */
    public void addPopupMenuValues(ResultSet rs) throws SQLException
    {
        // Reads from the cursor's current position to the end and appends without clearing, so a
        // second call with the same choices lists each choice twice.
        while (rs.next())
        {
            popupMenuValues.add(rs.getString("choice"));
        }
    }

    /** A copy whose value can be changed without touching this attribute. */
    public MobileDeviceExtensionAttribute getClone()
    {
        MobileDeviceExtensionAttribute clone = new MobileDeviceExtensionAttribute();
        clone.id = id;
        clone.name = name;
        clone.description = description;
        clone.type = type;
        clone.displayInSection = displayInSection;
        clone.checked = checked;
        clone.dataType = dataType;
        clone.ldapAttributeMapping = ldapAttributeMapping;
        // A new list, so adding choices to the clone leaves this attribute's list as it was; the
        // String elements are shared, and Strings cannot be changed.
        clone.popupMenuValues = new ArrayList<>(popupMenuValues);
        clone.valueOnClient = valueOnClient;
        return clone;
    }

    /** The name of this attribute's form field. */
    public String getIdentifier()
    {
        // With id 7 this gives EXTENSION_ATTRIBUTE_7; an attribute without an ID gives
        // EXTENSION_ATTRIBUTE_-1.
        return "EXTENSION_ATTRIBUTE_" + id;
    }

    /** The search type name of the data type: String, Integer or Date. */
    public String getDataTypeOption()
    {
        // dataType 2 gives Date; 5, outside the constants, falls to default and gives String.
        switch (dataType)
        {
            case DATA_TYPE_INTEGER:
                return "Integer";
            case DATA_TYPE_DATE:
                return "Date";
            default:
                return "String";
        }
    }

    public int getCheckedInt()
    {
        return checked ? 1 : 0;
    }

    public int getObjectID()
    {
        return 26;
    }

    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("Display Name", name, false);
        // The this. prefix is needed because the local writer variable is also named description.
        description.addAttribute("Description", this.description, false);
        description.addAttribute("Display in Section", displayInSection, false);
        return description.toString();
    }

    public boolean create(Account user)
    {
        return new MobileDeviceExtensionAttributeHelper().create(this, user);
    }

    public CRUDObject read(Account user)
    {
        // Returns what the helper reads for this id as a separate object; this instance is not
        // refreshed.
        return new MobileDeviceExtensionAttributeHelper().read(id, user);
    }

    public boolean update(Account user)
    {
        return new MobileDeviceExtensionAttributeHelper().update(this, user);
    }

    public boolean delete(Account user)
    {
        return new MobileDeviceExtensionAttributeHelper().delete(this, user);
    }

    public int getID()
    {
        return id;
    }

    public void setID(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public int getType()
    {
        return type;
    }

    public String getDisplayInSection()
    {
        return displayInSection;
    }

    public int getDataType()
    {
        return dataType;
    }

    public String getLDAPAttributeMapping()
    {
        return ldapAttributeMapping;
    }

    public List<String> getPopupMenuValues()
    {
        // Returns the live list, so a caller adding to it changes this attribute's choices.
        return popupMenuValues;
    }

    public String getValueOnClient()
    {
        return valueOnClient;
    }

    public void setValueOnClient(String valueOnClient)
    {
        this.valueOnClient = valueOnClient;
    }
}
