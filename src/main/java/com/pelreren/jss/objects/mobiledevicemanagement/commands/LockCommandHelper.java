/*
 * Saves and loads lock commands in mobile_device_management_commands. create and update first pick
 * the device column from the command's type: computer_id for Computer, device_id for iPhone. Any
 * other type makes them return false before touching the database. read builds a LockCommand from
 * the row with the given id. Errors are logged and become false or null.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * Persists lock commands with their passcode and lock message attributes; only mobile devices and
 * computers can be locked.
 */
public class LockCommandHelper extends AbstractCommandHelper<LockCommand>
{
    private static final Logger jamfLog = Logger.getLogger(LockCommandHelper.class);

    public LockCommandHelper()
    {
        super(new LockCommand());
    }

    /**
     * The result is spliced into the SQL text, so it must stay one of these two fixed column
     * names.
     */
    private static String deviceColumn(LockCommand object)
    {
        if (object.getMdmType() == MDMCapableType.Computer)
        {
            return "computer_id";
        }
        return object.getMdmType() == MDMCapableType.iPhone ? "device_id" : null;
    }

    @Override
    protected boolean create(LockCommand object)
    {
        String column = deviceColumn(object);
        if (column == null)
        {
            return false;
        }
        PreparedStatement ps = null;
        try
        {
            // One timestamp fills both the sent time and the valid-after time, so a new command is
            // valid from the moment it is stored.
            long now = DateUtils.now();
            ps = DataSource.prepareStatementForAutoID("INSERT INTO mobile_device_management_commands (" + column
                    + ", command, uuid, date_sent_epoch, command_valid_after_epoch, passcode, command_attributes) VALUES (?, ?, ?, ?, ?, ?, ?)");
            ps.setInt(1, object.getDeviceId());
            ps.setString(2, object.getName());
            ps.setString(3, object.getUuid());
            ps.setLong(4, now);
            ps.setLong(5, now);
            ps.setString(6, object.getPasscode());
            ps.setString(7, object.getCommandAttributesSerialized());
            // The generated key is set on the command, so after a true return the command carries
            // its new row id.
            object.setId(DataSource.executeInsertAndReturnAutoID(ps));
        }
        catch (Exception e)
        {
            jamfLog.error("Error inserting lock command", e);
            // On failure the command's id is left as it was.
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    @Override
    protected LockCommand read(int id)
    {
        LockCommand object = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM mobile_device_management_commands WHERE mobile_device_management_command_id=?");
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // A missing id gives null, and so does a query error.
            if (rs.next())
            {
                object = new LockCommand(rs);
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error reading lock command " + id, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return object;
    }

    @Override
    protected boolean update(LockCommand object)
    {
        String column = deviceColumn(object);
        if (column == null)
        {
            return false;
        }
        PreparedStatement ps = null;
        try
        {
            // Unlike create, update leaves date_sent_epoch alone and takes the valid-after time
            // from the command's own calendar, in epoch milliseconds.
            ps = DataSource.prepareStatementForExecute("UPDATE mobile_device_management_commands SET " + column
                    + "=?, command=?, uuid=?, command_valid_after_epoch=?, passcode=?, command_attributes=? WHERE mobile_device_management_command_id=?");
            ps.setInt(1, object.getDeviceId());
            ps.setString(2, object.getName());
            ps.setString(3, object.getUuid());
            ps.setLong(4, object.getCommandValidAfter().getTimeInMillis());
            ps.setString(5, object.getPasscode());
            ps.setString(6, object.getCommandAttributesSerialized());
            // The row is chosen by the command's id, so the command must already have been created
            // or read.
            ps.setInt(7, object.getID());
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error("Error updating lock command " + object.getID(), e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }
}
