package com.pelreren.jss.objects.mobiledevice;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.objectmanagement.ObjectManager;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.android.Android;
import com.pelreren.jss.objects.android.AndroidHelper;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.VersionFormatUtils;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import org.apache.log4j.Logger;

/**
 * The listed helpers for the individual device kinds are declared as dependencies of this base
 * helper.
 */
@DependsOn({AndroidHelper.class, MobileIOSDeviceHelper.class, AppleTVHelper.class})
public abstract class MobileDeviceHelper<T extends MobileDevice> extends CRUDHelper<T> {
    private static final Logger jamfLog = Logger.getLogger(MobileDeviceHelper.class);
    // The cache is shared by every subclass because it is static on this generic base class. It is
    // typed to MobileDevice and not to T.
    protected static final ObjectManager<MobileDevice> objectManager = new ObjectManager<>(0, getHashMaps());

    // Writes the device's current state into its existing mobile_devices_denormalized row and, on
    // success, into the shared object cache. This method only updates; it never inserts a missing
    // row. It returns true only when exactly one row was changed.
    private boolean updateDenormalizedRecord(MobileDevice device) {
        jamfLog.debug("updateDenormalizedRecord");
        PreparedStatement ps = null;
        try {
            String UPDATE_ROW = "UPDATE mobile_devices_denormalized SET display_name=?, udid=?, last_report_id=?, last_report_date_epoch=?, last_backup_time_epoch=?, last_enrolled_date_epoch=?, is_managed=?, wifi_mac_address=?, bluetooth_mac_address=?, serial_number=?, ip_address=?, disk_size_mb=?, disk_available_mb=?, disk_percent_full=?, phone_number=?, last_location_id=?, username=?, realname=?, email=?, department_id=?, building_id=?, department_name=?, building_name=?, room=?, phone=?, position=?, model=?, model_identifier=?,  model_version_number=?,os_version=?, os_build=?, modem_firmware=?, po_number=?, vendor=?, applecare_id=?, leased=?, purchased=?, lease_date_epoch=?, po_date_epoch=?, warranty_date_epoch=?, purchase_price=?, life_expectancy=?, purchasing_account=?, purchasing_contact=?, hardware_encryption_capabilities=?, passcode_present=?, passcode_is_compliant=?, passcode_is_compliant_with_profile=?, file_level_encryption=?, block_level_encryption=?, data_protection=?, iccid=?, imei=?, meid=?, cellular_technology=?, voice_roaming_enabled=?, network=?, carrier=?, carrier_settings_version=?, current_mobile_country_code=?, current_mobile_network_code=?, home_mobile_country_code=?, home_mobile_network_code=?, data_roaming_enabled=?, is_roaming=?, battery_level=?, is_byo_profile_current=?, asset_tag=?, is_supervised=?, is_personal=?, tv_password = ?, locales = ?, languages = ?, device_id = ?, device_locator_service_enabled = ?, do_not_disturb_in_effect = ?, activation_lock_enabled = ?, cloud_backup_enabled = ?, last_cloud_backup_date_epoch = ?, mdm_profile_removable = ?, itunes_store_account_is_active=?, itunes_store_account_hash=?, system_integrity_state = ?, device_name_type=?, managed_device_name=?, device_certificate_expiration=?, lost_mode=?, lost_mode_enabled_date_epoch=?, os_version_comparable=?, is_device_multiuser=?, diagnostic_submission_enabled = ?, app_analytics_enabled = ? WHERE mobile_device_id=?";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
            // Parameters are bound positionally with a running index, so the order of the setter
            // calls must match the column order in UPDATE_ROW exactly. Adding, removing or
            // reordering a column in the SQL without the matching setter misaligns every value
            // after it; the final index is reused for the WHERE clause.
            int i = 1;
            ps.setString(i++, device.getName());
            ps.setString(i++, device.getUdid());
            ps.setInt(i++, device.getReportID());
            // Dates are stored as epoch milliseconds from the Calendar's Date. These objects must
            // be non-null, or binding throws and the whole update returns false.
            ps.setLong(i++, device.getLastReportDate().getTime().getTime());
            ps.setLong(i++, device.getLastBackupDate().getTime().getTime());
            ps.setLong(i++, device.getLastEnrolledDate().getTime().getTime());
            // Booleans are stored as integer 1 or 0 throughout this statement.
            ps.setInt(i++, device.isManaged() ? 1 : 0);
            ps.setString(i++, device.getWifiMacAddress());
            ps.setString(i++, device.getBluetoothMacAddress());
            ps.setString(i++, device.getSerialNumber());
            ps.setString(i++, device.getIpAddress());
            ps.setInt(i++, device.getDiskSizeMB());
            ps.setInt(i++, device.getDiskAvailableMB());
            ps.setInt(i++, device.getDiskPercentFull());
            ps.setString(i++, device.getPhoneNumber());
            ps.setInt(i++, device.getLocationID());
            ps.setString(i++, device.getLocationInformation().getUsername());
            ps.setString(i++, device.getLocationInformation().getRealname());
            ps.setString(i++, device.getLocationInformation().getEmail());
            ps.setInt(i++, device.getLocationInformation().getDepartment().getID());
            ps.setInt(i++, device.getLocationInformation().getBuilding().getID());
            ps.setString(i++, device.getLocationInformation().getDepartment().getName());
            ps.setString(i++, device.getLocationInformation().getBuilding().getName());
            ps.setString(i++, device.getLocationInformation().getRoom());
            ps.setString(i++, device.getLocationInformation().getPhone());
            ps.setString(i++, device.getLocationInformation().getPosition());
            ps.setString(i++, device.getModel());
            ps.setString(i++, device.getModelIdentifier());
            ps.setString(i++, device.getModelVersionNumber());
            ps.setString(i++, device.getOperatingSystemVersion());
            ps.setString(i++, device.getOperatingSystemBuild());
            ps.setString(i++, device.getModemFirmware());
            ps.setString(i++, device.getPurchasingInformation().getPoNumber());
            ps.setString(i++, device.getPurchasingInformation().getVendor());
            ps.setString(i++, device.getPurchasingInformation().getAppleCareID());
            ps.setInt(i++, device.getPurchasingInformation().isLeased() ? 1 : 0);
            ps.setInt(i++, device.getPurchasingInformation().isPurchased() ? 1 : 0);
            ps.setLong(i++, device.getPurchasingInformation().getLeaseDate().getTime().getTime());
            ps.setLong(i++, device.getPurchasingInformation().getPoDate().getTime().getTime());
            ps.setLong(i++, device.getPurchasingInformation().getWarrantyDate().getTime().getTime());
            ps.setString(i++, device.getPurchasingInformation().getPurchasePrice());
            ps.setInt(i++, device.getPurchasingInformation().getLifeExpectancy());
            ps.setString(i++, device.getPurchasingInformation().getPurchasingAccount());
            ps.setString(i++, device.getPurchasingInformation().getPurchasingContact());
            ps.setInt(i++, device.getHardwareEncryptionCapabilities());
            ps.setInt(i++, device.isPasscodePresent() ? 1 : 0);
            ps.setInt(i++, device.isPasscodeIsCompliant() ? 1 : 0);
            ps.setInt(i++, device.isPasscodeIsCompliantWithProfile() ? 1 : 0);
            // file level encryption: capability 2 or 3
            if (device.getHardwareEncryptionCapabilities() != 2
                    && device.getHardwareEncryptionCapabilities() != 3) {
                ps.setInt(i++, 0);
            } else {
                ps.setInt(i++, 1);
            }
            // Android devices report block-level encryption and data protection directly, so their
            // flags are written as given; other devices derive both from the capability code. Each
            // branch must bind exactly two parameters, or every later column shifts by one.
            if (device instanceof Android) {
                ps.setInt(i++, device.isBlockLevelEncryptionCapable() ? 1 : 0);
                ps.setInt(i++, device.isDataProtected() ? 1 : 0);
            } else {
                // block level encryption: capability 1 or 3
                if (device.getHardwareEncryptionCapabilities() != 1
                        && device.getHardwareEncryptionCapabilities() != 3) {
                    ps.setInt(i++, 0);
                } else {
                    ps.setInt(i++, 1);
                }
                // data protection needs both encryption levels and a passcode
                if (device.getHardwareEncryptionCapabilities() == 3 && device.isPasscodePresent()) {
                    ps.setInt(i++, 1);
                } else {
                    ps.setInt(i++, 0);
                }
            }
            ps.setString(i++, device.getIccid());
            ps.setString(i++, device.getImei());
            ps.setString(i++, device.getMeid());
            ps.setInt(i++, device.getCellularTechnology());
            ps.setInt(i++, device.getVoiceRoamingEnabled());
            ps.setString(i++, device.getNetwork());
            ps.setString(i++, device.getCarrier());
            ps.setString(i++, device.getCarrierSettingsVersion());
            ps.setString(i++, device.getCurrentMobileCountryCode());
            ps.setString(i++, device.getCurrentMobileNetworkCode());
            ps.setString(i++, device.getHomeMobileCountryCode());
            ps.setString(i++, device.getHomeMobileNetworkCode());
            ps.setInt(i++, device.isDataRoamingEnabled() ? 1 : 0);
            ps.setInt(i++, device.isRoaming() ? 1 : 0);
            ps.setInt(i++, device.getBatteryLevel());
            ps.setInt(i++, device.isByoProfileCurrent() ? 1 : 0);
            ps.setString(i++, device.getAssetTag());
            ps.setInt(i++, device.isSupervised() ? 1 : 0);
            ps.setInt(i++, device.isPersonal() ? 1 : 0);
            // The TV password is stored encrypted, not as plain text.
            ps.setString(i++, PasswordService.encrypt(device.getTvPassword()));
            ps.setString(i++, device.getLocales());
            ps.setString(i++, device.getLanguages());
            ps.setString(i++, device.getDeviceID());
            ps.setInt(i++, device.isDeviceLocatorServiceEnabled() ? 1 : 0);
            ps.setInt(i++, device.isDoNotDisturbInEffect() ? 1 : 0);
            ps.setInt(i++, device.isActivationLockEnabled() ? 1 : 0);
            ps.setInt(i++, device.isCloudBackupEnabled() ? 1 : 0);
            ps.setLong(i++, device.getLastCloudBackupDate().getTime().getTime());
            ps.setInt(i++, device.isMDMProfileRemovable() ? 1 : 0);
            ps.setInt(i++, device.isiTunesStoreAccountActive() ? 1 : 0);
            ps.setString(i++, device.getiTunesStoreAccountHash());
            ps.setInt(i++, device.getSystemIntegrity().getValue());
            ps.setInt(i++, device.getDeviceName().getDeviceNameType().getValue());
            ps.setString(i++, device.getManagedName());
            ps.setLong(i++, device.getDeviceCertificateExpiration());
            ps.setInt(i++, device.isMDMLostModeEnabled() ? 1 : 0);
            ps.setLong(i++, device.getLostModeEnabledDate().getTime().getTime());
            // Stores a numeric form of the OS version so versions can be compared as numbers in
            // SQL. A blank or null version is stored as 0 instead of being passed to the
            // converter.
            ps.setLong(i++, StringUtils.isNotBlank(device.getOperatingSystemVersion()) ? VersionFormatUtils.toNumber(device.getOperatingSystemVersion()) : 0L);
            ps.setInt(i++, device.isMultiUser() ? 1 : 0);
            ps.setInt(i++, device.isDiagnosticSubmissionEnabled() ? 1 : 0);
            ps.setInt(i++, device.isAppAnalyticsEnabled() ? 1 : 0);
            // This binds the WHERE mobile_device_id placeholder, the last one in the statement, so
            // the index is not incremented.
            ps.setInt(i, device.getID());
            int matches = DataSource.execute(ps);
            jamfLog.debug("Matches: " + matches);
            // Exactly one row must match. Zero means no denormalized row exists yet for this
            // device ID; anything else is treated as failure too, and the cached object is then
            // left unchanged.
            if (matches != 1) {
                return false;
            }
            // The in-memory cache is refreshed only after the database row has been updated, so
            // the cache never holds values the table rejected.
            objectManager.updateItem(device);
            return true;
        } catch (Exception e) {
            jamfLog.error("Error updating denormalized record", e);
            return false;
        } finally {
            // The statement is closed on every path, including the early false return and the
            // exception path; ps may still be null if preparing failed.
            DataSource.closeStatement(ps);
        }
    }

