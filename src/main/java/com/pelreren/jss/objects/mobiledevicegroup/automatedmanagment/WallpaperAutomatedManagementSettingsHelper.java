/*
 * Stores wallpaper schedule settings in the wallpaper_auto_management_settings table through
 * DataSource. createOrUpdate chooses insert or update depending on whether the settings still
 * carry id -1. An insert writes the generated key back into the object, so a second save updates
 * that row. The helper also deletes rows by settings id or by owning group, and reads a single row
 * back.
 */
package com.pelreren.jss.objects.mobiledevicegroup.automatedmanagment;

import com.google.common.base.Function;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class WallpaperAutomatedManagementSettingsHelper {

    private final Logger jamfLog = Logger.getLogger( WallpaperAutomatedManagementSettingsHelper.class );

    /**
     * Example: settings from the public constructor have id -1 and are inserted, while settings
     * read from the database carry their stored id and are updated; either way the id is returned.
     */
    public int createOrUpdate(final WallpaperAutomatedManagementSettings settings) {
        if ( settings.getId() != -1 ) {
            return update(settings);
        }

        return create(settings);
    }

    private int update (WallpaperAutomatedManagementSettings settings) {
        String sql = "UPDATE wallpaper_auto_management_settings SET location=?, icon_id=?, schedule_commands=?, command_frequency=?, " +
                "command_send_time=?, command_next_send_epoch=? WHERE wallpaper_settings_id=?";
        // schedule_commands is written as 1 or 0, which matches the read side where only 1 counts
        // as true; the frequency is written as its integer.
        DataSource.runQuery(sql, jamfLog,
                settings.getLocation(), settings.getIconId(), settings.isScheduleOngoingCommands() ? 1 : 0,
                settings.getCommandFrequency().toValue(), settings.getCommandSendTime(), settings.getCommandNextSendEpoch(),
                settings.getId());

        return settings.getId();
    }

    private int create (final WallpaperAutomatedManagementSettings settings) {
        final String sql = "INSERT INTO wallpaper_auto_management_settings " +
                "(location, icon_id, schedule_commands, command_frequency, command_send_time," +
                " command_next_send_epoch) VALUES (?, ?, ?, ?, ?, ?)";
        // The callback receives the generated key and stores it on the settings. The id is read
        // only after runInsert returns, so if the callback never runs the result stays -1.
        DataSource.runInsert(sql, jamfLog, new Function<Integer, Void>() {
            @Override
            public Void apply(Integer input) {
                settings.setId(input);

                return null;
            }
        }, settings.getLocation(), settings.getIconId(), settings.isScheduleOngoingCommands() ? 1 : 0,
                settings.getCommandFrequency().toValue(), settings.getCommandSendTime(), settings.getCommandNextSendEpoch());

        return settings.getId();
    }

    public void delete(WallpaperAutomatedManagementSettings settings) {
        String sql = "DELETE FROM wallpaper_auto_management_settings WHERE wallpaper_settings_id=?";
        DataSource.runQuery(sql, jamfLog, settings.getId());
    }

    /**
     * Finds the settings id through the group's row in mobile_device_groups; if no group matches,
     * the subquery yields nothing and no settings row is deleted. The group row itself is left
     * unchanged.
     */
    public void deleteForMobileDeviceGroup(MobileDeviceGroup mobileDeviceGroup) {
        String sql =
                "DELETE FROM wallpaper_auto_management_settings " +
                        "WHERE wallpaper_settings_id = " +
                            "(SELECT wallpaper_settings_id " +
                            "FROM mobile_device_groups " +
                            "WHERE mobile_device_group_id=?)";

        DataSource.runQuery(sql, jamfLog, mobileDeviceGroup.getID());
    }

    /**
     * Returns null when no row has that id; only the first row of the result is read.
     */
    public WallpaperAutomatedManagementSettings read(int settingsId) {
        String sql = "SELECT * FROM wallpaper_auto_management_settings WHERE wallpaper_settings_id=?";
        return DataSource.runSelect(sql, jamfLog, new RsFunction<WallpaperAutomatedManagementSettings>() {
            @Override
            public WallpaperAutomatedManagementSettings apply(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return new WallpaperAutomatedManagementSettings( rs );
                }

                return null;
            }
        }, settingsId);
    }
}
