/*
 * Stores and loads wallpaper commands in the MDM command table and checks whether a matching
 * command is still outstanding for a device. Unlike the type-based helpers, it always writes the
 * target to device_id and reuses two columns: profile_id for the wallpaper reference and passcode
 * for which wallpaper to replace. The pending check relies on that same mapping, so a change to
 * the columns in create or update must be matched in the query.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class WallpaperCommandHelper extends AbstractCommandHelper<WallpaperCommand> {
    private static final Logger jamfLog = Logger.getLogger(WallpaperCommandHelper.class);

    public WallpaperCommandHelper() {
        super(new WallpaperCommand());
    }

    /**
     * Returns the matching row built into a WallpaperCommand, or null when no row has this id or
     * the query throws.
     */
    @Override
    protected WallpaperCommand read(int passedId) {
        WallpaperCommand object = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM mobile_device_management_commands WHERE mobile_device_management_command_id=?");
            ps.setInt(1, passedId);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                object = new WallpaperCommand(rs);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return object;
    }

    /**
     * Inserts the row and records the generated key on the command; any exception is logged and
     * turned into false.
     */
    @Override
    protected boolean create(WallpaperCommand object) {
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForAutoID("INSERT INTO mobile_device_management_commands (device_id, command, uuid, date_sent_epoch, command_valid_after_epoch, profile_id, passcode) VALUES (?, ?, ?, ?, ?, ?, ?)");
            ps.setInt(1, object.getDeviceId());
            ps.setString(2, object.getName());
            ps.setString(3, object.getUuid());
            ps.setLong(4, DateUtils.now());
            // As in the erase helper, valid-after comes from the command itself rather than the
            // current time.
            ps.setLong(5, object.getCommandValidAfter().getTimeInMillis());
            ps.setInt(6, object.getIconId());            // reference to the wallpaper
            ps.setString(7, object.getWhere());            // which device wallpaper to replace
            object.setId(DataSource.executeInsertAndReturnAutoID(ps));
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * Sets date_sent_epoch to the current time on every save and binds the row id as the last
     * parameter.
     */
    @Override
    protected boolean update(WallpaperCommand object) {
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute("UPDATE mobile_device_management_commands SET device_id=?, command=?, uuid=?, date_sent_epoch=?, command_valid_after_epoch=?, profile_id=?, passcode=? WHERE mobile_device_management_command_id=?");
            ps.setInt(1, object.getDeviceId());
            ps.setString(2, object.getName());
            ps.setString(3, object.getUuid());
            ps.setLong(4, DateUtils.now());
            ps.setLong(5, object.getCommandValidAfter().getTimeInMillis());
            ps.setInt(6, object.getIconId());
            ps.setString(7, object.getWhere());
            ps.setInt(8, object.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * Returns true as soon as one row matches the device, wallpaper reference, target and command
     * name with a status of empty, Error or NotNow; for example, a row for device 42 and icon 7
     * marked NotNow counts as pending, while the same row with any other status does not.
     */
    public boolean hasCommandPending(MobileDevice md, WallpaperCommand command) {
        boolean exists = false;
        String sql = "SELECT 1 FROM mobile_device_management_commands WHERE (apns_result_status=? OR apns_result_status=? OR apns_result_status=?) AND command=? AND profile_id=? AND device_id=? AND passcode=?";
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            // The empty status string is one of the three pending states; a NULL status does not
            // equal it in SQL, so rows with NULL are not counted.
            ps.setString(1, "");
            ps.setString(2, "Error");
            ps.setString(3, "NotNow");
            // Matches on getCommandName, while create and update store getName in the command
            // column.
            ps.setString(4, command.getCommandName());
            ps.setInt(5, command.getIconId());
            ps.setInt(6, md.getId());
            ps.setString(7, command.getWhere());
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                exists = true;
            }
        } catch (Exception e) {
            // Query errors are logged and leave exists false, so a failure reads as nothing
            // pending.
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return exists;
    }
}
