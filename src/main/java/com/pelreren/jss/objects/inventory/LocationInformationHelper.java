package com.pelreren.jss.objects.inventory;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

/**
 * Stores device locations: each assignment is a new locations row, linked to the device in
 * location_history.
 */
public class LocationInformationHelper
{
    private static final Logger jamfLog = Logger.getLogger(LocationInformationHelper.class);

    /**
     * Stores the location as a new row, records it in the device's history and makes it the
     * device's current location.
     */
    public static void enterLocation(LocationInformation location, MobileDeviceShell device)
    {
        PreparedStatement ps = null;
        try
        {
            // Each call inserts a new locations row and never updates an old one, so earlier rows
            // stay linked to the device through location_history.
            ps = DataSource.prepareStatementForAutoID("INSERT INTO locations (username, realname, email, phone, position, room, building_id, department_id, ldap_server_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
            int i = 1;
            ps.setString(i++, location.getUsername());
            ps.setString(i++, location.getRealname());
            ps.setString(i++, location.getEmail());
            ps.setString(i++, location.getPhone());
            ps.setString(i++, location.getPosition());
            ps.setString(i++, location.getRoom());
            // The location must have a building and a department object. A null one throws here,
            // and the catch below only logs it.
            ps.setInt(i++, location.getBuilding().getID());
            ps.setInt(i++, location.getDepartment().getID());
            ps.setInt(i, location.getLDAPServerID());
            // The generated ID must be set before the history insert, which references it.
            location.setID(DataSource.executeInsertAndReturnAutoID(ps));
            // Closed here because ps is reassigned below. The finally block closes only the last
            // statement.
            DataSource.closeStatement(ps);

            ps = DataSource.prepareStatementForExecute("INSERT INTO location_history (mobile_device_id, location_id, date_assigned_epoch) VALUES (?, ?, ?)");
            ps.setInt(1, device.getID());
            ps.setInt(2, location.getID());
            ps.setLong(3, DateUtils.now());
            DataSource.execute(ps);

            // The device changes only after both inserts succeed. On a failure it keeps its old
            // location, though the locations row may already exist.
            device.setLocationID(location.getID());
            device.setLocationInformation(location);
        }
        catch (Exception e)
        {
            jamfLog.error("Error entering location", e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /** Assigns the device an empty location. */
    public static void clearLocation(MobileDeviceShell device)
    {
        enterLocation(new LocationInformation(), device);
    }

    /**
     * Resolves the building and department IDs of a location row into their objects; a missing
     * or unknown ID leaves an empty object. A null location is skipped.
     */
    public static void populateLocationInformationBuildingAndDepartment(LocationInformation location, Integer buildingId, Integer departmentId)
    {
        if (location == null)
        {
            return;
        }
        // An ID of 0 or below counts as unset, the same as null.
        if (buildingId != null && buildingId > 0)
        {
            location.setBuilding(SpringBridge.beans().getBuildingHelper().getBuildingByID(String.valueOf(buildingId)));
        }
        if (departmentId != null && departmentId > 0)
        {
            location.setDepartment(SpringBridge.beans().getDepartmentHelper().getDepartmentByID(String.valueOf(departmentId)));
        }
        location.forceChangeOff();
    }
}
