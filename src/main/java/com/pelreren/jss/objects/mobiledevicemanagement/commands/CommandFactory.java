/*
 * Builds MDM command objects for a chosen command and target, then stores them only when no
 * matching open command already exists. The createCommand overloads all lead into the
 * five-argument version. It picks a subclass from the command enum, or reuses a supplied object,
 * then sets the target id and the earliest time the command is valid. insertCommandList calls
 * insertCommand for each command. insertCommand checks the user's privilege, runs a duplicate
 * query built for the target type, and only then calls create.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.shared.DeleteUserCommand;
import com.pelreren.jss.objects.user.Account;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CommandFactory {
  /**
   * Used only to log a failed duplicate query in insertCommand.
   */
  private static final Logger jamfLog = Logger.getLogger(CommandFactory.class);

  public static AbstractCommand createCommand(MDMCapableType mdmType, MDMCommand command, int deviceId) {
    // A delay of zero makes the command valid from the moment of this call.
    return createCommand(mdmType, command, deviceId, 0);
  }

  public static AbstractCommand createCommand(MDMCapableType mdmType, MDMCommand command, int deviceId, int delayInSeconds) {
    // Passing null for the command object means a new subclass instance is always chosen from the
    // command.
    return createCommand(mdmType, null, command, deviceId, delayInSeconds);
  }

  public static AbstractCommand createCommand(
    MDMCapableType mdmType,
    AbstractCommand commandObj,
    MDMCommand command,
    int deviceId, int delayInSeconds
  ) {
    // A null command returns null before any object is built or changed.
    if (command == null) return null;
    int resultingDelayInSeconds = delayInSeconds;
    // Negative delays are clamped, so -30 becomes 0 and the valid-after time is never earlier than
    // now.
    if (resultingDelayInSeconds < 0) {
      resultingDelayInSeconds = 0;
    }
    // When the caller supplies a command object, the whole selection chain is skipped, and that
    // object gets the device id and timing below.
    AbstractCommand c = commandObj;
    if (c == null) {
      if (command == MDMCommand.DeviceInformation) {
        c = new DeviceInformationCommand(mdmType);
      } else if (command == MDMCommand.SecurityInfo) {
        c = new SecurityInformationCommand(mdmType);
      } else if (command == MDMCommand.InstalledApplicationList) {
        c = new InstalledApplicationListCommand(mdmType);
      } else if (command == MDMCommand.ManagedApplicationList) {
        c = new ManagedApplicationListCommand(mdmType);
      } else if (command == MDMCommand.CertificateList) {
        c = new CertificateListCommand(mdmType);
      } else if (command == MDMCommand.ProfileList) {
        c = new ProfileListCommand(mdmType);
      } else if (command == MDMCommand.ProvisioningProfileList) {
        c = new ProvisioningProfileListCommand(mdmType);
      } else if (command == MDMCommand.DeviceLock) {
        c = new LockCommand(mdmType);
      } else if (command == MDMCommand.EraseDevice) {
        c = new EraseDeviceCommand(mdmType);
      } else if (command == MDMCommand.UnmanageDevice) {
        c = new UnmanageDeviceCommand(mdmType);
      } else if (command == MDMCommand.ClearPasscode) {
        c = new ClearPasscodeCommand(mdmType);
      } else if (command == MDMCommand.ClearRestrictionsPassword) {
        c = new ClearRestrictionsPasswordCommand(mdmType);
      } else if (command.getCommandName().startsWith(MDMCommand.Settings.getCommandName())) {
        c = new ManagedSettingCommand(mdmType, command);
      } else if (command == MDMCommand.UpdateInventory) {
        c = new UpdateInventoryCommand(mdmType);
      } else if (command == MDMCommand.RequestMirroring) {
        c = new RequestMirroringCommand(mdmType);
      } else if (command == MDMCommand.StopMirroring) {
        c = new StopMirroringCommand(mdmType);
      } else if (command == MDMCommand.LastCloudBackupDate) {
        c = new LastCloudBackupDateCommand(mdmType);
      } else if (command == MDMCommand.ScheduleOSUpdateScan) {
        c = new ScheduleOSUpdateScanCommand(mdmType);
      } else if (command == MDMCommand.ScheduleOSUpdate) {
        c = new ScheduleOSUpdateCommand(mdmType);
      } else if (command == MDMCommand.OSUpdateStatus) {
        c = new OSUpdateStatusCommand(mdmType);
      } else if (command == MDMCommand.AvailableOSUpdates) {
        c = new AvailableOsUpdatesCommand(mdmType);
      } else if (command == MDMCommand.DisableLostMode) {
        c = new DisableLostModeCommand(mdmType);
      } else if (command == MDMCommand.EnableLostMode) {
        c = new EnableLostModeCommand(mdmType);
      } else if (command == MDMCommand.DeviceLocation) {
        c = new DeviceLocationCommand(mdmType);
      } else if (command == MDMCommand.InstallProfile) {
        c = new InstallProfileCommand(mdmType);
      } else if (command == MDMCommand.RemoveProfile) {
        c = new RemoveProfileCommand(mdmType);
      } else if (command == MDMCommand.LogOutUser) {
        c = new LogOutUserCommand(mdmType);
      } else if (command == MDMCommand.DeleteUser) {
        c = new DeleteUserCommand(mdmType);
      } else if (command == MDMCommand.ValidateApplications) {
        c = new ValidationApplicationsCommand(mdmType);
      }
    }
    // A command with no matching branch leaves c null, and null is returned with nothing set.
    if (c != null) {
      c.setDeviceId(deviceId);
      GregorianCalendar validAfter = new GregorianCalendar();
      // The valid-after time is the current time plus the clamped delay, so a delay of 90 gives a
      // time 90 seconds after this call. It replaces the value the command's constructor set.
      validAfter.add(GregorianCalendar.SECOND, resultingDelayInSeconds);
      c.setCommandValidAfter(validAfter);
    }
    return c;
  }

  /**
   * Inserts a command list into the database. Returns a map of either the device id or user id, whether the command was
   * successfully issued for the device/user.
   *
   * @param commands What commands to insert into the database.
   * @param user     The user that will be used for context of access rights.
   * @return Map whether insert passed for each item in the command.
   */
  public static Map<Integer, Boolean> insertCommandList(List<AbstractCommand> commands, Account user) {
    if (commands == null) {
      // A null list gives an empty map rather than null.
      return new HashMap<>();
    }
    Map<Integer, Boolean> successMap = new HashMap<>();
    for (AbstractCommand abstractCommand : commands) {
      // Results are keyed by device id, so when two commands share an id, only the later command's
      // result stays in the map.
      successMap.put(abstractCommand.getDeviceId(), insertCommand(abstractCommand, user));
    }
    return successMap;
  }

  /**
   * Inserts the command into the database, checking for existing pending commands before issuing. Returns whether the
   * insert succeeded or not.
   *
   * @param command What commands to insert into the database.
   * @param user    The user that will be used for context of access rights.
   * @return boolean whether insert passed.
   */
  public static boolean insertCommand(AbstractCommand command, Account user) {
    // A null command or a failed privilege check returns false without touching the database.
    if (command == null || !checkPrivilege(command, user)) {
      return false;
    }
    boolean exists = false;
    String sql = "SELECT * FROM mobile_device_management_commands WHERE (apns_result_status=? OR apns_result_status=? " +
      "OR apns_result_status=?) AND command=? ";
    // Each target type selects its own profile column and target id column. Any other type returns
    // false and nothing is inserted.
    switch (command.getMdmType()) {
      case Computer:
        sql += " AND computer_profile_id=? AND computer_id=? AND inactive=0";
        break;
      case iPhone:
      case Android:
        sql += " AND profile_id=? AND device_id=? AND inactive=0";
        break;
      case iPhoneUser:
        sql += " AND profile_id=? AND mobile_user_pushtoken_id=? AND inactive=0";
        break;
      case User:
        sql += " AND computer_profile_id=? AND computer_user_pushtoken_id=? AND inactive=0";
        break;
      default:
        return false;
    }
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = DataSource.prepareStatementForExecuteQuery(sql);
      // The three status values, the command name, a profile id of -1 and the device id fill the
      // placeholders in order. Because the profile id is -1, only existing commands with no
      // profile association count as duplicates.
      ps.setString(1, "");
      ps.setString(2, "Error");
      ps.setString(3, "NotNow");
      ps.setString(4, command.getName());
      ps.setInt(5, -1);
      ps.setInt(6, command.getDeviceId());
      rs = DataSource.executeQuery(ps);
      // One matching row is enough to treat the command as already queued.
      if (rs.next()) {
        exists = true;
      }
    } catch (Exception t) {
      // A failed query is only logged, and exists stays false, so the insert still goes ahead.
      jamfLog.error(t, t);
    } finally {
      DataSource.closeResultSet(ps, rs);
    }
    if (!exists) {
      // The user is passed to create, so the created record uses the same account context as the
      // privilege check.
      return command.create(user);
    } else {
      return false;
    }
  }

  private static boolean checkPrivilege(AbstractCommand command, Account user) {
    if (user == null) {
      // A null user skips the check, and the command is treated as permitted.
      return true;
    }
    // The privilege passed in comes from the command's own getPrivilege.
    return user.isPrivileged(command.getPrivilege());
  }
}