    // Builds the shared SELECT that reads each device from mobile_devices together with its
    // denormalized columns.
    protected static String getMobileDeviceJoinedQuery() {
        // The denormalized table is LEFT JOINed, so a device without a denormalized row is still
        // returned, with NULLs in those columns. last_report_id is selected twice, under two
        // aliases, so both names can be read from the result.
        String sqlQuery = "SELECT mobile_devices.mobile_device_id AS mobile_device_id, mobile_devices.udid AS udid, mobile_devices.asset_tag AS asset_tag, mobile_devices.serial_number AS serial_number, mobile_devices.configuration_profile_applied AS configuration_profile_applied, mobile_devices.wifi_mac_address AS wifi_mac_address, mobile_devices.bluetooth_mac_address AS bluetooth_mac_address, mobile_devices.is_managed AS is_managed, mobile_devices.is_supervised AS is_supervised, mobile_devices.is_personal AS is_personal, mobile_devices.user_removed_mdm_profile AS user_removed_mdm_profile, mobile_devices.push_magic AS push_magic, mobile_devices.apn_token AS apn_token, mobile_devices.unlock_token AS unlock_token, mobile_devices.device_certificate AS device_certificate, mobile_devices.completed_inventory_report_since_enrollment AS completed_inventory_report_since_enrollment, mobile_devices.mdm_access_rights AS mdm_access_rights, mobile_devices.mdm_check_in_url AS mdm_check_in_url, mobile_devices.display_name AS display_name, mobile_devices.initial_entry_date_epoch AS initial_entry_date_epoch, mobile_devices.use_cloud_distribution_point AS use_cloud_distribution_point, mobile_devices.default_distribution_server_id AS default_distribution_server_id, mobile_devices.ble_capable AS ble_capable, mobile_devices.location_services_enabled AS location_services_enabled, mobile_devices.is_device_multiuser AS is_device_multiuser, mobile_devices.maximum_resident_users AS maximum_resident_users, mobile_devices.lost_mode AS lost_mode, mobile_devices.lost_location_time AS lost_location_time, mobile_devices.lost_location_latitude AS lost_location_latitude, mobile_devices.lost_location_longitude AS lost_location_longitude, mobile_devices.lost_message AS lost_message, mobile_devices.lost_phone AS lost_phone, mobile_devices.lost_footnote AS lost_footnote, mobile_devices_denormalized.last_report_id AS last_report_id, mobile_devices_denormalized.last_report_id AS report_id, mobile_devices_denormalized.last_report_date_epoch AS last_report_date_epoch, mobile_devices_denormalized.last_backup_time_epoch AS last_backup_time_epoch, mobile_devices_denormalized.last_enrolled_date_epoch AS last_enrolled_date_epoch, mobile_devices_denormalized.ip_address AS ip_address, mobile_devices_denormalized.disk_size_mb AS disk_size_mb, mobile_devices_denormalized.disk_available_mb AS disk_available_mb, mobile_devices_denormalized.disk_percent_full AS disk_percent_full, mobile_devices_denormalized.last_location_id AS last_location_id, mobile_devices_denormalized.phone_number AS phone_number, mobile_devices_denormalized.model AS model, mobile_devices_denormalized.model_identifier AS model_identifier, mobile_devices_denormalized.model_version_number AS model_version_number, mobile_devices_denormalized.tv_password, mobile_devices_denormalized.locales, mobile_devices_denormalized.languages, mobile_devices_denormalized.device_id, mobile_devices_denormalized.os_version AS os_version, mobile_devices_denormalized.os_build AS os_build, mobile_devices_denormalized.modem_firmware AS modem_firmware, mobile_devices_denormalized.last_location_id AS last_location_id, mobile_devices_denormalized.username AS username, mobile_devices_denormalized.realname AS realname, mobile_devices_denormalized.email AS email, mobile_devices_denormalized.department_id AS department_id, mobile_devices_denormalized.building_id AS building_id, mobile_devices_denormalized.department_name AS department_name, mobile_devices_denormalized.building_name AS building_name, mobile_devices_denormalized.room AS room, mobile_devices_denormalized.phone AS phone, mobile_devices_denormalized.position AS position, mobile_devices_denormalized.po_number AS po_number, mobile_devices_denormalized.vendor AS vendor, mobile_devices_denormalized.applecare_id AS applecare_id, mobile_devices_denormalized.leased AS leased, mobile_devices_denormalized.purchased AS purchased, mobile_devices_denormalized.lease_date_epoch AS lease_date_epoch, mobile_devices_denormalized.po_date_epoch AS po_date_epoch, mobile_devices_denormalized.warranty_date_epoch AS warranty_date_epoch, mobile_devices_denormalized.purchase_price AS purchase_price, mobile_devices_denormalized.life_expectancy AS life_expectancy, mobile_devices_denormalized.purchasing_account AS purchasing_account, mobile_devices_denormalized.purchasing_contact AS purchasing_contact, mobile_devices_denormalized.hardware_encryption_capabilities AS hardware_encryption_capabilities, mobile_devices_denormalized.passcode_present AS passcode_present, mobile_devices_denormalized.block_level_encryption AS block_level_encryption, mobile_devices_denormalized.file_level_encryption AS file_level_encryption, mobile_devices_denormalized.data_protection AS data_protection, mobile_devices_denormalized.activation_lock_enabled AS activation_lock_enabled, mobile_devices_denormalized.passcode_is_compliant AS passcode_is_compliant, mobile_devices_denormalized.passcode_is_compliant_with_profile AS passcode_is_compliant_with_profile, mobile_devices_denormalized.iccid AS iccid, mobile_devices_denormalized.imei AS imei, mobile_devices_denormalized.meid AS meid, mobile_devices_denormalized.cellular_technology AS cellular_technology, mobile_devices_denormalized.voice_roaming_enabled AS voice_roaming_enabled, mobile_devices_denormalized.network AS network, mobile_devices_denormalized.carrier AS carrier, mobile_devices_denormalized.carrier_settings_version AS carrier_settings_version, mobile_devices_denormalized.current_mobile_country_code AS current_mobile_country_code, mobile_devices_denormalized.current_mobile_network_code AS current_mobile_network_code, mobile_devices_denormalized.home_mobile_country_code AS home_mobile_country_code, mobile_devices_denormalized.home_mobile_network_code AS home_mobile_network_code, mobile_devices_denormalized.data_roaming_enabled AS data_roaming_enabled, mobile_devices_denormalized.battery_level AS battery_level, mobile_devices_denormalized.is_byo_profile_current AS is_byo_profile_current, mobile_devices_denormalized.is_roaming AS is_roaming, mobile_devices_denormalized.device_locator_service_enabled AS device_locator_service_enabled, mobile_devices_denormalized.do_not_disturb_in_effect AS do_not_disturb_in_effect, mobile_devices_denormalized.cloud_backup_enabled AS cloud_backup_enabled, mobile_devices_denormalized.last_cloud_backup_date_epoch AS last_cloud_backup_date_epoch, mobile_devices_denormalized.system_integrity_state AS system_integrity_state, mobile_devices_denormalized.device_name_type AS device_name_type, mobile_devices_denormalized.managed_device_name AS managed_device_name, mobile_devices_denormalized.itunes_store_account_is_active AS itunes_store_account_is_active, mobile_devices_denormalized.itunes_store_account_hash AS itunes_store_account_hash, mobile_devices_denormalized.lost_mode_enabled_date_epoch AS lost_mode_enabled_date_epoch, mobile_devices_denormalized.os_version_comparable AS os_version_comparable, mobile_devices_denormalized.diagnostic_submission_enabled AS diagnostic_submission_enabled, mobile_devices_denormalized.app_analytics_enabled AS app_analytics_enabled FROM mobile_devices LEFT JOIN mobile_devices_denormalized ON mobile_devices.mobile_device_id = mobile_devices_denormalized.mobile_device_id";
        return sqlQuery;
    }

