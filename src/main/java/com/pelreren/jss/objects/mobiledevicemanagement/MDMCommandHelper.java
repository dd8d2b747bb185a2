/*
 * Stores MobileDeviceManagementCommand rows in mobile_device_management_commands, picking the
 * device column and the profile column from the command's MDM type. create passes the object's own
 * device id and UUID to the static insert and writes the generated id back onto the object.
 * MDMHelper.addToQueue also calls insert directly, once per device, each time with a fresh UUID.
 * read builds a command from the row with a given id, and update rewrites the command's fields in
 * place; deletion comes from the base helper. Only insert throws; the instance methods log
 * failures and return false or null.
 */
package com.pelreren.jss.objects.mobiledevicemanagement;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommandHelper;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * Stores MobileDeviceManagementCommand rows, keyed to the device column its MDM type uses.
 */
public class MDMCommandHelper extends AbstractCommandHelper<MobileDeviceManagementCommand>
{
    private static final Logger jamfLog = Logger.getLogger(MDMCommandHelper.class);

    public MDMCommandHelper()
    {
        // The default command passed to the base helper has iPhone type, because the no-argument
        // MobileDeviceManagementCommand constructor sets that type.
        super(new MobileDeviceManagementCommand());
    }

    protected MDMCommandHelper(MobileDeviceManagementCommand parentObject)
    {
        super(parentObject);
    }

    /**
     * The column holding the id of the device or user push token, or null for an unknown type.
     */
    static String deviceColumn(MDMCapableType type)
    {
        // Returning null for a null type lets insert treat it like any unmapped type and return
        // -1.
        if (type == null)
        {
            return null;
        }
        // iPhone and Android both map to device_id; for example, a Computer command gets
        // computer_id and a User command gets computer_user_pushtoken_id.
        switch (type)
        {
            case iPhone:
            case Android:
                return "device_id";
            case Computer:
                return "computer_id";
            case iPhoneUser:
                return "mobile_user_pushtoken_id";
            case User:
                return "computer_user_pushtoken_id";
            default:
                return null;
        }
    }

    static String profileColumn(MDMCapableType type)
    {
        // Only the Computer and User types use computer_profile_id; every other type, null
        // included, uses profile_id.
        return type == MDMCapableType.Computer || type == MDMCapableType.User ? "computer_profile_id" : "profile_id";
    }

    /**
     * Inserts a row of the command for one device under the given UUID and returns its id, or -1
     * when the command's type has no device column.
     */
    static int insert(MobileDeviceManagementCommand c, int deviceId, String uuid) throws Exception
    {
        String deviceColumn = deviceColumn(c.getMdmType());
        // Stopping here means no statement is ever prepared for an unmapped type, and create turns
        // the -1 into false.
        if (deviceColumn == null)
        {
            return -1;
        }
        PreparedStatement ps = null;
        try
        {
            // Only the fixed names from deviceColumn and profileColumn are spliced into the SQL,
            // so the eight columns always line up with the eight placeholders.
            ps = DataSource.prepareStatementForAutoID("INSERT INTO mobile_device_management_commands (" + deviceColumn + ", command, uuid, "
                    + profileColumn(c.getMdmType()) + ", date_sent_epoch, command_valid_after_epoch, passcode, command_attributes) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
            ps.setInt(1, deviceId);
            ps.setString(2, c.getCommandName());
            ps.setString(3, uuid);
            ps.setInt(4, c.getProfileID());
            // The sent time is always the current time. The valid-after calendar must already be
            // set on the command, as MDMHelper.addToQueue does before it calls insert.
            ps.setLong(5, DateUtils.now());
            ps.setLong(6, c.getCommandValidAfter().getTimeInMillis());
            // A null passcode is stored as an empty string.
            ps.setString(7, c.getPasscode() == null ? "" : c.getPasscode());
            ps.setString(8, c.getCommandAttributesSerialized());
            return DataSource.executeInsertAndReturnAutoID(ps);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    protected boolean create(MobileDeviceManagementCommand object)
    {
        try
        {
            // The row is written for the device id and UUID already on the object.
            int id = insert(object, object.getDeviceId(), object.getUuid());
            // The -1 from an unmapped type leaves the object's id unset.
            if (id == -1)
            {
                return false;
            }
            object.setId(id);
            return true;
        }
        catch (Exception e)
        {
            // The exception is logged here and reported only as false.
            jamfLog.error("Error inserting command", e);
            return false;
        }
    }

    @Override
    protected MobileDeviceManagementCommand read(int id)
    {
        MobileDeviceManagementCommand object = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM mobile_device_management_commands WHERE mobile_device_management_command_id=?");
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // Only the first matching row is read; when there is none, null is returned.
            if (rs.next())
            {
                object = new MobileDeviceManagementCommand(rs);
            }
        }
        catch (Exception e)
        {
            // A failed query also returns null, so callers can't tell a failure from a missing
            // row.
            jamfLog.error("Error reading command " + id, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return object;
    }

    @Override
    protected boolean update(MobileDeviceManagementCommand object)
    {
        PreparedStatement ps = null;
        try
        {
            // The device column, uuid and date_sent_epoch are not changed. The profile column is
            // chosen by type, as in insert, so the type must still match the row.
            ps = DataSource.prepareStatementForExecute("UPDATE mobile_device_management_commands SET command=?, "
                    + profileColumn(object.getMdmType()) + "=?, command_valid_after_epoch=?, passcode=?, command_attributes=? WHERE mobile_device_management_command_id=?");
            ps.setString(1, object.getCommandName());
            ps.setInt(2, object.getProfileID());
            ps.setLong(3, object.getCommandValidAfter().getTimeInMillis());
            ps.setString(4, object.getPasscode());
            ps.setString(5, object.getCommandAttributesSerialized());
            ps.setInt(6, object.getID());
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error("Error updating command " + object.getID(), e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }
}
