package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.communication.beans.DeviceInformation;
import com.pelreren.communication.beans.MacAddress;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.android.AndroidHelper;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileUserPushToken;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileUserTokenRepoImpl;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.objects.provisioningprofiles.ProvisioningProfileHelper;
import com.pelreren.jss.utils.CertificateUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.StringUtils;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;

@DependsOn(value = {AndroidHelper.class, MobileIOSDeviceHelper.class, AppleTVHelper.class})
public abstract class MobileDeviceHelper<T extends MobileDevice> extends CRUDHelper<T> {

    private static final Logger jamfLog = Logger.getLogger(MobileDeviceHelper.class);

    // Splits the device's MDM commands into three lists on the device: acknowledged ones go to
    // history, ones neither acknowledged nor errored and still active go to pending, and errored
    // ones go to failed. ManagedApplicationList and ClearActivationLockBypassCode commands are
    // left out of all three. Any exception is logged and ends the fill, so the device may keep
    // only the lists already filled.
    private static void fillMDMDeviceCommands(MobileDevice mobileDevice) {
        PreparedStatement ps = null;
        ResultSet rs = null;


        try {
            // The name maps are loaded once up front and shared by every command built below,
            // rather than reloaded per row.
            Map<Integer, String> configProfileNames = IOSConfigurationProfileHelper.getProfilesNameAndID();
            Map<Integer, String> provisioningProfileNames = ProvisioningProfileHelper.getProfilesNameAndID();
            Map<Integer, String> appNames = MobileDeviceAppHelper.getAppsNameVersionAndID();
            Map<Integer, String> ebookNames = EBookHelper.getEBooksNameAndID();

            //first the completed commands
            String SQL_STRING = "SELECT * FROM mobile_device_management_commands WHERE device_id = ? AND command<>? AND command<>? AND apns_result_status=? ORDER BY date_completed_epoch DESC";

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, mobileDevice.getID());
            ps.setString(2, MDMCommand.ManagedApplicationList.getCommandName());
            ps.setString(3, MDMCommand.ClearActivationLockBypassCode.getCommandName());
            ps.setString(4, "Acknowledged");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(rs);
                mdmc.setCommandDisplay(configProfileNames, provisioningProfileNames, appNames, ebookNames);
                mobileDevice.addCommandHistory(mdmc);
            }

            // Each result set is closed before ps and rs are reassigned, because the finally block
            // can only close the last pair.
            DataSource.closeResultSet(ps, rs);