    // Counts managed devices that are not personal. Any error is logged, and 0 is returned in that
    // case.
    public static int getManagedMobileDeviceCount() {
        int count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(mobile_device_id) as cnt FROM mobile_devices_denormalized WHERE is_managed=1 AND is_personal=0");
            rs = DataSource.executeQuery(ps);
            // COUNT always returns one row, so this branch normally runs; if no row comes back,
            // count stays 0.
            if (rs.next()) {
                count = rs.getInt("cnt");
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up managed mobile device count", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return count;
    }

    // Counts managed personal devices. This is the complement of the managed count above. Errors
    // are logged and give 0.
    public static int getManagedPersonalDeviceCount() {
        int count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(mobile_device_id) as cnt FROM mobile_devices_denormalized WHERE is_managed=1 AND is_personal=1");
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                count = rs.getInt("cnt");
            }
        } catch (Exception e) {
            // The message is the same text as in the non-personal count, so the two failures
            // cannot be told apart in the log.
            jamfLog.error("Error looking up managed mobile device count", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return count;
    }

    // Counts unmanaged devices regardless of the personal flag. Errors are logged and give 0.
    public static int getUnmanagedMobileDeviceCount() {
        int count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(mobile_device_id) as cnt FROM mobile_devices_denormalized WHERE is_managed=0");
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                count = rs.getInt("cnt");
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up unmanaged mobile device count", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return count;
    }
}
