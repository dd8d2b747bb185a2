/*
 * Holds one wallpaper schedule (location, icon, whether and how often to repeat, send time and
 * next send time) and sends wallpaper commands based on it. It is built either from values, with
 * id -1 meaning not yet stored, or from a database row; update hands it to the helper, which
 * inserts or updates depending on that id. The displayed schedule text is derived from the next
 * send time, not from commandSendTime. sendCommands reloads each device, filters by the wallpaper
 * requirements and by pending commands, inserts the new commands in one batch and sends check-in
 * pushes.
 */
package com.pelreren.jss.objects.mobiledevicegroup.automatedmanagment;

import com.google.common.collect.Lists;
import com.pelreren.jss.devicerequirements.DeviceRequirement;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.WallpaperCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.WallpaperCommandHelper;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

public class WallpaperAutomatedManagementSettings implements AutomatedManagementSettings {

    private final Logger jamfLog = Logger.getLogger( WallpaperAutomatedManagementSettings.class );

    /**
     * Database key; it stays -1 until the helper inserts the row and writes back the generated id.
     */
    private int id;
    private int location;
    private int iconId;
    private boolean scheduleOngoingCommands;
    /**
     * SELECT is the placeholder for no chosen frequency, which getCommandScheduleString shows as
     * No.
     */
    private CommandFrequency commandFrequency = CommandFrequency.SELECT;
    /**
     * Converted to a calendar only by getCommandSendTimeCalendar; the schedule and its display
     * text use commandNextSendEpoch instead.
     */
    private int commandSendTime;
    /**
     * Epoch milliseconds of the next due send; the monitor compares it with now and moves it
     * forward after each send.
     */
    private long commandNextSendEpoch;
    private String commandName = "Set Wallpaper";

    public WallpaperAutomatedManagementSettings(int location, int iconId, boolean scheduleOngoingCommands, CommandFrequency commandFrequency,
                                                int commandSendTime, long commandNextSendEpoch) {
        this.id = -1;
        this.location = location;
        this.iconId = iconId;
        this.scheduleOngoingCommands = scheduleOngoingCommands;
        this.commandFrequency = commandFrequency;
        this.commandSendTime = commandSendTime;
        this.commandNextSendEpoch = commandNextSendEpoch;
    }

    /**
     * Package-private so the helper's read can build an instance; it expects the columns of
     * wallpaper_auto_management_settings.
     */
    WallpaperAutomatedManagementSettings(ResultSet rs) throws SQLException {
        this.id = rs.getInt("wallpaper_settings_id");
        this.location = rs.getInt("location");
        this.iconId = rs.getInt("icon_id");
        // Only a stored 1 counts as true; 0, 2 or any other value reads as false.
        this.scheduleOngoingCommands = rs.getInt("schedule_commands") == 1;
        // An unknown stored frequency becomes ONCE_PER_DAY through from, not SELECT.
        this.commandFrequency = CommandFrequency.from(rs.getInt("command_frequency"));
        this.commandSendTime = rs.getInt("command_send_time");
        this.commandNextSendEpoch = rs.getLong("command_next_send_epoch");
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    @Override
    public boolean isScheduleOngoingCommands() {
        return scheduleOngoingCommands;
    }

    public void setScheduleOngoingCommands(boolean scheduleOngoingCommands) {
        this.scheduleOngoingCommands = scheduleOngoingCommands;
    }

    @Override
    public CommandFrequency getCommandFrequency() {
        return commandFrequency;
    }

    public void setCommandFrequency(CommandFrequency commandFrequency) {
        this.commandFrequency = commandFrequency;
    }

    /**
     * Goes through from, so an unknown value becomes ONCE_PER_DAY.
     */
    public void setCommandFrequency(int commandFrequency) {
        this.commandFrequency = CommandFrequency.from(commandFrequency);
    }

    public int getCommandSendTime() {
        return commandSendTime;
    }

    public void setCommandSendTime(int commandSendTime) {
        this.commandSendTime = commandSendTime;
    }

    public GregorianCalendar getCommandSendTimeCalendar() {
        return DateUtils.getGregorianCalendarFromInt(commandSendTime);
    }

    @Override
    public long getCommandNextSendEpoch() {
        return commandNextSendEpoch;
    }

    @Override
    public void setCommandNextSendEpoch(long commandNextSendEpoch) {
        this.commandNextSendEpoch = commandNextSendEpoch;
    }

    @Override
    public String getCommandName() {
        return commandName;
    }

    @Override
    public String getCommandScheduleString() {
        // Example: ONCE_PER_WEEK with the next send on a Tuesday at 14:05 gives "Tuesday at 2:05
        // PM".
        if (commandFrequency == CommandFrequency.SELECT) {
            return "No";
        }

        return getFrequencyDisplayString() + " at " + getTimeDisplayString();
    }

    @Override
    public boolean isCommandCapable(MobileDevice mobileDevice) {
        return WallpaperCommand.getRequirements().doesDeviceMeetRequirement(mobileDevice);
    }

    private String getFrequencyDisplayString() {
        GregorianCalendar cal = getCalendarForAutomatedCommandFrequency();
        switch (commandFrequency) {
            case ONCE_PER_DAY:
                return "Daily";
            case ONCE_PER_WEEK:
                // Weekly schedules show only the weekday of the next send, in English whatever the
                // default locale is.
                return cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);
            case ONCE_PER_MONTH:
                // Monthly schedules show the day of month of the next send, for example "Monthly
                // on day 17".
                return "Monthly on day " + cal.get(Calendar.DATE);
        }

        // Reached only for SELECT, which getCommandScheduleString handles before it calls this
        // method.
        return " ";
    }

