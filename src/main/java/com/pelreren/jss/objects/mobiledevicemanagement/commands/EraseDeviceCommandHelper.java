/*
 * Persists erase-device commands to the shared MDM command table, one row per command, and loads
 * them back by row id. Create and update each pick an SQL statement by the command's MDM type, so
 * the target id lands in computer_id for computers or in device_id for iPhones, and both bind the
 * other columns in the same order. Every failure is logged and reported as false or null rather
 * than thrown, and the prepared statement is closed in finally on each path.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class EraseDeviceCommandHelper extends AbstractCommandHelper<EraseDeviceCommand> {
    private static final Logger jamfLog = Logger.getLogger(EraseDeviceCommandHelper.class);

    public EraseDeviceCommandHelper() {
        super(new EraseDeviceCommand());
    }

    /**
     * Inserts a new row and stores the generated key on the command through setId, which is the id
     * that update later binds in its WHERE clause; returns true only when the insert runs without
     * an exception.
     */
    @Override
    protected boolean create(EraseDeviceCommand object) {
        PreparedStatement ps = null;
        try {
            String STATEMENT_INSERT = null;
            if (object.getMdmType() == MDMCapableType.Computer) {
                STATEMENT_INSERT = "INSERT INTO mobile_device_management_commands (computer_id, command, uuid, date_sent_epoch, command_valid_after_epoch, passcode, command_attributes) VALUES (?, ?, ?, ?, ?, ?, ?)";
            } else if (object.getMdmType() == MDMCapableType.iPhone) {
                STATEMENT_INSERT = "INSERT INTO mobile_device_management_commands (device_id, command, uuid, date_sent_epoch, command_valid_after_epoch, passcode, command_attributes) VALUES (?, ?, ?, ?, ?, ?, ?)";
            } else {
                // Any MDM type other than Computer or iPhone is refused before a statement is
                // prepared, so nothing is written and the caller gets false.
                return false;
            }
            // Copies the clear-activation-lock flag into the attribute object before those
            // attributes are serialized into command_attributes below; if this ran after the
            // serialization, the stored attributes would carry the old value.
            object.getCommandAttributes().setClearActivationLock(object.isClearActivationLock());
            // Sent is the moment the command is recorded; valid-after is the command's own time,
            // which carries the delay it was created with.
            long now = DateUtils.now();
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            ps.setInt(1, object.getDeviceId());
            ps.setString(2, object.getName());
            ps.setString(3, object.getUuid());
            ps.setLong(4, now);
            ps.setLong(5, object.getCommandValidAfter().getTimeInMillis());
            ps.setString(6, object.getPasscode());
            ps.setString(7, object.getCommandAttributesSerialized());
            object.setId(DataSource.executeInsertAndReturnAutoID(ps));
        } catch (Exception t) {
            jamfLog.error("Error inserting command", t);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * Returns the command built from the row with this id, or null when no row matches or the
     * query fails; if several rows came back, the loop would keep the last one.
     */
    @Override
    protected EraseDeviceCommand read(int id) {
        EraseDeviceCommand object = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM mobile_device_management_commands WHERE mobile_device_management_command_id=?");
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                object = new EraseDeviceCommand(rs);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return object;
    }

    /**
     * Rewrites the row with the command's id using the same type-based column choice as create,
     * and sets date_sent_epoch to the current time again, so the stored send time follows the
     * latest save.
     */
    @Override
    protected boolean update(EraseDeviceCommand object) {
        PreparedStatement ps = null;
        try {
            String STATEMENT_UPDATE = null;
            if (object.getMdmType() == MDMCapableType.Computer) {
                STATEMENT_UPDATE = "UPDATE mobile_device_management_commands SET computer_id=?, command=?, uuid=?, date_sent_epoch=?, command_valid_after_epoch=?, passcode=?, command_attributes=? WHERE mobile_device_management_command_id=?";
            } else if (object.getMdmType() == MDMCapableType.iPhone) {
                STATEMENT_UPDATE = "UPDATE mobile_device_management_commands SET device_id=?, command=?, uuid=?, date_sent_epoch=?, command_valid_after_epoch=?, passcode=?, command_attributes=? WHERE mobile_device_management_command_id=?";
            } else {
                return false;
            }
            long now = DateUtils.now();
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            ps.setInt(1, object.getDeviceId());
            ps.setString(2, object.getName());
            ps.setString(3, object.getUuid());
            ps.setLong(4, now);
            ps.setLong(5, object.getCommandValidAfter().getTimeInMillis());
            ps.setString(6, object.getPasscode());
            ps.setString(7, object.getCommandAttributesSerialized());
            // The eighth parameter ties the WHERE clause to the row id assigned at creation.
            ps.setInt(8, object.getID());
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error inserting command", t);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }
}
