/*
 * Holds one saved mobile device search, its ID and name, either read from a result row or set
 * through the accessors. init fills in the privilege names, display names and API resource name
 * that the CRUDObject base uses. getObjectDescription describes the search by its name alone, as
 * plain text or HTML.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A saved mobile device search (a row of advanced_mobile_device_searches).
 */
public class AdvancedMobileDeviceSearch extends CRUDObject
{
    /**
     * Stays -1 until a row is read or an insert assigns an ID; the helper's create tests for -1 to
     * tell whether the insert produced one.
     */
    private int id = -1;
    private String name = "";

    public AdvancedMobileDeviceSearch()
    {
        init();
    }

    public AdvancedMobileDeviceSearch(ResultSet rs) throws SQLException
    {
        // Runs init first, so the privilege and display names are in place before the row's values
        // are copied in.
        this();
        id = rs.getInt("advanced_mobile_device_search_id");
        name = rs.getString("name");
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create Advanced Mobile Device Searches";
        privilegeRead = "Read Advanced Mobile Device Searches";
        privilegeUpdate = "Update Advanced Mobile Device Searches";
        privilegeDelete = "Delete Advanced Mobile Device Searches";
        humanReadableName = "Advanced Mobile Device Search";
        humanReadableNamePlural = "Advanced Mobile Device Searches";
        apiResourceName = "advancedmobiledevicesearches";
    }

    @Override
    public int getObjectID()
    {
        return 24;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter writer = new ObjectDescriptionWriter(html);
        // The name is the only attribute written, so two searches with the same name get the same
        // description.
        writer.addAttribute("Name", name, false);
        return writer.toString();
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
}