    private String getTimeDisplayString() {
        GregorianCalendar cal = getCalendarForAutomatedCommandFrequency();

        // HOUR is the 12-hour field, so both noon and midnight give 0; for example, 00:30 shows as
        // "0:30 AM".
        int hour = cal.get(GregorianCalendar.HOUR);
        int minutes = cal.get(GregorianCalendar.MINUTE);

        String amOrPm;
        if (cal.get(GregorianCalendar.AM_PM) == 0) {
            amOrPm = "AM";
        } else if (cal.get(GregorianCalendar.AM_PM) == 1) {
            amOrPm = "PM";
        } else {
            amOrPm = " ";
        }

        return String.format("%d:%02d %s", hour, minutes, amOrPm);
    }

    /**
     * Uses the JVM's default time zone, so the displayed day and time follow the server's zone.
     */
    private GregorianCalendar getCalendarForAutomatedCommandFrequency() {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(getCommandNextSendEpoch());
        return cal;
    }

    @Override
    public void sendCommands(Collection<MobileDevice> devicesToSendTo) {

        String locationString = Integer.toString( getLocation() );
        DeviceRequirement requirement = WallpaperCommand.getRequirements();
        WallpaperCommandHelper helper = new WallpaperCommandHelper();

        List<MobileDevice> devicesWithCommandSent = Lists.newArrayList();
        List<MobileDevice> devicesWithCommandPending = Lists.newArrayList();
        List<AbstractCommand> mdmCommands = Lists.newArrayList();
        for (MobileDevice md : devicesToSendTo) {
            // Each device is reloaded by ID, so the requirement and pending checks see its current
            // stored state rather than the copy that was passed in.
            md = MobileDeviceHelper.getDefaultInstance().getDevice(md.getID());
            // Devices that fail the wallpaper requirement get neither a command nor a push.
            if (requirement.doesDeviceMeetRequirement(md)) {
                WallpaperCommand wallpaperCommand = new WallpaperCommand(md.getMDMCapableType(), iconId, locationString);
                // A device that already has a matching command queued gets no duplicate; it is
                // only pushed again so it checks in for the queued one.
                if (helper.hasCommandPending(md, wallpaperCommand)) {
                    devicesWithCommandPending.add(md);
                } else {
                    devicesWithCommandSent.add(md);
                    mdmCommands.add(CommandFactory.createCommand(md.getMDMCapableType(), wallpaperCommand, MDMCommand.Wallpaper, md.getID(), 0));
                }
            }
        }

        // New commands are inserted in one batch; the devices that received them are pushed only
        // if the returned map has at least one entry.
        Map<Integer, Boolean> successMap = CommandFactory.insertCommandList(mdmCommands, null);
        if (!successMap.isEmpty()) {
            PushNotificationUtility.sendHighPriorityCheckInNotifications(devicesWithCommandSent);
        }
        // Devices with a pending command are pushed whatever the insert result.
        PushNotificationUtility.sendHighPriorityCheckInNotifications(devicesWithCommandPending);
    }

    @Override
    public void update() {
        // A new helper is used for each call; on insert it writes the generated id back into this
        // object, so later saves update the same row.
        new WallpaperAutomatedManagementSettingsHelper().createOrUpdate(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WallpaperAutomatedManagementSettings that = (WallpaperAutomatedManagementSettings) o;

        // The frequency is compared by its stored integer; commandName is left out of both equals
        // and hashCode, which use the same seven values.
        return new EqualsBuilder()
                .append(id, that.id)
                .append(location, that.location)
                .append(iconId, that.iconId)
                .append(scheduleOngoingCommands, that.scheduleOngoingCommands)
                .append(commandFrequency.toValue(), that.commandFrequency.toValue())
                .append(commandSendTime, that.commandSendTime)
                .append(commandNextSendEpoch, that.commandNextSendEpoch)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(id)
                .append(location)
                .append(iconId)
                .append(scheduleOngoingCommands)
                .append(commandFrequency.toValue())
                .append(commandSendTime)
                .append(commandNextSendEpoch)
                .toHashCode();
    }
}
