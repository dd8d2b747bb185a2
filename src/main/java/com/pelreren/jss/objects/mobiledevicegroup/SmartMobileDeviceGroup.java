/*
 * Makes a mobile device group smart, gives it the smart-group privilege and display names, and
 * sends its create, read, update and delete through a new SmartMobileDeviceGroupHelper on each
 * call. Because the parent constructor calls init, the override here applies from construction
 * onward.
 */
package com.pelreren.jss.objects.mobiledevicegroup;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A mobile device group whose members are the devices matching its criteria.
 */
public class SmartMobileDeviceGroup extends MobileDeviceGroup
{
    public SmartMobileDeviceGroup()
    {
        super();
        // With no row to read from, the smart flag has to be set here.
        setSmart(true);
    }

    public SmartMobileDeviceGroup(ResultSet rs) throws SQLException
    {
        // The smart flag comes from the row's is_smart_group column through the parent
        // constructor.
        super(rs);
    }

    @Override
    protected void init()
    {
        // Runs the parent init first so that its apiResourceName and siteAware stay in place, and
        // then replaces only the privilege names and display names.
        super.init();
        privilegeCreate = "Create Smart Mobile Device Groups";
        privilegeRead = "Read Smart Mobile Device Groups";
        privilegeUpdate = "Update Smart Mobile Device Groups";
        privilegeDelete = "Delete Smart Mobile Device Groups";
        humanReadableName = "Smart Mobile Device Group";
        humanReadableNamePlural = "Smart Mobile Device Groups";
    }

    @Override
    public boolean create(Account user)
    {
        return new SmartMobileDeviceGroupHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        return new SmartMobileDeviceGroupHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        return new SmartMobileDeviceGroupHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new SmartMobileDeviceGroupHelper().delete(this, user);
    }
}
