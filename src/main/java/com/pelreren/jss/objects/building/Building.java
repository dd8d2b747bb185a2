/*
 * Carries a building's name and postal address. Every text field starts as an empty string and the
 * id starts at -1 until the building is stored. The create, read, update and delete calls are
 * forwarded to the BuildingHelper bean fetched through SpringBridge, whose result is returned
 * unchanged. init runs from the constructor and fills the privilege and display names inherited
 * from CRUDObject. getObjectDescription renders every field as a labelled attribute.
 */
package com.pelreren.jss.objects.building;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

/**
 * A building that devices and users can be assigned to. Pages group devices by it, through
 * CRUDObject's ID equality.
 */
public class Building extends CRUDObject
{
    private int id = -1;
    private String name = "";
    private String streetAddress1 = "";
    private String streetAddress2 = "";
    private String city = "";
    private String stateProvince = "";
    private String zipPostalCode = "";
    private String country = "";

    public Building()
    {
        super();
        init();
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create Buildings";
        privilegeRead = "Read Buildings";
        privilegeUpdate = "Update Buildings";
        privilegeDelete = "Delete Buildings";
        humanReadableName = "Building";
        humanReadableNamePlural = "Buildings";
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

    public String getStreetAddress1()
    {
        return streetAddress1;
    }

    public void setStreetAddress1(String streetAddress1)
    {
        this.streetAddress1 = streetAddress1;
    }

    public String getStreetAddress2()
    {
        return streetAddress2;
    }

    public void setStreetAddress2(String streetAddress2)
    {
        this.streetAddress2 = streetAddress2;
    }

    public String getCity()
    {
        return city;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public String getStateProvince()
    {
        return stateProvince;
    }

    public void setStateProvince(String stateProvince)
    {
        this.stateProvince = stateProvince;
    }

    public String getZipPostalCode()
    {
        return zipPostalCode;
    }

    public void setZipPostalCode(String zipPostalCode)
    {
        this.zipPostalCode = zipPostalCode;
    }

    public String getCountry()
    {
        return country;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    @Override
    public boolean create(Account user)
    {
        // Building is created with new and has no injected fields, so it fetches the helper from
        // SpringBridge on each call.
        return SpringBridge.beans().getBuildingHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        // Returns an object read by this building's current id rather than refreshing this one.
        return SpringBridge.beans().getBuildingHelper().read(id, user);
    }

    @Override
    public boolean update(Account user)
    {
        return SpringBridge.beans().getBuildingHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return SpringBridge.beans().getBuildingHelper().delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        // Audit entries file buildings under this type code, since JSSAuditHelper takes it from
        // getObjectID.
        return 3;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        // All seven fields are written in a fixed order, and the html flag chooses the writer's
        // output form.
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Name", name, false);
        desc.addAttribute("Street Address 1", streetAddress1, false);
        desc.addAttribute("Street Address 2", streetAddress2, false);
        desc.addAttribute("City", city, false);
        desc.addAttribute("State/Province", stateProvince, false);
        desc.addAttribute("ZIP/Postal Code", zipPostalCode, false);
        desc.addAttribute("Country", country, false);
        return desc.toString();
    }
}
