package com.pelreren.jss.objects.mobiledevicemanagement;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.mdm.actions.requests.MDMStatus;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Queue operations on mobile_device_management_commands. A command counts as pending while its
 * status is empty or NotNow, and as failed once it is Error.
 */
public class MDMHelper
{
    private static final Logger jamfLog = Logger.getLogger(MDMHelper.class);

    /**
     * The commands an inventory update consists of, in the order they are sent.
     */
    public static final List<MDMCommand> updateInventoryOrder = Arrays.asList(MDMCommand.DeviceInformation, MDMCommand.SecurityInfo,
            MDMCommand.InstalledApplicationList, MDMCommand.CertificateList, MDMCommand.ProfileList, MDMCommand.ProvisioningProfileList,
            MDMCommand.ManagedApplicationList);

    /**
     * Queues a copy of the command for each device, each under its own UUID, valid after the delay.
     * A device that already has the same command for the same profile pending is skipped.
     *
     * @return the UUID queued for each device that got the command
     */
    public static Map<AppleMDMCapable, String> addToQueue(MobileDeviceManagementCommand command, Collection<? extends AppleMDMCapable> devices, int delayInSeconds)
    {
        Map<AppleMDMCapable, String> queued = new HashMap<AppleMDMCapable, String>();
        // Computed once, so every device gets the same valid-after time; a negative delay counts
        // as zero.
        GregorianCalendar validAfter = new GregorianCalendar();
        validAfter.add(GregorianCalendar.SECOND, Math.max(delayInSeconds, 0));
        // This changes the caller's command object, and the change stays after the call.
        command.setCommandValidAfter(validAfter);
        for (AppleMDMCapable device : devices)
        {
            // Failed copies do not block a new one, so an errored command can be queued again. A
            // failed lookup answers false, and the command is then queued.
            if (isPending(command.getMdmType(), command.getCommand(), command.getProfileID(), device.getID(), false))
            {
                continue;
            }
            // Each device gets its own UUID, so each queued copy can be found by its UUID.
            String uuid = UUID.randomUUID().toString();
            try
            {
                // An unknown type (-1) or a logged insert error leaves the device out of the
                // result; an empty collection gives an empty map.
                if (MDMCommandHelper.insert(command, device.getID(), uuid) != -1)
                {
                    queued.put(device, uuid);
                }
            }
            catch (Exception e)
            {
                jamfLog.error("Error queueing " + command.getCommandName() + " for device " + device.getID(), e);
            }
        }
        return queued;
    }

    /**
     * Queues the requested command for the device through CommandFactory, which skips it when the
     * same command is already pending there.
     */
    public static boolean addToQueue(AppleMDMCapable device, MDMCommandRequest request)
    {
        // Every manageable type other than COMPUTER is queued as iPhone, so user channels are
        // never addressed here.
        MDMCapableType type = device.getManageableType() == DeviceType.COMPUTER ? MDMCapableType.Computer : MDMCapableType.iPhone;
        return CommandFactory.insertCommand(CommandFactory.createCommand(type, request.getCommand(), device.getID()), null);
    }

    /**
     * Drops the commands the device has answered, so a re-enrolled device starts without history.
     */
    public static void deleteCommandHistory(MobileDeviceShell device)
    {
        // Only device_id rows match, so computer and user rows stay. Pending commands, empty or
        // NotNow, are kept too.
        execute("DELETE FROM mobile_device_management_commands WHERE device_id=? AND (apns_result_status=? OR apns_result_status=?)",
                device.getID(), MDMStatus.Acknowledged.getValue(), MDMStatus.Error.getValue());
    }

    /**
     * Whether the command for this profile is pending or failed on the device.
     */
    public static boolean commandIsPending(MDMCommand command, int profileId, AppleMDMCapable device)
    {
        // Always looks under the iPhone columns, device_id and profile_id, so computer rows are
        // never found.
        return isPending(MDMCapableType.iPhone, command, profileId, device.getID(), true);
    }

    /**
     * Whether the command for this profile is pending on the device; failed ones do not count.
     */
    public static boolean isCommandPendingNotError(MDMCommand command, int profileId, AppleMDMCapable device)
    {
        // Same iPhone columns as commandIsPending.
        return isPending(MDMCapableType.iPhone, command, profileId, device.getID(), false);
    }