            //the pending commands
            SQL_STRING = "SELECT * FROM mobile_device_management_commands WHERE device_id = ? AND command<>? AND command<>? AND apns_result_status<>? AND apns_result_status<>? AND inactive=0 ORDER BY date_sent_epoch DESC";

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, mobileDevice.getID());
            ps.setString(2, MDMCommand.ManagedApplicationList.getCommandName());
            ps.setString(3, MDMCommand.ClearActivationLockBypassCode.getCommandName());
            ps.setString(4, "Acknowledged");
            ps.setString(5, "Error");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(rs);
                mdmc.setCommandDisplay(configProfileNames, provisioningProfileNames, appNames, ebookNames);
                mobileDevice.addPendingCommand(mdmc);
            }

            DataSource.closeResultSet(ps, rs);

            //the failed commands
            SQL_STRING = "SELECT * FROM mobile_device_management_commands WHERE device_id = ? AND command<>? AND command<>? AND apns_result_status=? ORDER BY date_sent_epoch DESC";

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, mobileDevice.getID());
            ps.setString(2, MDMCommand.ManagedApplicationList.getCommandName());
            ps.setString(3, MDMCommand.ClearActivationLockBypassCode.getCommandName());
            ps.setString(4, "Error");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(rs);
                mdmc.setCommandDisplay(configProfileNames, provisioningProfileNames, appNames, ebookNames);
                mobileDevice.addFailedCommand(mdmc);
            }
        } catch (Exception e) {
            jamfLog.error("Error filling looking up mdm commands for device", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    // Fills the same three lists for commands sent through a user push token tied to this device,
    // joining on mobile_user_pushtoken. Each command built is also kept in a local list so the
    // user tokens can be attached afterwards.
    private static void fillMDMUserCommands(MobileDevice mobileDevice) {
        Collection<MobileDeviceManagementCommand> commands = new ArrayList<MobileDeviceManagementCommand>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Only acknowledged commands with a completion time above zero count as history here,
            // so an acknowledged command with no completion time is not listed as completed.
            String sqlCompletedCommands = "SELECT mdmc.* FROM mobile_device_management_commands mdmc  JOIN mobile_user_pushtoken mu ON mdmc.mobile_user_pushtoken_id = mu.mobile_user_pushtoken_id  WHERE mu.device_id = ? AND apns_result_status=? AND date_completed_epoch>0  ORDER BY date_completed_epoch DESC";
            ps = DataSource.prepareStatementForExecuteQuery(sqlCompletedCommands);
            ps.setInt(1, mobileDevice.getID());
            ps.setString(2, "Acknowledged");

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(rs);
                // Null maps are passed because these commands get no profile, app or book name
                // lookups, unlike the device command path.
                mdmc.setCommandDisplay(null, null, null, null);
                mobileDevice.addCommandHistory(mdmc);
                commands.add(mdmc);
            }

            DataSource.closeResultSet(ps, rs);

            String sqlPendingCommands = "SELECT * FROM mobile_device_management_commands mdmc  JOIN mobile_user_pushtoken mu ON mdmc.mobile_user_pushtoken_id = mu.mobile_user_pushtoken_id  WHERE mu.device_id = ? AND apns_result_status<>? AND apns_result_status<>?   ORDER BY date_completed_epoch DESC";
            ps = DataSource.prepareStatementForExecuteQuery(sqlPendingCommands);
            ps.setInt(1, mobileDevice.getID());
            ps.setString(2, "Acknowledged");
            ps.setString(3, "Error");

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(rs);
                mdmc.setCommandDisplay(null, null, null, null);
                mobileDevice.addPendingCommand(mdmc);
                commands.add(mdmc);
            }

            DataSource.closeResultSet(ps, rs);

            String sqlFailedCommands = "SELECT * FROM mobile_device_management_commands mdmc  JOIN mobile_user_pushtoken mu ON mdmc.mobile_user_pushtoken_id = mu.mobile_user_pushtoken_id  WHERE mu.device_id = ? AND apns_result_status = ?  ORDER BY date_completed_epoch DESC";
            ps = DataSource.prepareStatementForExecuteQuery(sqlFailedCommands);

            ps.setInt(1, mobileDevice.getID());
            ps.setString(2, "Error");
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(rs);
                mdmc.setCommandDisplay(null, null, null, null);
                mobileDevice.addFailedCommand(mdmc);
                commands.add(mdmc);
            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // This pass runs after the finally block, so it still covers whatever commands were
        // collected before an SQLException cut the queries short; with no commands collected it
        // does nothing.
        Map<Integer, MobileUserPushToken> tokens = new HashMap<Integer, MobileUserPushToken>();
        for (MobileDeviceManagementCommand command : commands) {
            if (tokens.get(command.getDeviceId()) == null) {
                // Tokens are looked up once per distinct getDeviceId value and cached in the map,
                // so several commands sharing that id reuse one lookup and one token object
                // instead of querying the repository for each command.
                tokens.put(command.getDeviceId(), MobileUserTokenRepoImpl.getInstance().lookupTokenById(command.getDeviceId()));
            }
            command.getMobileUsers().add(tokens.get(command.getDeviceId()));
        }
    }

    // Tries an in-place update first and only rebuilds the row when that update reports failure.
    // Returns false only when the delete, insert or second update throws; the error is logged
    // rather than rethrown.
    public boolean writeDenormalizedRecord(MobileDevice mobileDevice) {
        if (updateDenormalizedRecord(mobileDevice)) {
            return true;
        }
        // the update found no record: recreate the row, then update it again

        PreparedStatement ps = null;
        try {

            String DELETE_ROWS = "DELETE FROM mobile_devices_denormalized WHERE mobile_device_id=?";
            ps = DataSource.prepareStatementForExecute(DELETE_ROWS);
            ps.setInt(1, mobileDevice.getID());
            DataSource.execute(ps);
            DataSource.closeStatement(ps);

            String INSERT_ROW = "INSERT INTO mobile_devices_denormalized (mobile_device_id) VALUES (?)";
            ps = DataSource.prepareStatementForExecute(INSERT_ROW);
            ps.setInt(1, mobileDevice.getID());
            DataSource.execute(ps);
            DataSource.closeStatement(ps);

            // The result of this second update is ignored; once the delete and insert succeed, the
            // method reports true either way.
            updateDenormalizedRecord(mobileDevice);
        } catch (Exception e) {
            jamfLog.error("Error writing denormalized record", e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    // Builds a shell from the device's reported MAC addresses. They are sorted first so the choice
    // of wifi and bluetooth address does not depend on the reported order: after sorting, the
    // first entry becomes the wifi address and the second the bluetooth address. With one address
    // only wifi is set; with none, neither is set.
    public static MobileDeviceShell createMobileDeviceShell(DeviceInformation deviceInfo) {
        MobileDeviceShell shell = new MobileDeviceShell();
        shell.setUdid(deviceInfo.getUuid());
        List<MacAddress> addresses = deviceInfo.getMacAddresses().getMacAddress();
        // The sort runs on the list returned by the bean, so the device information's own address
        // order is changed as well.
        Collections.sort(addresses, ComputerHelper.MacAddressComparator);

        if (!deviceInfo.getMacAddresses().getMacAddress().isEmpty()) {
            shell.setWifiMacAddress(addresses.get(0).getValue());
        }

        if (deviceInfo.getMacAddresses().getMacAddress().size() > 1) {
            shell.setBluetoothMacAddress(addresses.get(1).getValue());
        }
        return shell;
    }

    // The concrete device subclass is chosen from the row before any column is copied into it.
    private static MobileDevice createMobileDeviceFromDenormalizedRecord(ResultSet rs) throws SQLException {
        return fillMobileDeviceFromDenormalizedRecord(rs, createDevice(getDeviceType(rs)));
    }

    // Copies columns from a mobile device row onto an existing device. The serial number becomes
    // the name only when the device has no non-blank name yet, so a name set earlier is kept.
    public static MobileDevice fillMobileDeviceFromMobileDeviceRecord(ResultSet rs, MobileDevice mobileDevice) throws SQLException {
        if (StringUtils.isBlank(mobileDevice.getName())) {
            mobileDevice.setName(rs.getString("serial_number"));
        }
        // Epoch columns are turned into calendar values; the same conversion is used for the cloud
        // backup and lost location times below.
        mobileDevice.setInitialEntryDate(DateUtils.getGCFromEpoch(rs.getLong("initial_entry_date_epoch")));
        mobileDevice.setReportID(rs.getInt("last_report_id"));
        mobileDevice.setUdid(rs.getString("udid"));
        mobileDevice.setSerialNumber(rs.getString("serial_number"));
        mobileDevice.setConfigurationProfileId(rs.getInt("configuration_profile_applied"));
        mobileDevice.setWifiMacAddress(rs.getString("wifi_mac_address"));
        mobileDevice.setBluetoothMacAddress(rs.getString("bluetooth_mac_address"));
        // Integer flag columns count as true only when they equal exactly 1; any other value,
        // including 0, reads as false.
        mobileDevice.setManaged(rs.getInt("is_managed") == 1);
        mobileDevice.setUserRemovedMDMProfile(rs.getInt("user_removed_mdm_profile") == 1);
        mobileDevice.setApnToken(rs.getString("apn_token"));
        mobileDevice.setPushMagic(rs.getString("push_magic"));
        mobileDevice.setMdmAccessRights(rs.getInt("mdm_access_rights"));
        mobileDevice.setCheckInURL(rs.getString("mdm_check_in_url"));
        mobileDevice.setInventoryCompleteAfterLastEnroll(rs.getInt("completed_inventory_report_since_enrollment") == 1);
        mobileDevice.setCurrentModel(rs.getString("model"));
        mobileDevice.setDeviceName(new DeviceName(rs));
        mobileDevice.setOperatingSystemBuild(rs.getString("os_build"));
        mobileDevice.setOperatingSystemVersion(rs.getString("os_version"));
        // fill device cert
        byte[] certificateContents = rs.getBytes("device_certificate");
        mobileDevice.setDeviceCertificate(CertificateUtils.byteToCert(certificateContents));
        if (mobileDevice.getDeviceCertificate() == null) {
            mobileDevice.setDeviceCertificate(CertificateUtils.createLegacyMobileDeviceCertificate(certificateContents, mobileDevice));
            if (mobileDevice.getDeviceCertificate() == null) {
                jamfLog.debug("Unable to load certificate for device " + mobileDevice.getUdid());
            }
        }
        mobileDevice.setAssetTag(rs.getString("asset_tag"));
        // The stored TV password goes through decryptIfPossible before it is set; the denormalized
        // loader handles it the same way.
        mobileDevice.setTvPassword(decryptIfPossible(rs.getString("tv_password")));
        mobileDevice.setLocales(rs.getString("locales"));
        mobileDevice.setLanguages(rs.getString("languages"));
        mobileDevice.setDeviceID(rs.getString("device_id"));
        mobileDevice.setDefaultToCloudDistributionPoint(rs.getInt("use_cloud_distribution_point") == 1);
        mobileDevice.setDefaultDistributionServerID(rs.getInt("default_distribution_server_id"));
        mobileDevice.setDeviceLocatorServiceEnabled(rs.getInt("device_locator_service_enabled") == 1);
        mobileDevice.setDoNotDisturbInEffect(rs.getInt("do_not_disturb_in_effect") == 1);
        mobileDevice.setCloudBackupEnabled(rs.getInt("cloud_backup_enabled") == 1);
        mobileDevice.setLastCloudBackupDate(DateUtils.getGCFromEpoch(rs.getLong("last_cloud_backup_date_epoch")));
        mobileDevice.setBleCapable(rs.getInt("ble_capable") == 1);
        mobileDevice.setLocationServicesEnabled(rs.getInt("location_services_enabled") == 1);
        mobileDevice.setMultiUser(rs.getInt("is_device_multiuser") == 1);
        mobileDevice.setMaximumResidentUsers(rs.getInt("maximum_resident_users"));

        // Lost mode columns are read here as well, so a device filled from this row carries its
        // lost location, message, phone and footnote.
        mobileDevice.setMDMLostModeEnabled(rs.getInt("lost_mode") == 1);
        mobileDevice.setLostLocationTime(DateUtils.getGCFromEpoch(rs.getLong("lost_location_time")));
        mobileDevice.setLostLocationLatitude(rs.getDouble("lost_location_latitude"));
        mobileDevice.setLostLocationLongitude(rs.getDouble("lost_location_longitude"));
        mobileDevice.setLostMessage(rs.getString("lost_message"));
        mobileDevice.setLostPhone(rs.getString("lost_phone"));
        mobileDevice.setLostFootnote(rs.getString("lost_footnote"));

        return mobileDevice;
    }

    /* this method includes any columns used from the "denormalized" table */
    private static MobileDevice fillMobileDeviceFromDenormalizedRecord(ResultSet rs, MobileDevice mobileDevice) throws SQLException {

        mobileDevice.setID(rs.getInt("mobile_device_id"));
        mobileDevice.setName(rs.getString("display_name"));
        mobileDevice.setUdid(rs.getString("udid"));
        mobileDevice.setReportID(rs.getInt("last_report_id"));
        mobileDevice.setAssetTag(rs.getString("asset_tag"));
        mobileDevice.setTvPassword(decryptIfPossible(rs.getString("tv_password")));
        mobileDevice.setLocales(rs.getString("locales"));
        mobileDevice.setLanguages(rs.getString("languages"));
        mobileDevice.setDeviceID(rs.getString("device_id"));

        mobileDevice.setLastReportDate(DateUtils.getGCFromEpoch(rs.getLong("last_report_date_epoch")));
        mobileDevice.setLastBackupDate(DateUtils.getGCFromEpoch(rs.getLong("last_backup_time_epoch")));
        mobileDevice.setLastEnrolledDate(DateUtils.getGCFromEpoch(rs.getLong("last_enrolled_date_epoch")));

        mobileDevice.setManaged(rs.getInt("is_managed") == 1);
        mobileDevice.setWifiMacAddress(rs.getString("wifi_mac_address"));
        mobileDevice.setBluetoothMacAddress(rs.getString("bluetooth_mac_address"));
        mobileDevice.setSerialNumber(rs.getString("serial_number"));
        mobileDevice.setIpAddress(rs.getString("ip_address"));
        mobileDevice.setPhoneNumber(rs.getString("phone_number"));
        mobileDevice.setDiskAvailableMB(rs.getInt("disk_available_mb"));
        mobileDevice.setDiskSizeMB(rs.getInt("disk_size_mb"));
        mobileDevice.setDiskPercentFull(rs.getInt("disk_percent_full"));
        mobileDevice.setCurrentModel(rs.getString("model"));
        mobileDevice.setModelIdentifier(rs.getString("model_identifier"));
        mobileDevice.setModelVersionNumber(rs.getString("model_version_number"));
        mobileDevice.setOperatingSystemVersion(rs.getString("os_version"));
        mobileDevice.setOperatingSystemBuild(rs.getString("os_build"));
        mobileDevice.setModemFirmware(rs.getString("modem_firmware"));
        mobileDevice.setHardwareEncryptionCapabilities(rs.getInt("hardware_encryption_capabilities"));
        mobileDevice.setPasscodePresent(rs.getInt("passcode_present") == 1);
        mobileDevice.setBlockLevelEncryptionCapable(rs.getInt("block_level_encryption") == 1);
        mobileDevice.setFileLevelEncryptionCapable(rs.getInt("file_level_encryption") == 1);
        mobileDevice.setDataProtected(rs.getInt("data_protection") == 1);
        mobileDevice.setPasscodeIsCompliant(rs.getInt("passcode_is_compliant") == 1);
        mobileDevice.setPasscodeIsCompliantWithProfile(rs.getInt("passcode_is_compliant_with_profile") == 1);
        mobileDevice.setActivationLockEnabled(rs.getInt("activation_lock_enabled") == 1);
        mobileDevice.setIccid(rs.getString("iccid"));
        mobileDevice.setImei(rs.getString("imei"));
        mobileDevice.setMeid(rs.getString("meid"));
        mobileDevice.setCellularTechnology(rs.getInt("cellular_technology"));
        mobileDevice.setVoiceRoamingEnabled(rs.getInt("voice_roaming_enabled"));
        mobileDevice.setNetwork(rs.getString("network"));
        mobileDevice.setCarrier(rs.getString("carrier"));
        mobileDevice.setCarrierSettingsVersion(rs.getString("carrier_settings_version"));
        mobileDevice.setCurrentMobileCountryCode(rs.getString("current_mobile_country_code"));
        mobileDevice.setCurrentMobileNetworkCode(rs.getString("current_mobile_network_code"));
        mobileDevice.setHomeMobileCountryCode(rs.getString("home_mobile_country_code"));
        mobileDevice.setHomeMobileNetworkCode(rs.getString("home_mobile_network_code"));
        mobileDevice.setDataRoamingEnabled(rs.getInt("data_roaming_enabled") == 1);
        mobileDevice.setRoaming(rs.getInt("is_roaming") == 1);
        mobileDevice.setBatteryLevel(rs.getInt("battery_level"));
        mobileDevice.setByoProfileCurrent(rs.getInt("is_byo_profile_current") == 1);

        // Location fields are written onto the device's existing location object rather than a new
        // one, so that object must already exist before this runs.
        mobileDevice.getLocationInformation().setID(rs.getInt("last_location_id"));
        mobileDevice.getLocationInformation().setUsername(rs.getString("username"));
        mobileDevice.getLocationInformation().setRealname(rs.getString("realname"));
        mobileDevice.getLocationInformation().setPhone(rs.getString("phone"));
        mobileDevice.getLocationInformation().setEmail(rs.getString("email"));
        mobileDevice.getLocationInformation().setRoom(rs.getString("room"));
        mobileDevice.getLocationInformation().setPosition(rs.getString("position"));

        // Purchasing details are built straight from the same row, so the query feeding this
        // method must include the columns PurchasingInformation reads.
        mobileDevice.setPurchasingInformation(new PurchasingInformation(rs));

        mobileDevice.setSupervised(rs.getInt("is_supervised") == 1);
        mobileDevice.setPersonal(rs.getInt("is_personal") == 1);

        // The stored integer state is mapped through fromValue rather than treated as a 0/1 flag.
        mobileDevice.setSystemIntegrity(MobileDeviceSystemIntegrity.fromValue(rs.getInt("system_integrity_state")));

        mobileDevice.setDoNotDisturbInEffect(rs.getInt("do_not_disturb_in_effect") == 1);
        mobileDevice.setCloudBackupEnabled(rs.getInt("cloud_backup_enabled") == 1);
        mobileDevice.setLastCloudBackupDate(DateUtils.getGCFromEpoch(rs.getLong("last_cloud_backup_date_epoch")));
        mobileDevice.setBleCapable(rs.getInt("ble_capable") == 1);
        mobileDevice.setLocationServicesEnabled(rs.getInt("location_services_enabled") == 1);
        mobileDevice.setiTunesStoreAccountActive(rs.getInt("itunes_store_account_is_active") == 1);
        mobileDevice.setiTunesStoreAccountHash(rs.getString("itunes_store_account_hash"));
        mobileDevice.setMDMLostModeEnabled(rs.getInt("lost_mode") == 1);
        mobileDevice.setLostModeEnabledDate(DateUtils.getGCFromEpoch(rs.getLong("lost_mode_enabled_date_epoch")));
        mobileDevice.setMultiUser(rs.getInt("is_device_multiuser") == 1);

        // DeviceName is also built from the current row, so its columns must be in this result set
        // too.
        mobileDevice.setDeviceName(new DeviceName(rs));
        mobileDevice.setDiagnosticSubmissionEnabled(rs.getInt("diagnostic_submission_enabled") == 1);
        mobileDevice.setAppAnalyticsEnabled(rs.getInt("app_analytics_enabled") == 1);

        return mobileDevice;
    }

}