    private static boolean isPending(MDMCapableType type, MDMCommand command, int profileId, int deviceId, boolean includeErrors)
    {
        // Only active rows (inactive=0) count. A type without a device column makes the query
        // fail, and the answer is then false.
        String sql = "SELECT 1 FROM mobile_device_management_commands WHERE " + MDMCommandHelper.deviceColumn(type) + "=? AND command=? AND "
                + MDMCommandHelper.profileColumn(type) + "=? AND inactive=0 AND (apns_result_status=? OR apns_result_status=? OR apns_result_status=?)";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, deviceId);
            ps.setString(2, command.getCommandName());
            ps.setInt(3, profileId);
            ps.setString(4, "");
            ps.setString(5, "NotNow");
            // Without errors the third slot repeats the empty status, so only empty and NotNow
            // match.
            ps.setString(6, includeErrors ? "Error" : "");
            rs = DataSource.executeQuery(ps);
            return rs.next();
        }
        catch (Exception e)
        {
            jamfLog.error("Error looking up pending " + command + " for device " + deviceId, e);
            return false;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * Queues the profile's installation on the devices and asks them to check in.
     */
    public static void installProfile(IOSConfigurationProfile profile, List<MobileDeviceShell> devices)
    {
        queueProfileCommand(MDMCommand.InstallProfile, profile, devices);
    }

    /**
     * Queues the profile's removal from the devices and asks them to check in.
     */
    public static void removeProfile(IOSConfigurationProfile profile, List<MobileDeviceShell> devices)
    {
        queueProfileCommand(MDMCommand.RemoveProfile, profile, devices);
    }

    private static void queueProfileCommand(MDMCommand command, IOSConfigurationProfile profile, List<MobileDeviceShell> devices)
    {
        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
        mdmc.setCommand(command);
        mdmc.setProfileID(profile.getID());
        mdmc.setProfileUDID(profile.getPayloadUUID());
        // Queued before the push, so the check-in finds the new command.
        addToQueue(mdmc, devices, 0);
        // Every device is pushed, including those skipped because the command was already pending.
        PushNotificationUtility.sendCheckInNotifications(devices);
    }

    /** Queues the macOS profile's installation on the computers. */
    public static void installProfile(OSXConfigurationProfile profile, List<? extends AppleMDMCapable> computers)
    {
        queueOSXProfileCommand(MDMCommand.InstallProfile, profile, computers);
    }

    /** Queues the macOS profile's removal from computers, or from users on computers (UserPushToken). */
    public static void removeProfile(OSXConfigurationProfile profile, List<? extends AppleMDMCapable> targets)
    {
        queueOSXProfileCommand(MDMCommand.RemoveProfile, profile, targets);
    }

    private static void queueOSXProfileCommand(MDMCommand command, OSXConfigurationProfile profile, List<? extends AppleMDMCapable> targets)
    {
        List<AppleMDMCapable> computers = new ArrayList<AppleMDMCapable>();
        List<AppleMDMCapable> users = new ArrayList<AppleMDMCapable>();
        // A UserPushToken goes to the user channel, anything else to the computer channel.
        for (AppleMDMCapable target : targets)
        {
            (target instanceof UserPushToken ? users : computers).add(target);
        }
        // One command object per type, since the type picks the device and profile columns. An
        // empty group queues nothing, and no check-in push is sent here.
        for (MDMCapableType type : new MDMCapableType[] {MDMCapableType.Computer, MDMCapableType.User})
        {
            List<AppleMDMCapable> list = type == MDMCapableType.User ? users : computers;
            if (!list.isEmpty())
            {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(type);
                mdmc.setCommand(command);
                mdmc.setProfileID(profile.getID());
                mdmc.setProfileUDID(profile.getPayloadUUID());
                addToQueue(mdmc, list, 0);
            }
        }
    }

    /**
     * Drops the unacknowledged InstallProfile commands of the macOS profile, and its RemoveProfile
     * ones too when includeRemovals is set.
     */
    public static void clearQueueForOSXConfigurationProfile(int profileId, boolean includeRemovals)
    {
        // Without removals both command slots hold InstallProfile, so only installs match. Failed
        // rows are dropped too, since only Acknowledged rows are kept.
        execute("DELETE FROM mobile_device_management_commands WHERE (computer_id>0 OR computer_user_pushtoken_id>0) AND computer_profile_id=? AND apns_result_status<>? AND (command=? OR command=?)",
                profileId, "Acknowledged", MDMCommand.InstallProfile.getCommandName(),
                includeRemovals ? MDMCommand.RemoveProfile.getCommandName() : MDMCommand.InstallProfile.getCommandName());
    }

    /**
     * Drops the unacknowledged InstallProfile commands of the profile, and its RemoveProfile ones
     * too when includeRemovals is set.
     */
    public static void clearQueueForIOSConfigurationProfile(int profileId, boolean includeRemovals)
    {
        // Same slot rule as for macOS profiles, limited to device_id rows.
        execute("DELETE FROM mobile_device_management_commands WHERE device_id>0 AND profile_id=? AND apns_result_status<>? AND (command=? OR command=?)",
                profileId, "Acknowledged", MDMCommand.InstallProfile.getCommandName(),
                includeRemovals ? MDMCommand.RemoveProfile.getCommandName() : MDMCommand.InstallProfile.getCommandName());
    }

    /**
     * Drops the education profile (ID -8) installs and removals not yet acknowledged, so a new
     * install or removal for every device replaces them.
     */
    public static void removeAllPendingEduProfileCommands()
    {
        // Pending and failed rows both go; only Acknowledged ones stay.
        execute("DELETE FROM mobile_device_management_commands WHERE device_id>0 AND profile_id=-8 AND apns_result_status<>? AND (command=? OR command=?)",
                "Acknowledged", MDMCommand.InstallProfile.getCommandName(), MDMCommand.RemoveProfile.getCommandName());
    }

    /**
     * Drops the failed app installations, so they are retried once an App Store restriction
     * changes.
     */
    public static void clearFailedAppStoreRestrictions()
    {
        // Only failed installs go; pending ones stay queued.
        execute("DELETE FROM mobile_device_management_commands WHERE device_id>0 AND command=? AND apns_result_status=?",
                MDMCommand.InstallApplication.getCommandName(), "Error");
    }

    public static void cancelAllPendingCommands(AppleMDMCapable device)
    {
        // Keeps acknowledged and failed rows. Only device_id rows match, so computer rows are
        // untouched.
        execute("DELETE FROM mobile_device_management_commands WHERE device_id=? AND apns_result_status<>? AND apns_result_status<>?",
                device.getID(), "Acknowledged", "Error");
    }

    public static void cancelAllFailedCommands(AppleMDMCapable device)
    {
        execute("DELETE FROM mobile_device_management_commands WHERE device_id=? AND apns_result_status=?", device.getID(), "Error");
    }

    /**
     * Drops every command of the device that it has not acknowledged, pending or failed.
     */
    public static void deletePendingForDevice(AppleMDMCapable device)
    {
        // Only device_id rows match.
        execute("DELETE FROM mobile_device_management_commands WHERE device_id=? AND apns_result_status<>?", device.getID(), "Acknowledged");
    }

    public static boolean deleteMobileDeviceAppInstallCommand(int deviceId, int appId)
    {
        // The app's id is kept in profile_id. True means the statement ran, even when no row
        // matched.
        return execute("DELETE FROM mobile_device_management_commands WHERE device_id=? AND command=? AND profile_id=? AND apns_result_status<>?",
                deviceId, MDMCommand.InstallApplication.getCommandName(), appId, "Acknowledged");
    }

    public static void deleteCommand(MobileDeviceManagementCommand command)
    {
        execute("DELETE FROM mobile_device_management_commands WHERE mobile_device_management_command_id=?", command.getID());
    }

    public static MobileDeviceManagementCommand getCommandByJSSID(int id)
    {
        return new MDMCommandHelper().read(id, null);
    }

    /**
     * Returns the id of the command with this UUID, or -1 when there is none.
     */
    public static int lookupCommandIdForUuid(String uuid)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT mobile_device_management_command_id FROM mobile_device_management_commands WHERE uuid=?");
            ps.setString(1, uuid);
            rs = DataSource.executeQuery(ps);
            // Only the first returned row is read.
            return rs.next() ? rs.getInt(1) : -1;
        }
        catch (Exception e)
        {
            jamfLog.error("Error looking up command " + uuid, e);
            return -1;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }

    private static boolean execute(String sql, Object... values)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            for (int i = 0; i < values.length; i++)
            {
                // Values bind in order to the placeholders, so their count and order must match
                // the SQL.
                ps.setObject(i + 1, values[i]);
            }
            DataSource.execute(ps);
            // True whenever the statement ran, whatever number of rows it changed; any error is
            // logged and gives false.
            return true;
        }
        catch (Exception e)
        {
            jamfLog.error("Error updating the command queue", e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }
}
