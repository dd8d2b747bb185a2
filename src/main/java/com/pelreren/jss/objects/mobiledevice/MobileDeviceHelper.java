/*
 * Stores, reads and updates managed mobile devices: it is the generic base for the device-type
 * helpers and works against the mobile_devices table, its denormalized mirror and the report-keyed
 * detail tables. Reads come at several depths: shells from the joined query, simple devices from
 * denormalized columns only, and full devices whose details are then filled per row by the helper
 * of each device's own type. Every write path refreshes the shared static object cache and usually
 * recalculates group membership or the BYO profile, so the cache, both tables and the membership
 * state move together. Subclasses supply the type-specific SQL and detail readers through the
 * abstract hooks, and the static getInstance(T) routes any device to its type's helper. Creation
 * inserts a blank row first so later writes have an ID, and deletion removes report-keyed rows
 * before the reports that own them.
 */
package com.pelreren.jss.objects.mobiledevice;
import com.pelreren.communication.beans.DeviceInformation;
import com.pelreren.communication.beans.MacAddress;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.eventnotifications.events.MobileDeviceUnEnrolled;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.edu.EducationLookupServiceImpl;
import com.pelreren.jss.edu.EducationProfileMonitor;
import com.pelreren.jss.edu.EducationProfileMonitorImpl;
import com.pelreren.jss.edu.settings.EduFeatureSettingsHelper;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.events.EventLogHelper;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.frontend.enrollment.EnrollmentAssociationHelper;
import com.pelreren.jss.frontend.iosselfservice.AvailableSelfServiceObjects;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objectmanagement.CRUDObjectHashCriteria;
import com.pelreren.jss.objectmanagement.CRUDObjectRequest;
import com.pelreren.jss.objectmanagement.CRUDObjectSelector;
import com.pelreren.jss.objectmanagement.CRUDObjectsRequest;
import com.pelreren.jss.objectmanagement.CRUDObjectsSelector;
import com.pelreren.jss.objectmanagement.ObjectManager;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.DeployableTarget;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.android.Android;
import com.pelreren.jss.objects.android.AndroidHelper;
import com.pelreren.jss.objects.app.AppDeployment;
import com.pelreren.jss.objects.appletv.AppleTV;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.attachment.FileAttachmentHelper;
import com.pelreren.jss.objects.attachmentassignment.AttachmentAssignment;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.byoprofile.BYOProfile;
import com.pelreren.jss.objects.byoprofile.BYOProfileHelper;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.ibeacon.IBeaconHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.LocationInformationHelper;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformationHelper;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.jsam.healthcarelistener.UserAndLocationColumn;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.objects.mobiledeviceinventorycollection.MobileDeviceInventoryCollectionHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMAccessRightsHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileUserPushToken;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileUserTokenRepoImpl;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.BYOProfileSubcommandCommandHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.RemoveProfileCommand;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfServiceHelper;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.objects.mobileiosdevice.SharedDeviceUserListHelperImpl;
import com.pelreren.jss.objects.provisioningprofiles.ProvisioningProfileHelper;
import com.pelreren.jss.objects.report.ReportHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.pushnotification.PushCapableEndpoint;
import com.pelreren.jss.pushnotification.PushNotification;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CertificateUtils;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.PushNotificationUtility;
import com.pelreren.jss.utils.SQLUtils;
import com.pelreren.jss.utils.Selector;
import com.pelreren.jss.utils.ServerUtils;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.VersionFormatUtils;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import javax.naming.NamingException;
import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Names the device-type helpers this class depends on.
 * The listed helpers for the individual device kinds are declared as dependencies of this base
 * helper.
 * These helpers are listed as dependencies of this class.
 * Initialization depends on the Android, iOS and Apple TV helpers, which supply the concrete
 * subclasses chosen through MobileDeviceTypes.
 */
@DependsOn({ AndroidHelper.class, MobileIOSDeviceHelper.class, AppleTVHelper.class })
public abstract class MobileDeviceHelper<T extends MobileDevice> extends CRUDHelper<T> {
    // Class-wide logger for the static methods and most instance methods. The per-instance logger
    // below is named after the concrete subclass, so messages logged from the batch selectors show
    // which helper ran.
    private static final Logger jamfLog = Logger.getLogger(MobileDeviceHelper.class);

    // One object cache for every helper subtype; update and delete keep it in step with the
    // database.
    // Static, so one cache holds devices for every subclass of this helper.
    // The cache is shared by every subclass because it is static on this generic base class. It is
    // typed to MobileDevice and not to T.
    // One cache shared by every subclass, keyed through getHashMaps, so all device kinds share it.
    // This is static and therefore shared by every subclass, so Android, iOS and Apple TV helpers
    // all use one cache of MobileDevice objects.
    // One shared cache for every device type, built when the class loads. getHashMaps runs inside
    // this initializer, so it must not read any instance state.
    protected static final ObjectManager<MobileDevice> objectManager = new ObjectManager<>(0, getHashMaps());
    // Resolved through getClass(), so an iOS helper logs under its own class name and not under
    // this base class.
    protected final Logger logger = Logger.getLogger(getClass());
    // Told about each device ID after a successful update, after updateUser and on delete, so
    // education state follows device changes. It is taken once, when the helper is built.
    protected EducationProfileMonitor educationProfileMonitor = EducationProfileMonitorImpl.getInstance();

    // The parent object is handed to CRUDHelper. getFrequencyDistributionMetric later reads its
    // runtime class through getParentObject.
    protected MobileDeviceHelper(T object) {
        super(object);
    }

    // Copies a shell into a device of this helper's type. A saved plain shell is first swapped for
    // the cached or freshly loaded device, so fields the shell lacks keep their stored values. A
    // new shell (ID -1), or one that is already a full device, starts from a blank object. The
    // field copies that follow always run, so the shell's values win over the loaded ones.
    @SuppressWarnings("unchecked")
    public T inflate(MobileDeviceShell shell) {

        T device = createNewObject();

        // a saved shell that is not already a full device is loaded from the database first
        if (shell.getID() == -1 || shell instanceof MobileDevice)
            ;
        else
            device = (T) getMobileDeviceByID(shell.getID());

        // From here on each setter overwrites the loaded device's value with the shell's,
        // including the ID, so the result always carries the shell's identity.
        device.setApnToken(shell.getPushToken());
        device.setBluetoothMacAddress(shell.getBluetoothMacAddress());
        device.setDeviceCertificate(shell.getDeviceCertificate());
        device.setID(shell.getID());
        device.setIpAddress(shell.getIpAddress());
        device.setLocationID(shell.getLocationID());
        device.setManaged(shell.isManaged());
        device.setSupervised(shell.isSupervised());
        device.setMdmAccessRights(shell.getMdmAccessRights());

        device.setModelIdentifier(shell.getModelIdentifier());
        device.setName(shell.getName());
        device.setPushMagic(shell.getPushMagic());
        device.setSerialNumber(shell.getSerialNumber());
        device.setUdid(shell.getUdid());
        device.setUserRemovedMDMProfile(shell.getUserRemovedMDMProfile());
        device.setWifiMacAddress(shell.getWifiMacAddress());

        // The shell's LocationInformation object itself is put on the device, not a copy made
        // here.
        device.setLocationInformation(shell.getLocationInformation());

        device.setSystemIntegrity(shell.getSystemIntegrity());

        return device;
    }

    // Returns an empty instance of the subclass's device type. inflate, performSimpleDeviceLookup
    // and createDevice(MobileDeviceTypes) build on it.
    public abstract T createNewObject();

    // Builds a device of the subclass's type from a joined-query row. createDevice(ResultSet) and
    // performSimpleDeviceJoinedLookup call it after the helper has been chosen.
    public abstract T createNewObject(ResultSet rs) throws SQLException;

    // Subclass hook for writing type-specific detail data of a device.
    protected abstract boolean updateDeviceDetails(T device);

    // Called by update only after the shared mobile_devices columns were saved. The criteria list
    // tells the subclass which extra parts to write.
    protected abstract boolean updateDevice(T device, List<CRUDHelper.UpdateCriteria> criteria);

    // Reads type-specific details. fillMobileDeviceDetails calls it only when the device has a
    // report ID above zero.
    protected abstract boolean lookupDeviceDetails(T device) throws SQLException;

    // Subclass hook that fills type-specific details from an open result set.
    protected abstract boolean fillDeviceDetails(T device, ResultSet results) throws SQLException;

    // Used both by lookupDevices (full devices) and by lookupSimpleDevices. The SQL must therefore
    // return model_identifier plus every column that fillMobileDeviceFromDenormalizedRecord reads.
    protected abstract String getQuery();

    // Passed to DataSource.batchSelect together with an ID collection, so it must contain the
    // %batch% placeholder.
    protected abstract String getBatchQuery();

    // Full-device query for managed devices of the subclass, run through performDeviceLookup.
    protected abstract String getManagedQuery();

    // Subclass supplies the push notification that asks the given endpoint to check in.
    protected abstract PushNotification<?, ?> getCheckInNotification(PushCapableEndpoint device);

    // Hands out the shared static cache, so a subclass that overrides this changes only the calls
    // that go through it, such as updateInstalledProfiles.
    protected ObjectManager<MobileDevice> getObjectManager() {
        return objectManager;
    }

    // Fallback helper for devices that match none of the three known types. Static fields
    // initialize in text order, so objectManager already exists when this constructor runs.
    private static final DefaultMobileDeviceHelper defaultInstance = new DefaultMobileDeviceHelper();

    // Generic accessor for the fallback helper. The double cast through the raw type lets one
    // shared instance be typed for any T, and the compiler does not check that cast.
    @SuppressWarnings("unchecked")
    public static <T extends MobileDevice> MobileDeviceHelper<T> getDefaultInstance() {
        return (MobileDeviceHelper<T>) (MobileDeviceHelper) defaultInstance;
    }

    // Looks up the registered helper instance for the given helper class through CRUDHelper.
    @SuppressWarnings("unchecked")
    public static final <T extends MobileDevice, U extends MobileDeviceHelper<T>> MobileDeviceHelper<T> getInstance(
            Class<U> helperClass) {
        return (MobileDeviceHelper<T>) CRUDHelper.getCRUDHelper(helperClass);
    }

    // Chooses the helper by the device's runtime class, testing iOS, Android and Apple TV in that
    // order. Any other subtype gets the default helper.
    @SuppressWarnings("unchecked")
    public static final <T extends MobileDevice> MobileDeviceHelper<T> getInstance(T object) {
        if (object instanceof MobileIOSDevice) {
            return (MobileDeviceHelper<T>) (MobileDeviceHelper) MobileIOSDeviceHelper.getInstance();
        } else if (object instanceof Android) {
            return (MobileDeviceHelper<T>) (MobileDeviceHelper) AndroidHelper.getInstance();
        } else if (object instanceof AppleTV) {
            return (MobileDeviceHelper<T>) (MobileDeviceHelper) AppleTVHelper.getInstance();
        } else {
            return (MobileDeviceHelper<T>) getDefaultInstance();
        }
    }

    // Lazily filled cache of model code to display name. Null means the model file has not been
    // read yet; see getModelNamesByCode.
    protected static Map<String, String> modelNamesByCode = null;

    // Builds a new device in four steps: a minimal mobile_devices insert to obtain the generated
    // ID, an empty purchasing row, the location record, and a full update. An exception at any
    // step is logged and returns false. Rows inserted before the failure are not removed by this
    // method.
    @Override
    protected boolean create(T mobileDevice) {
        PreparedStatement statement = null;
        try {

            // create a new blank device record
            String STATEMENT_INSERT = "INSERT INTO mobile_devices (initial_entry_date_epoch) VALUES (?)";
            // Prepared so the generated key can be read back. Only initial_entry_date_epoch is set
            // here; every other column is written by the update call below.
            statement = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            statement.setLong(1, DateUtils.now());
            // The ID must be set before the later inserts, since they key their rows by it.
            mobileDevice.setID(DataSource.executeInsertAndReturnAutoID(statement));
            // Closed before the variable is reused. The finally block closes only the last
            // statement assigned.
            DataSource.closeStatement(statement);

            // Create an empty purchasing information record
            STATEMENT_INSERT = "INSERT INTO purchasing_information (mobile_device_id) VALUES (?)";
            // The blank purchasing row lets later reads in fillMobileDeviceDetails find a row for
            // this device.
            statement = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
            statement.setInt(1, mobileDevice.getID());
            DataSource.execute(statement);

            // store the location info
            LocationInformationHelper.enterLocation(mobileDevice.getLocationInformation(), mobileDevice);
            mobileDevice.getLocationInformation().forceChangeOff();

            // The boolean from update is not checked, so create reports true once the inserts and
            // the location step finish without an exception.
            update(mobileDevice);

        } catch (Exception e) {
            jamfLog.error("Error creating device", e);
            return false;
        } finally {
            DataSource.closeStatement(statement);
        }

        return true;
    }

    // Reads through getDevice, which runs the full joined lookup and fills details. It does not go
    // through the object cache.
    @Override
    protected T read(int ID) {
        return getDevice(ID);
    }

    // Writes the shared columns and passes every UpdateCriteria value to the subclass.
    @Override
    protected boolean update(T mobileDevice) {
        return update(mobileDevice, UpdateCriteria.values());
    }

    // Saves the shared columns to mobile_devices. Only when that succeeds does it run the subclass
    // update with the given criteria, refresh the cache entry and notify the education monitor. A
    // failed save leaves the cache untouched.
    @Override
    protected boolean update(T mobileDevice, UpdateCriteria... c) {
        List<UpdateCriteria> criteria = new ArrayList<UpdateCriteria>();
        Collections.addAll(criteria, c);
        PreparedStatement statement = null;

        boolean output = false;
        try {
            // 33 SET columns plus the WHERE key, so 34 placeholders. They are bound in order
            // through i++ below, so a new column needs its setter at the matching position.
            String SQL_STRING = "UPDATE mobile_devices SET "
                + "udid=?, "
                + "asset_tag=?, "
                + "serial_number=?, "
                + "configuration_profile_applied=?, "
                + "wifi_mac_address=?, "
                + "bluetooth_mac_address=?, "
                + "is_managed=?, "
                + "push_magic=?, "
                + "apn_token=?, "
                + "unlock_token=?, "
                + "device_certificate=?, "
                + "mdm_access_rights=?, "
                + "display_name=?, "
                + "completed_inventory_report_since_enrollment=?, "
                + "use_cloud_distribution_point=?, "
                + "default_distribution_server_id=?, "
                + "user_removed_mdm_profile=?, "
                + "is_supervised=?, "
                + "is_personal=?, "
                + "tv_password = ?, "
                + "ble_capable = ?, "
                + "location_services_enabled = ?, "
                + "device_name_type=?, "
                + "managed_device_name=?, "
                + "is_device_multiuser=?, "
                + "maximum_resident_users=?, "
                + "lost_mode=?, "
                + "lost_location_time=?, "
                + "lost_location_latitude=?, "
                + "lost_location_longitude= ?,  "
                + "lost_message= ?, "
                + "lost_phone = ?, "
                + "lost_footnote = ? "
                + "WHERE mobile_device_id=?";
            statement = DataSource.prepareStatementForExecute(SQL_STRING);
            int i = 1;
            // Booleans below are stored as 1 or 0 and read back elsewhere with == 1.
            statement.setString(i++, mobileDevice.getUdid());
            statement.setString(i++, mobileDevice.getAssetTag());
            statement.setString(i++, mobileDevice.getSerialNumber());
            statement.setInt(i++, mobileDevice.getConfigurationProfileId());
            statement.setString(i++, mobileDevice.getWifiMacAddress());
            statement.setString(i++, mobileDevice.getBluetoothMacAddress());
            statement.setInt(i++, mobileDevice.isManaged() ? 1 : 0);
            statement.setString(i++, mobileDevice.getPushMagic());
            statement.setString(i++, mobileDevice.getPushToken());
            statement.setString(i++, mobileDevice.getUnlockToken());

            // The certificate is stored as its encoded bytes, or SQL NULL when the device has no
            // certificate. fillMobileDeviceFromMobileDeviceRecord turns the bytes back into a
            // certificate.
            byte[] encodedCertificate = null;
            if (mobileDevice.getDeviceCertificate() != null) {
                encodedCertificate = mobileDevice.getDeviceCertificate().getEncoded();
            }
            statement.setBytes(i++, encodedCertificate);
            statement.setInt(i++, mobileDevice.getMdmAccessRights());
            statement.setString(i++, mobileDevice.getName());
            statement.setInt(i++, mobileDevice.isInventoryCompleteAfterLastEnroll() ? 1 : 0);
            statement.setInt(i++, mobileDevice.isDefaultToCloudDistributionPoint() ? 1 : 0);
            statement.setInt(i++, mobileDevice.getDefaultDistributionServerID());
            statement.setInt(i++, mobileDevice.getUserRemovedMDMProfile() ? 1 : 0);
            statement.setInt(i++, mobileDevice.isSupervised() ? 1 : 0);
            statement.setInt(i++, mobileDevice.isPersonal() ? 1 : 0);
            // The TV password is encrypted on write. Readers pass the stored value through
            // decryptIfPossible.
            statement.setString(i++, PasswordService.encrypt(mobileDevice.getTvPassword()));
            statement.setInt(i++, mobileDevice.isBleCapable() ? 1 : 0);
            statement.setInt(i++, mobileDevice.isLocationServicesEnabled() ? 1 : 0);
            // The device-name type is stored as its numeric value. DeviceName is rebuilt from the
            // row on read.
            statement.setInt(i++, mobileDevice.getDeviceName().getDeviceNameType().getValue());
            statement.setString(i++, mobileDevice.getManagedName());
            statement.setInt(i++, mobileDevice.isMultiUser() ? 1 : 0);
            statement.setInt(i++, mobileDevice.getMaximumResidentUsers());
            statement.setInt(i++, mobileDevice.isMDMLostModeEnabled() ? 1 : 0);
            // Lost-location time is stored as epoch milliseconds taken from the Calendar, and read
            // back with DateUtils.getGCFromEpoch.
            statement.setLong(i++, mobileDevice.getLostLocationTime().getTimeInMillis());

            statement.setDouble(i++, mobileDevice.getLostLocationLatitude());
            statement.setDouble(i++, mobileDevice.getLostLocationLongitude());
            statement.setString(i++, mobileDevice.getLostMessage());
            statement.setString(i++, mobileDevice.getLostPhone());
            statement.setString(i++, mobileDevice.getLostFootnote());
            statement.setInt(i++, mobileDevice.getID());

            DataSource.execute(statement);

            output = true;

        } catch (Exception e) {
            jamfLog.error("Error updating", e);
            output = false;

        } finally {
            DataSource.closeStatement(statement);
        }

        // These follow-up steps run only after the row was written, so the subclass tables, the
        // cache and the education state never get ahead of mobile_devices.
        if (output) {
            updateDevice(mobileDevice, criteria);

            objectManager.updateItem(mobileDevice);

            educationProfileMonitor.updateDevice(mobileDevice.getID());
        }
        return output;
    }

    // Removes every database trace of the device, then, if all deletes succeeded, the in-memory
    // links and the cache entry. Report-keyed rows go first because their keys are found through
    // the reports table, which is emptied in the second pass.
    @Override
    protected boolean delete(T mobileDevice) {
        boolean output = false;

        List<Integer> reportIDs = new ArrayList<Integer>();

        List<String> tablesWithMobileDeviceID = new ArrayList<String>();
        List<String> tablesWithReportID = new ArrayList<String>();
        List<String> tablesWithDeviceID = new ArrayList<String>();

        // Tables keyed by mobile_device_id. The reports table is in this list, so its IDs must be
        // read before this loop runs.
        tablesWithMobileDeviceID.add("purchasing_information");
        tablesWithMobileDeviceID.add("location_history");
        tablesWithMobileDeviceID.add("reports");
        tablesWithMobileDeviceID.add("mobile_devices_denormalized");
        tablesWithMobileDeviceID.add("mobile_devices");
        tablesWithMobileDeviceID.add("mobile_device_activation_lock");
        tablesWithMobileDeviceID.add("os_updates_status");
        tablesWithMobileDeviceID.add("shared_device_users");

        // Tables keyed by report_id. They are cleared for every report the device ever had, not
        // only the latest.
        tablesWithReportID.add("mobile_device_installed_profiles");
        tablesWithReportID.add("mobile_device_installed_applications");
        tablesWithReportID.add("mobile_device_installed_provisioning_profiles");
        tablesWithReportID.add("mobile_device_installed_certificates");
        tablesWithReportID.add("mobile_device_details");
        tablesWithReportID.add("mobile_device_extension_attribute_values");
        tablesWithReportID.add("android_device_details");
        tablesWithReportID.add("mobile_device_available_updates");

        // Queue and command tables use device_id as their key column name.
        tablesWithDeviceID.add("mobile_device_app_deployment_queue");
        tablesWithDeviceID.add("mobile_device_management_commands");

        PreparedStatement statement = null;
        try {

            // Collects all report IDs of the device while the reports rows still exist.
            String SQL_STRING = "SELECT report_id FROM reports WHERE mobile_device_id=?";
            statement = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            statement.setInt(1, mobileDevice.getID());
            ResultSet rs = DataSource.executeQuery(statement);

            while (rs.next()) {
                reportIDs.add(rs.getInt(1));
            }

            // Released before the statement variable is reused for the delete loops.
            DataSource.closeResultSet(statement, rs);

            // Skipped when the device has no reports, so no empty batches are sent.
            if (!reportIDs.isEmpty()) {
                for (String tableName : tablesWithReportID) {
                    SQL_STRING = "DELETE FROM " + tableName + " WHERE report_id=?";
                    statement = DataSource.prepareStatementForExecute(SQL_STRING);
                    // One batch per table, with one entry per report. A device with 3 reports
                    // gives 8 batches of 3 deletes each.
                    for (Integer reportID : reportIDs) {
                        statement.setInt(1, reportID);
                        statement.addBatch();
                    }
                    DataSource.executeBatch(statement);
                    DataSource.closeStatement(statement);
                }
            }

            // The table names are the fixed literals above, so the concatenated SQL only ever
            // names those tables.
            for (String tableName : tablesWithMobileDeviceID) {
                SQL_STRING = "DELETE FROM " + tableName + " WHERE mobile_device_id=?";
                statement = DataSource.prepareStatementForExecute(SQL_STRING);
                statement.setInt(1, mobileDevice.getID());
                DataSource.execute(statement);
                DataSource.closeStatement(statement);
            }

            for (String tableName : tablesWithDeviceID) {
                SQL_STRING = "DELETE FROM " + tableName + " WHERE device_id=?";
                statement = DataSource.prepareStatementForExecute(SQL_STRING);
                statement.setInt(1, mobileDevice.getID());
                DataSource.execute(statement);
                DataSource.closeStatement(statement);
            }
            output = true;
        } catch (Exception e) {
            jamfLog.error(e, e);
            output = false;

        } finally {
            DataSource.closeStatement(statement);
        }

        // In-memory cleanup runs only when every delete succeeded: attachment links, group
        // membership, deployment scope and the cache entry.
        if (output) {
            FileAttachmentHelper fileAttachmentHelper = SpringBridge.beans().getFileAttachmentHelper();
            for (FileAttachment attachment : mobileDevice.getAttachments()) {
                fileAttachmentHelper.unassignAttachmentToObject(attachment, mobileDevice);
            }

            MobileDeviceGroup.deleteDeviceMembership(mobileDevice);
            DeployableObject.deleteObjectFromScope(mobileDevice);
            objectManager.deleteItem(mobileDevice);

            // The unenroll event is sent only for a device that was managed, and only when some
            // monitor listens for that event type.
            if (mobileDevice.isManaged()
                && JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.MobileDeviceUnEnrolled)) {
                JAMFEventNotificationCenter.getInstance().eventOccurred(
                    new MobileDeviceUnEnrolled(mobileDevice.getEventObject()));
            }
        }

        // These removals run even when the database deletes failed and output is false.
        ApplicationCertificateHelper.removeApplicationCert(mobileDevice, ManagementShell.CertificateType.IOS_SELF_SERVICE);
        ApplicationPushTokenHelper.removeApplicationPushTokens(mobileDevice);
        EnrollmentAssociationHelper.deleteAssociation(mobileDevice);
        UserHelper.updateUserForObject(mobileDevice, null);
        EventLogHelper.getInstance().markEventsForTargetToDeleted(mobileDevice);
        educationProfileMonitor.deleteDevice(mobileDevice.getID());
        EducationLookupServiceImpl.getInstance().deleteHashForDevice(mobileDevice.getID());

        SpringBridge.beans().getAirPlayPermissionMappingHelper().deleteByMobileDeviceId(mobileDevice.getID());

        return output;
    }

    // Full lookup of one device by ID, with details filled. Null when no row matches.
    public T getDevice(int id) {
        return lookupDevice(id);
    }

    public List<T> getDevices() {
        return lookupDevices();
    }

    // Fetches full devices for the given IDs, with details filled.
    public List<T> getDevices(Collection<Integer> deviceIDs) {
        return getDevices(deviceIDs, true);
    }

    // With lookupDetails false, devices are built from the batch query rows alone and
    // fillMobileDeviceDetails is skipped.
    public List<T> getDevices(Collection<Integer> deviceIDs, boolean lookupDetails) {
        return lookupDevices(deviceIDs, lookupDetails);
    }

    public List<T> getManagedDevices() {
        return lookupManagedDevices();
    }

    // Managed devices among the given IDs, built from the shared joined query and filled with
    // details.
    public List<T> getManagedDevices(List<Integer> deviceIDs) {
        return performDeviceLookup(getMobileDeviceJoinedQuery() + " "
            + "WHERE mobile_devices.is_managed=1 AND mobile_devices.mobile_device_id IN %batch%", deviceIDs);
    }

    // Simple devices come from mobile_devices_denormalized only, with no detail queries.
    public T getSimpleDevice(int id) {
        return lookupSimpleDevice(id);
    }

    public List<T> getSimpleDevices() {
        return lookupSimpleDevices();
    }

    public List<T> getManagedSimpleDevices() {
        return lookupManagedSimpleDevices();
    }

    // A shell is built from the joined query and addDetails, which is lighter than a full device.
    public MobileDeviceShell getDeviceShell(int id) {
        return lookupDeviceShell(id);
    }

    public List<MobileDeviceShell> getDeviceShells(Collection<Integer> deviceIDs) {
        return lookupDeviceShells(deviceIDs);
    }

    public List<MobileDeviceShell> getManagedDeviceShells(Collection<Integer> deviceIDs) {
        return lookupManagedDeviceShells(deviceIDs);
    }

    // Reads mobile_devices directly, not the denormalized copy. On an error the IDs read so far
    // are returned.
    public List<Integer> getAllManagedDeviceIds() {
        List<Integer> ids = new LinkedList<Integer>();
        PreparedStatement statement = null;
        ResultSet rs = null;

        String sql = "SELECT mobile_device_id FROM mobile_devices WHERE is_managed=1";

        try {
            statement = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(statement);

            while (rs.next()) {
                ids.add(rs.getInt("mobile_device_id"));
            }

        } catch (Exception t) {
            jamfLog.error("", t);

        } finally {
            DataSource.closeResultSet(statement, rs);
        }

        return ids;
    }

    public List<MobileDeviceShell> getAllDeviceShells() {
        return lookupAllDeviceShells();
    }

    public List<MobileDeviceShell> getAllManagedDeviceShells() {
        return lookupAllManagedDeviceShells();
    }

    public List<MobileDevice> getAllDevices() {
        return lookupAllDevices();
    }

    public List<T> getAllManagedDevices() {
        return lookupAllManagedDevices();
    }

    public List<MobileDevice> getAllSimpleDevices() {
        return lookupAllSimpleDevices();
    }

    public List<MobileDevice> getAllManagedSimpleDevices() {
        return lookupAllManagedSimpleDevices();
    }

    // The int is concatenated into the SQL, so only a number can reach the query. The first row
    // wins and null is returned when none match. The unchecked cast assumes the row's model gives
    // a device of type T.
    @SuppressWarnings("unchecked")
    private T lookupDevice(int id) {
        List<MobileDevice> devices = performDeviceLookup(getMobileDeviceJoinedQuery() + " "
            + "WHERE mobile_devices.mobile_device_id=" + id);
        T device = null;
        if (devices.size() > 0) {
            device = (T) devices.get(0);
        }

        return device;
    }

    // The list is cast from List<MobileDevice>. Each element's class was chosen from its own
    // model_identifier, so it may not be this helper's T.
    @SuppressWarnings("unchecked")
    private List<T> lookupDevices() {
        return (List<T>) (List) performDeviceLookup(getQuery());
    }

    // Always fills details. The overload below lets callers skip that step.
    private List<T> lookupDevices(Collection<Integer> deviceIDs) {
        return performDeviceLookup(getBatchQuery(), deviceIDs, true);
    }

    // Forwards the caller's lookupDetails flag to performDeviceLookup.
    private List<T> lookupDevices(Collection<Integer> deviceIDs, boolean lookupDetails) {
        return performDeviceLookup(getBatchQuery(), deviceIDs, lookupDetails);
    }

    @SuppressWarnings("unchecked")
    private List<T> lookupManagedDevices() {
        return (List<T>) (List) performDeviceLookup(getManagedQuery());
    }

    public List<T> lookupManagedDevices(List<Integer> deviceIDs) {
        return performDeviceLookup(getMobileDeviceJoinedQuery() + " "
            + "WHERE mobile_devices.is_managed=1 AND mobile_devices.mobile_device_id IN %batch%", deviceIDs);
    }

    // Reads the denormalized row for one ID. Null when there is none.
    private T lookupSimpleDevice(int id) {
        List<T> devices = performSimpleDeviceLookup("SELECT * FROM mobile_devices_denormalized "
            + "WHERE mobile_device_id=" + id);
        return devices.size() == 0 ? null : devices.get(0);
    }

    // Runs the subclass's getQuery through the simple path, so every row becomes this helper's
    // type whatever its model.
    private List<T> lookupSimpleDevices() {
        return performSimpleDeviceLookup(getQuery());
    }

    private List<T> lookupManagedSimpleDevices() {
        return performSimpleDeviceLookup("SELECT * FROM mobile_devices_denormalized "
            + "WHERE is_managed=1");
    }

    // One shell by ID from the joined query, or null when there is none.
    private MobileDeviceShell lookupDeviceShell(int id) {
        List<MobileDeviceShell> shells = performDeviceShellLookup(getMobileDeviceJoinedQuery()
            + " WHERE mobile_devices.mobile_device_id=" + id);
        return shells.size() == 0 ? null : shells.get(0);
    }

    // Shells for the given IDs, fetched in batches through the %batch% placeholder.
    public List<MobileDeviceShell> lookupDeviceShells(Collection<Integer> deviceIDs) {
        return performDeviceShellLookup(getMobileDeviceJoinedQuery() + " "
            + "WHERE mobile_devices.mobile_device_id IN %batch%", deviceIDs);
    }

    public List<MobileDeviceShell> lookupManagedDeviceShells(Collection<Integer> deviceIDs) {
        return performDeviceShellLookup(getMobileDeviceJoinedQuery() + " "
            + "WHERE mobile_devices.is_managed=1 AND mobile_devices.mobile_device_id IN %batch%", deviceIDs);
    }

    // Only managed, non-personal devices with a report ID above zero count as scope candidates.
    // The filters run on the denormalized columns.
    public List<MobileDeviceShell> getManagedMobileDevicesForScope(Collection<Integer> ids) {
        return performDeviceShellLookup(getMobileDeviceJoinedQuery()
            + " WHERE mobile_devices_denormalized.is_managed=1 AND mobile_devices_denormalized.is_personal=0 "
            + "AND mobile_devices_denormalized.last_report_id > 0 AND mobile_devices_denormalized.mobile_device_id IN %batch%", ids);
    }

    // Every device as a shell, with no WHERE clause.
    private List<MobileDeviceShell> lookupAllDeviceShells() {
        return performDeviceShellLookup(getMobileDeviceJoinedQuery());

    }
    
    private List<MobileDeviceShell> lookupAllManagedDeviceShells() {
        return performDeviceShellLookup(getMobileDeviceJoinedQuery() + " WHERE mobile_devices.is_managed=1");
    }

    
    private List<MobileDevice> lookupAllDevices() {
    	throw new NotImplementedException();
    }
    
    // Managed devices built by createNewObject(rs) and then filled from the denormalized columns.
    // No detail queries run.
    private List<T> lookupAllManagedDevices() {
        return performSimpleDeviceJoinedLookup(getMobileDeviceJoinedQuery() + " WHERE mobile_devices.is_managed=1");
    }

    private List<MobileDevice> lookupAllSimpleDevices() {
    	throw new NotImplementedException();
    }
    
    private List<MobileDevice> lookupAllManagedSimpleDevices() {
    	throw new NotImplementedException();
    }
    
    // Builds shells row by row, storing each device's building and department IDs in side maps
    // keyed by device ID. The maps are applied after the select ends, so no extra lookups happen
    // while the result set is open.
    private List<MobileDeviceShell> performDeviceShellLookup(String sql) {
        final Map<Integer, Integer> shellBuildingIds = new HashMap<Integer, Integer>();
        final Map<Integer, Integer> shellDepartmentIds = new HashMap<Integer, Integer>();
        
        List<MobileDeviceShell> shells = DataSource.batchSelect(sql, new DataSource.BatchSelector<MobileDeviceShell>() {
            @Override
            public MobileDeviceShell process(ResultSet rs) throws SQLException {
                MobileDeviceShell device = null;
                try {
                	// addDetails reads more columns from the same joined row onto the shell.
                	device = new MobileDeviceShell(rs);
                	device.addDetails(rs);
                	
                	// Keyed by ID so populateBuildingAndDepartment can match each shell after the
                	// batch ends.
                	int mobileDeviceId = getMobileDeviceIdFromResultSet(rs);
                	shellBuildingIds.put(mobileDeviceId,
                			getBuildingIdFromResultSet(rs));
                	shellDepartmentIds.put(mobileDeviceId,
                			getDepartmentIdFromResultSet(rs));
                	return device;
                } catch (Exception t) {
                    // A new Throwable is logged, not the caught exception, and the row gives null.
                    logger.error("Error looking up device shell: " + device, new Throwable());
                    return null;
                }
            }
        });
        
        
        // Fills each shell's LocationInformation with its building and department objects, using
        // the IDs collected above.
        populateBuildingAndDepartment(shells, shellBuildingIds, shellDepartmentIds);
        
        return shells;
    }

    
    // Same as the overload above, but the IDs are fed to batchSelect in chunks through %batch%.
    private List<MobileDeviceShell> performDeviceShellLookup(String sql, Collection<Integer> deviceIDs) {
        final Map<Integer, Integer> shellBuildingIds = new HashMap<Integer, Integer>();
        final Map<Integer, Integer> shellDepartmentIds = new HashMap<Integer, Integer>();
        
        List<MobileDeviceShell> shells = DataSource.batchSelect(sql, deviceIDs, new DataSource.BatchSelector<MobileDeviceShell>() {
            @Override
            public MobileDeviceShell process(ResultSet rs) throws SQLException {
                MobileDeviceShell device = null;
                try {
                    device = new MobileDeviceShell(rs);
                    device.addDetails(rs);
                    
                	int mobileDeviceId = getMobileDeviceIdFromResultSet(rs);
                	shellBuildingIds.put(mobileDeviceId,
                			getBuildingIdFromResultSet(rs));
                	shellDepartmentIds.put(mobileDeviceId,
                			getDepartmentIdFromResultSet(rs));
                	return device;
                } catch (Exception t) {
                    logger.error("Error looking up device shell: " + device, new Throwable());
                    return null;
                }
            }
        });
        
        populateBuildingAndDepartment(shells, shellBuildingIds, shellDepartmentIds);
        return shells;
    }
    
    // Every row becomes a blank object of this helper's type filled from denormalized columns. The
    // model in the row does not pick the class here, unlike performDeviceLookup.
    private List<T> performSimpleDeviceLookup(String sql) {
        final Map<Integer, Integer> mobileDeviceBuildingIds = new HashMap<>();
        final Map<Integer, Integer> mobileDeviceDepartmentIds = new HashMap<>();
        
        List<T> mobileDevices = DataSource.batchSelect(sql, new DataSource.BatchSelector<T>(){
            @Override
            public T process(ResultSet rs) throws SQLException {
            	// The ID is set only by the fill call, so the map keys below must be read after
            	// it.
            	T device = createNewObject(); 
    			fillMobileDeviceFromDenormalizedRecord(rs, device);

                // store the buildings and departments
                mobileDeviceBuildingIds.put(device.getID(), getBuildingIdFromResultSet(rs));
                mobileDeviceDepartmentIds.put(device.getID(), getDepartmentIdFromResultSet(rs));
                
                return device;
            }
        });
        
        populateBuildingAndDepartment(mobileDevices, mobileDeviceBuildingIds, mobileDeviceDepartmentIds);
        
        return mobileDevices;
    }

    // getInt returns 0 for SQL NULL, for example when the LEFT JOIN found no denormalized row.
    private static int getBuildingIdFromResultSet(ResultSet rs) throws SQLException{
    	return rs.getInt("building_id");
    }
    
    private static int getDepartmentIdFromResultSet(ResultSet rs) throws SQLException{
    	return rs.getInt("department_id");
    }
    
    // Matches by device ID. A device with no map entry passes null IDs on to
    // LocationInformationHelper.
    private static void populateBuildingAndDepartment(Collection<? extends MobileDeviceShell> mobileDevices, Map<Integer, Integer> mobileDeviceBuildingIds, Map<Integer, Integer> mobileDeviceDepartmentIds) {
        for (MobileDeviceShell mobileDevice : mobileDevices) {
            Integer buildingId = mobileDeviceBuildingIds.get(mobileDevice.getID());
            Integer departmentId = mobileDeviceDepartmentIds.get(mobileDevice.getID());
            populateBuildingAndDepartment(mobileDevice, buildingId, departmentId);
        }
    }

    // Null-safe for a single device, because single-row lookups pass null when nothing matched.
    private static void populateBuildingAndDepartment(MobileDeviceShell mobileDevice, Integer buildingId, Integer departmentId) {
        if (mobileDevice != null) {
            LocationInformation li = mobileDevice.getLocationInformation();
            LocationInformationHelper.populateLocationInformationBuildingAndDepartment(li, buildingId, departmentId);
        }
    }

    // Unlike performSimpleDeviceLookup, the object comes from createNewObject(rs), so the subclass
    // can read type-specific columns before the denormalized fill.
    private List<T> performSimpleDeviceJoinedLookup(String sql) {
        final Map<Integer, Integer> mobileDeviceBuildingIds = new HashMap<>();
        final Map<Integer, Integer> mobileDeviceDepartmentIds = new HashMap<>();
        
        List<T> mobileDevices = DataSource.batchSelect(sql, new DataSource.BatchSelector<T>(){
            @Override
            public T process(ResultSet rs) throws SQLException {
                // This helper's createNewObject(rs) builds every row, whatever its model.
                T device = createNewObject(rs);
                
                fillMobileDeviceFromDenormalizedRecord(rs, device);
                
                // store the buildings and departments
                mobileDeviceBuildingIds.put(device.getID(), getBuildingIdFromResultSet(rs));
                mobileDeviceDepartmentIds.put(device.getID(), getDepartmentIdFromResultSet(rs));
                return device;
            }
        });
        
        populateBuildingAndDepartment(mobileDevices, mobileDeviceBuildingIds, mobileDeviceDepartmentIds);
        
        return mobileDevices;
    }

    
    // Two phases. The select builds each device with the helper that matches its model and fills
    // the denormalized columns. Afterwards each device gets its details from its own type's
    // helper. A device whose detail fill fails is logged and still returned.
    private List<MobileDevice> performDeviceLookup(String sql) {
        List<MobileDevice> devices = DataSource.batchSelect(sql, new DataSource.BatchSelector<MobileDevice>() {
            @Override
            public MobileDevice process(ResultSet rs) throws SQLException {
            	// createDevice reads model_identifier to pick the helper, so the SQL must select
            	// that column.
            	MobileDevice device = createDevice(rs);
            	fillMobileDeviceFromDenormalizedRecord(rs, device);

                return device;
            }
        });

        // Details are filled after the batch select ends, since fillMobileDeviceDetails opens its
        // own statements.
        for(MobileDevice device : devices){
            if (!getInstance(device).fillMobileDeviceDetails(device)) {
                logger.error("Error looking up details for device: " + device, new Exception());
            }
        }
        
        return devices;
    }
    
    private List<T> performDeviceLookup(String sql, Collection<Integer> deviceIDs) {
    	return performDeviceLookup(sql, deviceIDs, true);
    }

    
    // Rows are built by createNewObject(rs) through createDevice alone, with no denormalized fill,
    // unlike the single-argument overload.
    private List<T> performDeviceLookup(String sql, Collection<Integer> deviceIDs, boolean fillMobileDeviceDetails) {
        // The ID collection is split into chunks for the %batch% placeholder inside
        // DataSource.batchSelect.
        List<T> devices = DataSource.batchSelect(sql, deviceIDs, new DataSource.BatchSelector<T>(){
            @Override
            public T process(ResultSet rs) throws SQLException {
            	T device = createDevice(rs);
                return device;
            }
        });
        
        // With the flag off, the devices are returned as the batch rows built them.
        if(fillMobileDeviceDetails){
            MobileDeviceHelper<T> helper = null;
            for(T device : devices){
            	// the helper is taken from the first device and reused for the rest
            	if(helper == null){
            		helper = getInstance(device);
            	}
                helper.fillMobileDeviceDetails(device);
            }
        }
        
        return devices;
    }
    
    // Loads the heavy parts of a device in a fixed order: denormalized report and location
    // pointers, a fallback report, report date and subclass details, purchasing, a fallback
    // location, the location record, attachments, the activation-lock bypass code, beacon
    // proximities and shared users. Any exception stops the chain and returns false. Enrollment
    // and user are still set after the try.
    public boolean fillMobileDeviceDetails(MobileDevice device) {
    	boolean success = true;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Pointers to the latest report, enrollment date and location. When there is no
            // denormalized row, the device keeps its current values.
            String SQL_STRING = "SELECT last_report_id, last_enrolled_date_epoch, last_location_id FROM mobile_devices_denormalized WHERE mobile_device_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, device.getID());

            rs = DataSource.executeQuery(ps);
            if(rs.next()) {
                device.setReportID(rs.getInt("last_report_id"));
                device.setLastEnrolledDate(DateUtils.getGCFromEpoch(rs.getLong("last_enrolled_date_epoch")));
                device.setLocationID(rs.getInt("last_location_id"));
            }
            DataSource.closeResultSet(ps, rs);

            // get last report id
            if(device.getReportID() <= 0) {
                // Falls back to the highest report with total_seconds above 0. MAX over no rows
                // returns one NULL row, which wasNull turns into -1. Reports 4 and 9 give 9; no
                // reports give -1.
                SQL_STRING = "SELECT MAX(report_id) FROM reports WHERE mobile_device_id = ? AND total_seconds > 0";
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                ps.setInt(1, device.getID());

                rs = DataSource.executeQuery(ps);
                if(rs.next()) {
                    device.setReportID(rs.getInt(1));
                    if(rs.wasNull()) {
                        device.setReportID(-1);
                    }
                }
                DataSource.closeResultSet(ps, rs);

            }

            // only when a report exists
            if(device.getReportID() > 0) {
                // retrieve most recent report date
                SQL_STRING = "SELECT date_entered_epoch FROM reports WHERE report_id = ?";
                // Reads only the date of the chosen report. The subclass then reads its details
                // through the helper for this device's type.
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                ps.setInt(1, device.getReportID());

                rs = DataSource.executeQuery(ps);
                if(rs.next()) {
                    device.setLastReportDate(DateUtils.getGCFromEpoch(rs.getLong("date_entered_epoch")));
                }
                DataSource.closeResultSet(ps, rs);
                
                // The helper is chosen per device, so a list of mixed types still gets the right
                // detail reader.
                getInstance(device).lookupDeviceDetails(device);
                
                
            }
            
            // purchasing information
            SQL_STRING = "SELECT * FROM purchasing_information WHERE mobile_device_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, device.getID());
            
            rs = DataSource.executeQuery(ps);
            // The purchasing info is replaced only when a row exists. Otherwise the device keeps
            // what the denormalized fill gave it.
            if (rs.next()) {
                device.setPurchasingInformation(new PurchasingInformation(rs));
            }
            
            DataSource.closeResultSet(ps, rs);
            
            // check the location
            if (device.getLocationID() <= 0) {
                // look up the most recent from location history
                SQL_STRING = "SELECT MAX(location_id) FROM location_history WHERE mobile_device_id = ?";
                // Newest location from the history. MAX over no rows is NULL, which getInt reads
                // as 0.
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                ps.setInt(1, device.getID());
                rs = DataSource.executeQuery(ps);
                if (rs.next()) {
                    device.setLocationID(rs.getInt(1));
                }
                DataSource.closeResultSet(ps, rs);
            }
            
            // Stay -1 when no locations row matches. They are then passed on to
            // populateBuildingAndDepartment.
            int buildingId = -1, departmentId = -1;
            
            // The location ID may be the one from the fallback above.
            SQL_STRING = "SELECT * FROM locations WHERE location_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, device.getLocationID());
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                device.setLocationInformation(new LocationInformation(rs));
                buildingId = getBuildingIdFromResultSet(rs);
                departmentId = getDepartmentIdFromResultSet(rs);
            }
            DataSource.closeResultSet(ps, rs);
            
            populateBuildingAndDepartment(device, buildingId, departmentId);
            
            // Attachment assignments are found by device ID and a fixed object-type code. Each one
            // is resolved to its FileAttachment and added to the device's list.
            AttachmentAssignment[] attachmentAssignments = SpringBridge.beans().getAttachmentAssignmentHelper().lookupAttachmentAssignmentsByObjectIdAndObjectType(device.getID(), "21");
            for(AttachmentAssignment attachmentAssignment : attachmentAssignments) {
                FileAttachment fileAttachment = SpringBridge.beans().getFileAttachmentHelper().getFileAttachmentFromAssignment(attachmentAssignment);
                device.getAttachments().add(fileAttachment);
            }
            
            // The bypass code is stored encrypted and decrypted here. It is left unchanged when no
            // activation-lock row exists.
            SQL_STRING = "SELECT bypass_code_encrypted FROM mobile_device_activation_lock WHERE mobile_device_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, device.getID());
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                device.setActivationLockBypassCode(PasswordService.decrypt(rs.getString("bypass_code_encrypted")));
            }
            DataSource.closeResultSet(ps, rs);
            
            IBeaconHelper.applyIBeaconDeviceProximities(device);
            // Shared users are loaded only for multi-user devices, for the device's current
            // report.
            if (device.isMultiUser()) {
            	device.setSharedMobileDeviceUsers(SharedDeviceUserListHelperImpl.getInstance().getDeviceSharedUserList(device.getID(), device.getReportID()));
            }
        } catch(Exception t){
            jamfLog.error( "Error filling up detailed mobile device", t);
            success = false;
        } finally{
            DataSource.closeResultSet(ps, rs);
        }
        
        // Outside the try, so these run even after a failed fill. A device with no linked user
        // gets an empty User, never null.
        device.setEnrollmentObject(EnrollmentAssociationHelper.readAssociation(device));
        
        User u = UserHelper.getUserForObject(device);
        device.setUser( u == null ? new User() : u);
        
        return success;
    }

    
    // Copies managed_device_name into display_name in both tables with SQL alone. The in-memory
    // object's name is not changed here, so the cache update below stores the object as it was
    // passed in.
    public void setDeviceNameToManagedName(T mobileDevice) {
        PreparedStatement ps = null;
        try {
            mobileDevice.getDeviceName().getDeviceNameType();
            // The denormalized copy is written first and mobile_devices second. Both statements
            // key on the device ID.
            String UPDATE_ROW = "UPDATE mobile_devices_denormalized SET display_name=managed_device_name WHERE mobile_device_id=?";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
            int i = 1;
            ps.setInt(i++, mobileDevice.getID());
            DataSource.execute(ps);
            
            DataSource.closeStatement(ps);
            UPDATE_ROW = "UPDATE mobile_devices SET display_name=managed_device_name WHERE mobile_device_id=?";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
            i = 1;
            ps.setInt(i++, mobileDevice.getID());
            DataSource.execute(ps);

            objectManager.updateItem(mobileDevice);

            // Group membership or the BYO profile is recalculated, since smart groups may match on
            // the name.
            recalculate(mobileDevice);
        } catch (Exception e) {
            jamfLog.error("Error updating denormalized record", e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

	// Writes the device-name type and value to both tables in the same order as
	// setDeviceNameToManagedName, then refreshes the cache and recalculates.
	public void updateManagedName(T mobileDevice) {
	    PreparedStatement ps = null;
	    try {
	        DeviceNameType deviceNameType = mobileDevice.getDeviceName().getDeviceNameType();
	        // The type is stored as its numeric value and the name text comes from the DeviceName
	        // object.
	        String UPDATE_ROW = "UPDATE mobile_devices_denormalized SET device_name_type=?, managed_device_name=? WHERE mobile_device_id=?";
	        ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
	        int i = 1;
	        ps.setInt(i++, deviceNameType.getValue());
	        ps.setString(i++, mobileDevice.getDeviceName().getDeviceNameValue());
	        ps.setInt(i++, mobileDevice.getID());
	        DataSource.execute(ps);
	
	        DataSource.closeStatement(ps);
	        UPDATE_ROW = "UPDATE mobile_devices SET device_name_type=?, managed_device_name=? WHERE mobile_device_id=?";
	        ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
	        i = 1;
	        ps.setInt(i++, deviceNameType.getValue());
	        ps.setString(i++, mobileDevice.getDeviceName().getDeviceNameValue());
	        ps.setInt(i++, mobileDevice.getID());
	        DataSource.execute(ps);
	
	        objectManager.updateItem(mobileDevice);
	
	        recalculate(mobileDevice);
	    } catch (Exception e) {
	        jamfLog.error("Error updating denormalized record", e);
	    } finally {
	        DataSource.closeStatement(ps);
	    }
	}

    

	// Saves the general fields (asset tag, TV password, name type and value, BLE and
	// location-services flags) to both tables with identical statements, then refreshes the cache
	// and recalculates.
	public void updateGeneral(T mobileDevice) {
        PreparedStatement ps = null;
        try {
        	DeviceNameType deviceNameType = mobileDevice.getDeviceName().getDeviceNameType();

            // The TV password is encrypted here too, the same as in update.
            String UPDATE_ROW = "UPDATE mobile_devices_denormalized SET asset_tag=?, " +
                                    "tv_password=?, device_name_type=?, managed_device_name=?, " +
                                    "ble_capable=?, location_services_enabled=? WHERE mobile_device_id=?";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
            int i = 1;
            ps.setString(i++, mobileDevice.getAssetTag());
            ps.setString(i++, PasswordService.encrypt(mobileDevice.getTvPassword() ));
            ps.setInt(i++, deviceNameType.getValue());
            ps.setString(i++, mobileDevice.getDeviceName().getDeviceNameValue());
            ps.setInt(i++, mobileDevice.isBleCapable() ? 1 : 0);
            ps.setInt(i++, mobileDevice.isLocationServicesEnabled() ? 1 : 0);
            ps.setInt(i++, mobileDevice.getID());
            DataSource.execute(ps);

            DataSource.closeStatement(ps);
            // The same six columns in the same bind order as the denormalized statement above.
            UPDATE_ROW = "UPDATE mobile_devices SET asset_tag=?, " +
                                    "tv_password=?, device_name_type=?, managed_device_name=?, " +
                                    "ble_capable=?, location_services_enabled=? WHERE mobile_device_id=?";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
            i = 1;
            ps.setString(i++, mobileDevice.getAssetTag());
            ps.setString(i++, PasswordService.encrypt(mobileDevice.getTvPassword() ));
            ps.setInt(i++, deviceNameType.getValue());
            ps.setString(i++, mobileDevice.getDeviceName().getDeviceNameValue());
            ps.setInt(i++, mobileDevice.isBleCapable() ? 1 : 0);
            ps.setInt(i++, mobileDevice.isLocationServicesEnabled() ? 1 : 0);
            ps.setInt(i++, mobileDevice.getID());
            DataSource.execute(ps);

            objectManager.updateItem(mobileDevice);

            recalculate(mobileDevice);
            
        } catch(Exception e) {
            jamfLog.error("Error updating denormalized record", e);
        } finally {
            DataSource.closeStatement(ps);
        }
	}

    // The helper writes the purchasing record first. The denormalized purchasing columns then get
    // the same values, so searches and the detail view agree.
    public void updatePurchasingInformation(T mobileDevice) {
		PurchasingInformationHelper.enterPurchasingInformation(mobileDevice.getPurchasingInformation(), mobileDevice);

	    PreparedStatement ps = null;
	    try {
	
	        String UPDATE_ROW = "UPDATE mobile_devices_denormalized SET applecare_id=?, po_number=?," +
	                                " vendor=?, leased=?, purchased=?, lease_date_epoch=?, po_date_epoch=?," +
	                                " warranty_date_epoch=?, purchase_price=?, life_expectancy=?," +
	                                " purchasing_account=?, purchasing_contact=? WHERE mobile_device_id=?";
	        ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
	        int i = 1;
	        ps.setString(i++, mobileDevice.getPurchasingInformation().getAppleCareID());
	        ps.setString(i++, mobileDevice.getPurchasingInformation().getPoNumber());
	        ps.setString(i++, mobileDevice.getPurchasingInformation().getVendor());
	        ps.setInt(i++, mobileDevice.getPurchasingInformation().isLeased() ? 1 : 0);
	        ps.setInt(i++, mobileDevice.getPurchasingInformation().isPurchased() ? 1 : 0);
	        // Dates are stored as epoch milliseconds taken from each Calendar.
	        ps.setLong(i++, mobileDevice.getPurchasingInformation().getLeaseDate().getTime().getTime());
	        ps.setLong(i++, mobileDevice.getPurchasingInformation().getPoDate().getTime().getTime());
	        ps.setLong(i++, mobileDevice.getPurchasingInformation().getWarrantyDate().getTime().getTime());
	        ps.setString(i++, mobileDevice.getPurchasingInformation().getPurchasePrice());
	        ps.setInt(i++, mobileDevice.getPurchasingInformation().getLifeExpectancy());
	        ps.setString(i++, mobileDevice.getPurchasingInformation().getPurchasingAccount());
	        ps.setString(i++, mobileDevice.getPurchasingInformation().getPurchasingContact());
	        // The thirteenth and last placeholder, the WHERE key, bound without incrementing.
	        ps.setInt(i, mobileDevice.getID());
	        DataSource.execute(ps);

	        objectManager.updateItem(mobileDevice);

	        recalculate(mobileDevice);
	
	    } catch(Exception e) {
	        jamfLog.error("updatePurchasingInformation", e);
	    } finally {
	        DataSource.closeStatement(ps);
	    }
	}

    // Replaces the installed-profile rows of the current report with the device's in-memory list.
    // It then reacts to the education profile on iOS devices and, for personal devices, checks
    // whether the BYO profile is complete.
    public void updateInstalledProfiles(T device)
    {
        // get current profiles
        List<String> profileUuids = new ArrayList<String>();

        // Set while scanning the profiles below and used after the inserts to decide on education
        // cleanup.
        boolean hasEduProfile = false;

        PreparedStatement ps = null;
        // Runs before the try, so the old rows are cleared even if the insert statement cannot be
        // prepared.
        ReportHelper.deleteReports("mobile_device_installed_profiles", device.getReportID());

        try
        {
            // Seven placeholders per profile row, bound in the order of the column list.
            String UPDATE_ROW = "INSERT INTO mobile_device_installed_profiles (report_id, display_name, payload_uuid, payload_identifier, payload_version, last_install_epoch, removal_disallowed) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);

            for (MobileDeviceInstalledProfile profile : device.getInstalledConfigurationProfiles())
            {
                // Compares the identifier to the fixed education profile identifier. The
                // comparison is exact and case-sensitive.
                if(profile.getIdentifier().equals("com.pelreren.education.Profile"))
                    hasEduProfile = true;
                // add profiles to sql
                int i =1;
                ps.setInt(i++, device.getReportID());
                ps.setString(i++, profile.getDisplayName());
                ps.setString(i++, profile.getUuid());
                ps.setString(i++, profile.getIdentifier());
                ps.setString(i++, profile.getVersion());
                ps.setLong(i++, profile.getLastInstallEpoch());
                ps.setInt(i, profile.isPayloadRemovalDisallowed() ? 1 : 0);

                // All profiles are sent in one batch. An empty list sends an empty batch.
                ps.addBatch();

                profileUuids.add(profile.getUuid());
            }

            DataSource.executeBatch(ps);

            // Goes through getObjectManager(), unlike the other writes, which use the static field
            // directly.
            getObjectManager().updateItem(device);
        }
        catch (Exception e)
        {
            jamfLog.error("updateConfigurationProfiles", e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        // Both branches apply only to iOS devices. Without the education profile, the stored
        // education hash is deleted.
        if(device.getManageableType() == DeviceType.IOS && !hasEduProfile)
        {
            EducationLookupServiceImpl.getInstance().deleteHashForDevice(device.getId());
        }
        else if(device.getManageableType() == DeviceType.IOS && hasEduProfile && !EduFeatureSettingsHelper.getInstance().getSettings().isEnableEducationProfile())
        {
            // When the education profile is installed but the feature is off, a profile removal
            // command with a fixed ID and identifier is queued for this device alone.
            final RemoveProfileCommand removeProfileCommand = new RemoveProfileCommand(MDMCapableType.iPhone);
            removeProfileCommand.setProfileID(-8);
            removeProfileCommand.setProfileUDID("com.pelreren.education");
            MDMHelper.addToQueue(removeProfileCommand, Collections.<AppleMDMCapable>singletonList(device), 0);
        }

        if (device.isPersonal())
        {
            // populate expected configuration uuids
            final BYOProfile profile = SpringBridge.beans().getBYOProfileHelper().getBYOProfileBySiteID(device.getSite().getID());
            // Nothing is checked when the site has no BYO profile, so the flag keeps its old
            // value.
            if (profile != null)
            {
                // The Android variant of the configurations is requested when the device is an
                // Android.
                final Collection<String> requiredUuids = CollectionUtils.getCollectionFromCollection(profile.getConfigurations(device instanceof Android), Configuration.UUID_SELECTOR);
                // True only when the installed UUIDs cover the required set and the counts match.
                // Required {A,B} with installed [A,B] gives true; [A,B,C] gives false because 3 ≠
                // 2. The match is case-sensitive here, unlike recalculateBYOProfile.
                device.setByoProfileCurrent(profileUuids.containsAll(requiredUuids) && profileUuids.size() == requiredUuids.size());
            }

        }


    }

    // Opens a new report and clears the supervised flag, as the two-argument overload does when
    // clearSupervision is true.
    public static void createReport(MobileDevice mobileDevice)
    {
        createReport(mobileDevice, true);
    }

    // Opens a report row for the device and makes it the current report. When the ID changes, it
    // optionally clears supervision and saves the device with the extension-attribute criterion. A
    // failed insert leaves the ID unchanged, so nothing else happens.
    public static void createReport(MobileDevice mobileDevice, boolean clearSupervision)
    {
        // total_seconds starts at 1, so the new report already passes the total_seconds > 0
        // filters used by fillMobileDeviceDetails and getPreviousReportID.
        String sql = "INSERT INTO reports (mobile_device_id, total_seconds, date_entered_epoch) VALUES (?, 1, ?)";

        // Kept so the new ID can be compared with it after the insert.
        int previousReport = mobileDevice.getReportID();

        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForAutoID(sql);
            ps.setInt(1, mobileDevice.getID());
            ps.setLong(2, DateUtils.now());

            // Not reached when the insert throws, so the report ID stays the previous one.
            mobileDevice.setReportID(DataSource.executeInsertAndReturnAutoID(ps));
        }
        catch (Exception t)
        {
            jamfLog.error("Error creating report", t);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        int newReport = mobileDevice.getReportID();

        // A changed ID is the sign that the insert worked.
        if (previousReport != newReport)
        {
            if (clearSupervision)
            {
                mobileDevice.setSupervised(false);
            }
            // The device saves itself through its update method with the EXTENSION_ATTRIBUTES
            // criterion and a null first argument.
            mobileDevice.update(null, CRUDHelper.UpdateCriteria.EXTENSION_ATTRIBUTES);
        }
    }

    // Closes the current report by storing its duration and moving its timestamp to now. When
    // inventory submissions should refresh LDAP data, it also re-reads the location and, if
    // needed, the extension attributes.
    public static <T extends MobileDevice, U extends MobileDeviceHelper<T>> void closeReport(T device)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Stays -1 when the report is not found or the query fails, and then the update is
        // skipped.
        long dateEntered = -1;
        int reportID = device.getReportID();

        try
        {
            String SQL_STRING = "SELECT date_entered_epoch FROM reports WHERE report_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, reportID);
            rs = DataSource.executeQuery(ps);

            // Report IDs are unique, so the loop reads at most one row.
            while (rs.next())
            {
                dateEntered = rs.getLong("date_entered_epoch");
            }
        }
        catch (Exception t)
        {
            jamfLog.error("Error closing report for mobile device", t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        if (dateEntered != -1)
        {
            long now = DateUtils.now();
            // Elapsed milliseconds truncated to whole seconds: entered at 1,000,000 and now at
            // 1,090,500 gives 90 seconds.
            long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(now - dateEntered);
            try
            {
                // date_entered_epoch is reset to now, so the stored date marks when the report was
                // closed.
                String SQL_STRING = "UPDATE reports SET total_seconds = ?, date_entered_epoch = ? WHERE report_id = ?";
                ps = DataSource.prepareStatementForExecute(SQL_STRING);
                // Seconds are narrowed to int for the column.
                ps.setInt(1, (int) totalSeconds);
                ps.setLong(2, now);
                ps.setInt(3, reportID);
                DataSource.execute(ps);
            }
            catch (Exception t)
            {
                jamfLog.error("Error updating report for mobile device", t);
            }
            finally
            {
                DataSource.closeStatement(ps);
            }
        }

        if (MobileDeviceInventoryCollectionHelper.getInventoryCollection().isUpdateLDAPInfoOnMobileDeviceInventorySubmissions())
        {
            // The device's own helper stores the LDAP-derived location. updateLocation returns
            // early when nothing changed.
            getInstance(device).updateLocation(device, lookupLocationInformation(device));
            // Extension attributes are rewritten only when some of them are sourced from LDAP.
            if (MobileDeviceExtensionAttributeHelper.isHaveLDAPMobileDeviceExtensionAttributes())
            {
                updateExtensionAttributes(device);
            }
        }
    }

    /**
     * Looks up the LocationInformation for a MobileDevice object.
     * When LDAP info is updated on inventory submissions, the user is looked up in LDAP,
     * the matching JSS user is updated and the LDAP location is returned instead.
     * @return The mobile device location information
     */
    public static LocationInformation lookupLocationInformation(MobileDevice device)
    {
        // Stored location of the device, found through last_location_id. It may be null.
        LocationInformation locationInformation = MobileDeviceHelper.getMobileDeviceLocationInformation(device.getID());

        if(MobileDeviceInventoryCollectionHelper.getInventoryCollection().isUpdateLDAPInfoOnMobileDeviceInventorySubmissions())
        {
            LDAPObject userObject = null;

            // LDAP is queried only with a non-empty stored username. The device's extension
            // attributes are passed along with it.
            if(locationInformation != null && locationInformation.getUsername() != null && !locationInformation.getUsername().isEmpty())
            {
                userObject = LDAPLookupHelper.lookupUserByUsername(locationInformation.getUsername(), device.getExtensionAttributes());
                jamfLog.debug("Lookup for user: " + locationInformation.getUsername() + " (needed location lookup)");
            }

            if (userObject != null)
            {
                LocationInformation li = userObject.toLocationInformation();

                // The matching user record is saved only when applying the LDAP data changed it.
                User u = UserHelper.getUserByUsername(locationInformation.getUsername());
                if (u != null)
                {
                    boolean changed = u.updateUserFromLocationInfo(li);
                    if (changed)
                    {
                        u.update(null);
                    }
                }
                // The caller gets the LDAP-derived location, not the stored one.
                return li;
            }
        }

        // Reached when the setting is off, there is no username, or LDAP found nothing.
        return locationInformation;
    }

    // Recalculates across all sites.
    public void recalculate(T mobileDevice)
    {
        recalculate(mobileDevice, false);
    }

    // Personal devices only get their BYO profile checked. Institutional devices get group
    // membership recalculated, either for the device's site alone or fully.
    public void recalculate(T mobileDevice, boolean onlyDeviceSite)
    {
        if (mobileDevice.isPersonal())
        {
            recalculateBYOProfile(mobileDevice);
        }
        else if (onlyDeviceSite)
        {
            recalculateGroupMembershipForDeviceSite(mobileDevice);
        }
        else
        {
            recalculateGroupMembership(mobileDevice);
        }
    }

    // Looks up the BYO profile of the device's site and compares against it.
    public void recalculateBYOProfile(T device)
    {
        recalculateBYOProfile(device, SpringBridge.beans().getBYOProfileHelper().getBYOProfileBySiteID(device.getSite().getID()));
    }

    // Works out which BYO configurations and apps the device must gain or lose. If any list is
    // non-empty, it marks the profile stale, queues an install command with sub-commands holding
    // the differences, and pushes a check-in.
    public void recalculateBYOProfile(T device, BYOProfile profile)
    {
        // wrong type check
        if (!device.isPersonal() || !device.isMDMCapable())
        {
            return;
        }

        // The comparison still runs when the site has no profile. getConfigurations and
        // getApplications then come from this disabled object instead of a stored profile.
        if (profile == null)
        {
            // create a empty byo profile for comparison
            profile = new BYOProfile(true);
            profile.setEnabled(false);
        }

        // Chooses the Android configuration set and, below, skips app handling for Android
        // devices.
        boolean isAndroid = Android.class.isAssignableFrom(device.getClass());
        // Raw UUIDs from the in-memory installed-profile list, made upper-case next.
        Set<String> installedProfileUuids = getInstalledProfileUuids(device);
        // Pulls the configuration UUIDs out of the profile.
        Collection<String> profileConfigUuids = CollectionUtils.getCollectionFromCollection(profile.getConfigurations(isAndroid), Configuration.UUID_SELECTOR);

        // Copied into a new set so the removals below do not touch the helper's data.
        Collection<String> otherProfileConfigUuids = new HashSet<String>(SpringBridge.beans().getBYOProfileHelper().getAllByoProfileConfigUuids());
        // All three sets are upper-cased, so UUIDs that differ only in case compare equal.
        capitalize(installedProfileUuids);
        capitalize(profileConfigUuids);
        capitalize(otherProfileConfigUuids);
        // Leaves the UUIDs that belong only to other BYO profiles.
        otherProfileConfigUuids.removeAll(profileConfigUuids);

        // Example: profile {A,B}, all BYO UUIDs {A,B,C,D}, installed {B,C,X} give toAdd {A} and
        // toRemove {C}. X is ignored because no BYO profile owns it.
        Set<String> toAdd = new HashSet<String>(profileConfigUuids);
        // the uuids of profiles which have to be installed
        toAdd.removeAll(installedProfileUuids);

        // Only configurations of other BYO profiles that are actually installed are removed.
        Set<String> toRemove = new HashSet<String>(otherProfileConfigUuids);
        toRemove.retainAll(installedProfileUuids);

        BYOProfileHelper byoProfileHelper = SpringBridge.beans().getBYOProfileHelper();
        // The UUID sets are turned into configuration IDs for the sub-commands.
        Set<Integer> idsToAdd = byoProfileHelper.getByoConfigurationIds(toAdd);
        Set<Integer> idsToRemove = byoProfileHelper.getByoConfigurationIds(toRemove);

        // Stay empty for Android, so only configurations can trigger a command there.
        Collection<Integer> appIdsToAdd = new LinkedList<Integer>();
        Collection<Integer> appIdsToRemove = new LinkedList<Integer>();
        // apps need to be managed
        if (!isAndroid)
        {
            // Starts as the whole app catalog and is narrowed to the apps whose bundle ID is on
            // the device.
            List<MobileDeviceApp> installedApps = MobileDeviceAppHelper.getMobileDeviceApps();

            // calculate apps which are installed on the device
            final Collection<String> installedBundleIds = CollectionUtils.getCollectionFromCollection(device.getApplications(), InstalledApplication.BUNDLE_SELECTOR);
            // Drops each catalog app whose bundle ID is not installed.
            CollectionUtils.remove(installedApps, new Selector<MobileDeviceApp>()
            {
                @Override
                public boolean matches(MobileDeviceApp o)
                {
                    return !installedBundleIds.contains(o.getBundleID());
                }
            });

            // retain apps which have to be installed
            Set<MobileDeviceApp> appsToAdd = new HashSet<MobileDeviceApp>(profile.getAppsForDeployment(BYOProfile.ApplicationType.getTypeForDevice(device)));
            // Apps the profile deploys that are not installed yet.
            appsToAdd.removeAll(installedApps);

            // Apps whose deployment is pending or already managed are dropped, so no second
            // install is queued.
            CollectionUtils.remove(appsToAdd, new Selector<MobileDeviceApp>()
            {
                @Override
                public boolean matches(MobileDeviceApp o)
                {
                    if (AppDeployment.isAppDeploymentPendingOrManaged(device, o.getID()))
                    {
                        return true;
                    }

                    return false;
                }
            });

            // ... retain only app's extra installed
            Set<MobileDeviceApp> appsToRemove = new HashSet<MobileDeviceApp>(installedApps);
            // Catalog apps on the device that the profile does not list become removal candidates.
            appsToRemove.removeAll(profile.getApplications(BYOProfile.ApplicationType.getTypeForDevice(device)));

            // The app objects are turned into IDs for the sub-commands.
            appIdsToAdd = CollectionUtils.getCollectionFromCollection(appsToAdd, MobileDeviceApp.ID_SELECTOR);
            appIdsToRemove = CollectionUtils.getCollectionFromCollection(appsToRemove, MobileDeviceApp.ID_SELECTOR);
        }

        // check if the profile has to be send to the device
        if (!idsToAdd.isEmpty() || !idsToRemove.isEmpty() || !appIdsToAdd.isEmpty() || !appIdsToRemove.isEmpty())
        {
            // need to send out profile
            device.setByoProfileCurrent(false);

            // The command carries the profile ID. The per-item differences go into sub-commands
            // tied to the command's ID.
            MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(device.getMDMCapableType());
            mdmc.setCommand(MDMCommand.InstallBYOProfile);
            mdmc.setProfileID(profile.getID());

            List<AppleMDMCapable> devices = new LinkedList<AppleMDMCapable>();
            devices.add(device);
            // The returned map is keyed by device and holds the command UUID. An empty map means
            // nothing was queued, so no sub-commands are created.
            Map<AppleMDMCapable, String> insertMap = MDMHelper.addToQueue(mdmc, devices, 0);
            if (!insertMap.isEmpty())
            {
                // UUID is turned into a database command ID, because the sub-commands refer to the
                // ID.
                String commandUuid = insertMap.get(device);
                int commandId = MDMHelper.lookupCommandIdForUuid(commandUuid);
                BYOProfileSubcommandCommandHelper.createSubcommands(commandId, device.getId(), idsToAdd, idsToRemove, appIdsToAdd, appIdsToRemove);
            }

            // The check-in push is sent even when no command was queued.
            PushNotificationUtility.sendCheckInNotification(device);
        }
    }

    // Replaces each string of the collection by its upper-cased copy, so UUIDs compare without
    // regard to case.
    private static void capitalize(Collection<String> strings)
    {
        // Works through a copy, then clears and refills the passed collection, so it must allow
        // clear and addAll.
        List<String> upper = new ArrayList<String>();
        for (String string : strings)
        {
            upper.add(string.toUpperCase());
        }
        strings.clear();
        strings.addAll(upper);
    }

    // Exact UUIDs as stored, without case folding. Duplicates collapse because the result is a
    // set.
    public static Set<String> getInstalledProfileUuids(MobileDevice mobileDevice)
    {
        Set<String> installedProfileUuid = new HashSet<String>();

        for (MobileDeviceInstalledProfile cp : mobileDevice.getInstalledConfigurationProfiles())
        {
            installedProfileUuid.add(cp.getUuid());
        }
        return installedProfileUuid;
    }

    // Links the user to the device, builds the location from the user's fields and stores it
    // through the device's helper. It then adds the device's site to the user and notifies the
    // education monitor.
    public void updateUser(T device, User user, LocationInformation location)
    {
        // A null user removes the link.
        UserHelper.updateUserForObject(device, user);


        // With no location given, an empty one is filled from the user. If the user is also null,
        // that empty location is stored.
        if (location == null)
        {
            location = new LocationInformation();
        }
        // Only these six user fields are copied. Building, department and room keep the values of
        // the passed location.
        if (user != null)
        {
            location.setUsername(user.getUsername());
            location.setRealname(user.getRealname());
            location.setEmail(user.getEmail());
            location.setPhone(user.getPhone());
            location.setPosition(user.getPosition());
            location.setLDAPServerID(user.getLdapServerId());
        }
        // Routed through the helper for the device's runtime type.
        MobileDeviceHelper.getInstance(device).updateLocation(device, location);

        // add the device's site to the user
        if (user != null && device.getSite() != null && device.getSite().getID() != -1)
        {
            // Skipped when the device has no site or its site ID is -1.
            SiteHelper.addSiteToObject(user, device.getSite().getID());
        }

        educationProfileMonitor.updateDevice(device.getId());
    }

    // Stores a new location record and copies its fields into the denormalized row so filters and
    // searches see them, then refreshes the cache and recalculates. An equal location returns
    // early, with no write and no recalculation.
    public void updateLocation(T device, LocationInformation location)
    {

        // Only compared when the device has location info. A device without any always gets the
        // new one written.
        if (device.getLocationInformation() != null && device.getLocationInformation().equals(location))
        {
            jamfLog.debug("Locations are identical.");
            return;
        }

        // store this new location in db
        LocationInformationHelper.enterLocation(location, device);

        // update locations for easy filters, sorts, and search
        PreparedStatement ps = null;
        try
        {
            // Eleven columns plus the key. Building and department store both ID and name, so
            // searches by name need no join.
            String UPDATE_ROW = "UPDATE mobile_devices_denormalized SET " +
                    "last_location_id=?, " +
                    "username=?, " +
                    "realname=?, " +
                    "email=?, " +
                    "department_id=?, " +
                    "building_id=?, " +
                    "department_name=?, " +
                    "building_name=?, " +
                    "room=?, " +
                    "phone=?, " +
                    "position=? " +
                    "WHERE mobile_device_id=?";

            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);

            int i = 1;
            // The location's ID is taken after enterLocation has run above.
            ps.setInt(i++, location.getID());
            ps.setString(i++, location.getUsername());
            ps.setString(i++, location.getRealname());
            ps.setString(i++, location.getEmail());
            ps.setInt(i++, location.getDepartment().getID());
            ps.setInt(i++, location.getBuilding().getID());
            ps.setString(i++, location.getDepartment().getName());
            ps.setString(i++, location.getBuilding().getName());
            ps.setString(i++, location.getRoom());
            ps.setString(i++, location.getPhone());
            ps.setString(i++, location.getPosition());
            ps.setInt(i, device.getID());
            DataSource.execute(ps);

            // The cache entry is refreshed only when the update did not throw.
            MobileDeviceHelper.objectManager.updateItem(device);
        }
        catch (Exception e)
        {
            jamfLog.error("Error updating denormalized record", e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        // Runs even after a failed update, so group membership follows the in-memory location.
        recalculate(device);
    }

    // Overview objects come from denormalized rows only. Each row's model picks the device class,
    // and buildings and departments are attached after the batch select.
    public List<MobileDevice> lookupMobileDeviceOverviews(Collection<Integer> ids)
    {
        final Map<Integer, Integer> mobileDeviceBuildingIds = new HashMap<Integer, Integer>();
        final Map<Integer, Integer> mobileDeviceDepartmentIds = new HashMap<Integer, Integer>();

        // The IDs are split into batches through the %batch% placeholder.
        List<MobileDevice> mobileDevices = DataSource.batchSelect("SELECT * FROM mobile_devices_denormalized WHERE mobile_device_id IN %batch%", ids, new DataSource.BatchSelector<MobileDevice>()
        {
            public MobileDevice process(ResultSet rs) throws SQLException
            {

                // The ID is read from the row again for each map.
                mobileDeviceBuildingIds.put(getMobileDeviceIdFromResultSet(rs), getBuildingIdFromResultSet(rs));
                mobileDeviceDepartmentIds.put(getMobileDeviceIdFromResultSet(rs), getDepartmentIdFromResultSet(rs));

                return createMobileDeviceFromDenormalizedRecord(rs);
            }
        });

        // Resolved after the select, the same as in the other lookups.
        populateBuildingAndDepartment(mobileDevices, mobileDeviceBuildingIds, mobileDeviceDepartmentIds);

        return mobileDevices;
    }

    // Returned as Integer because the side maps are keyed by boxed IDs.
    private static Integer getMobileDeviceIdFromResultSet(ResultSet rs) throws SQLException
    {
        return rs.getInt("mobile_device_id");
    }


    // Single-row version of lookupMobileDeviceOverviews. Null when no row exists; building and
    // department then stay -1.
    public MobileDevice lookupMobileDeviceOverview(int id)
    {
        MobileDevice mobileDevice = null;
        int buildingId = -1;
        int departmentId = -1;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String SELECT = "SELECT * FROM mobile_devices_denormalized WHERE mobile_device_id=?";

            ps = DataSource.prepareStatementForExecuteQuery(SELECT);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            // At most one row is read.
            if (rs.next())
            {
                mobileDevice = createMobileDeviceFromDenormalizedRecord(rs);
                buildingId = getBuildingIdFromResultSet(rs);
                departmentId = getDepartmentIdFromResultSet(rs);
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error looking up mobile device overview", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        // Null-safe, because the single-device overload checks the device first.
        populateBuildingAndDepartment(mobileDevice, buildingId, departmentId);

        return mobileDevice;
    }


    // Gathers device-channel and user-channel commands into the same three lists, then sorts each
    // list with the newest completion date first.
    public static void fillMDMCommands(MobileDevice mobileDevice)
    {
        // Device commands go in first. User commands are appended to the same lists.
        fillMDMDeviceCommands(mobileDevice);
        fillMDMUserCommands(mobileDevice);

        // Raw Comparator, so Collections.sort accepts it for every list type without a generic
        // check.
        Comparator comparator = new Comparator<MobileDeviceManagementCommand>()
        {
            @Override
            public int compare(MobileDeviceManagementCommand o1, MobileDeviceManagementCommand o2)
            {
                // o2 is compared to o1, which reverses the order: later dates come first.
                return o2.getDateCompleted().compareTo(o1.getDateCompleted());
            }
        };

        Collections.sort(mobileDevice.getCommandHistory(), comparator);
        Collections.sort(mobileDevice.getPendingCommands(), comparator);
        Collections.sort(mobileDevice.getFailedCommands(), comparator);

    }

    // Splits the device's commands into history (Acknowledged), pending (neither Acknowledged nor
    // Error, and not inactive) and failed (Error). Two command types are left out of all three
    // lists. The name maps are loaded once and reused for every row's display text.
    private static void fillMDMDeviceCommands(MobileDevice mobileDevice) {
        PreparedStatement ps = null;
        ResultSet rs = null;


        try {
            // Each map turns an object ID into a display name for the command text.
            Map<Integer, String> configProfileNames = IOSConfigurationProfileHelper.getProfilesNameAndID();
            Map<Integer, String> provisioningProfileNames = ProvisioningProfileHelper.getProfilesNameAndID();
            Map<Integer, String> appNames = MobileDeviceAppHelper.getAppsNameVersionAndID();
            Map<Integer, String> ebookNames = EBookHelper.getEBooksNameAndID();

            //first the completed commands
            String SQL_STRING = "SELECT * FROM mobile_device_management_commands WHERE device_id = ? AND command<>? AND command<>? AND apns_result_status=? ORDER BY date_completed_epoch DESC";

            // The two excluded command names are bound as parameters 2 and 3 in each of the three
            // queries.
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, mobileDevice.getID());
            ps.setString(2, MDMCommand.ManagedApplicationList.getCommandName());
            ps.setString(3, MDMCommand.ClearActivationLockBypassCode.getCommandName());
            ps.setString(4, "Acknowledged");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(rs);
                // The display text is filled from the name maps above.
                mdmc.setCommandDisplay(configProfileNames, provisioningProfileNames, appNames, ebookNames);
                mobileDevice.addCommandHistory(mdmc);
            }

            DataSource.closeResultSet(ps, rs);

            //the pending commands
            SQL_STRING = "SELECT * FROM mobile_device_management_commands WHERE device_id = ? AND command<>? AND command<>? AND apns_result_status<>? AND apns_result_status<>? AND inactive=0 ORDER BY date_sent_epoch DESC";

            // Pending also needs inactive=0, so deactivated commands show up nowhere.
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

            // Failed commands are sorted by date sent in SQL, but fillMDMCommands sorts them again
            // by completion date.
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

    // Reads commands sent through user push tokens tied to this device, splitting them the same
    // way as device commands. Each command then gets its user token object attached.
    private static void fillMDMUserCommands(MobileDevice mobileDevice) {
        Collection<MobileDeviceManagementCommand> commands = new ArrayList<MobileDeviceManagementCommand>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Joined through mobile_user_pushtoken on its device_id. History here also requires a
            // completion date above 0.
            String sqlCompletedCommands = "SELECT mdmc.* FROM mobile_device_management_commands mdmc  JOIN mobile_user_pushtoken mu ON mdmc.mobile_user_pushtoken_id = mu.mobile_user_pushtoken_id  WHERE mu.device_id = ? AND apns_result_status=? AND date_completed_epoch>0  ORDER BY date_completed_epoch DESC";
            ps = DataSource.prepareStatementForExecuteQuery(sqlCompletedCommands);
            ps.setInt(1, mobileDevice.getID());
            ps.setString(2, "Acknowledged");

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(rs);
                // No name maps are passed, so user commands get display text without profile or
                // app names.
                mdmc.setCommandDisplay(null, null, null, null);
                mobileDevice.addCommandHistory(mdmc);
                commands.add(mdmc);
            }

            DataSource.closeResultSet(ps, rs);

            // Unlike the device query, pending user commands are not filtered on inactive.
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

            // Only SQLException is caught in this method. Other runtime errors go up to the
            // caller.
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

        // Caches each token by command.getDeviceId(), so commands that share a key cause one
        // lookup. A null lookup result is not cached and is fetched again.
        Map<Integer, MobileUserPushToken> tokens = new HashMap<Integer, MobileUserPushToken>();
        for (MobileDeviceManagementCommand command : commands) {
            if (tokens.get(command.getDeviceId()) == null) {
                tokens.put(command.getDeviceId(), MobileUserTokenRepoImpl.getInstance().lookupTokenById(command.getDeviceId()));
            }
            command.getMobileUsers().add(tokens.get(command.getDeviceId()));
        }
    }

    // Tries a plain update first. An update that matches no row, or more than one, leads to
    // deleting any rows for the device, inserting a bare row and updating again. The second
    // update's result is ignored, so the method returns true unless the delete or insert throws.
    public boolean writeDenormalizedRecord(MobileDevice mobileDevice) {
        if (updateDenormalizedRecord(mobileDevice)) {
            return true;
        }
        // the update found no record: recreate the row, then update it again

        PreparedStatement ps = null;
        try {

            // Removes every copy, so duplicate rows collapse to one.
            String DELETE_ROWS = "DELETE FROM mobile_devices_denormalized WHERE mobile_device_id=?";
            ps = DataSource.prepareStatementForExecute(DELETE_ROWS);
            ps.setInt(1, mobileDevice.getID());
            DataSource.execute(ps);
            DataSource.closeStatement(ps);

            // Only the key is inserted. All other columns come from the update that follows.
            String INSERT_ROW = "INSERT INTO mobile_devices_denormalized (mobile_device_id) VALUES (?)";
            ps = DataSource.prepareStatementForExecute(INSERT_ROW);
            ps.setInt(1, mobileDevice.getID());
            DataSource.execute(ps);
            DataSource.closeStatement(ps);

            updateDenormalizedRecord(mobileDevice);
        } catch (Exception e) {
            jamfLog.error("Error writing denormalized record", e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    // Builds a shell from device information: the UDID and up to two MAC addresses. After sorting
    // with the computer MAC comparator, the first address becomes Wi-Fi and the second Bluetooth.
    public static MobileDeviceShell createMobileDeviceShell(DeviceInformation deviceInfo) {
        MobileDeviceShell shell = new MobileDeviceShell();
        shell.setUdid(deviceInfo.getUuid());
        List<MacAddress> addresses = deviceInfo.getMacAddresses().getMacAddress();
        // Sorts the list returned by the getter in place.
        Collections.sort(addresses, ComputerHelper.MacAddressComparator);

        // With no addresses both MAC fields stay unset. With one, only Wi-Fi is set.
        if (!deviceInfo.getMacAddresses().getMacAddress().isEmpty()) {
            shell.setWifiMacAddress(addresses.get(0).getValue());
        }

        if (deviceInfo.getMacAddresses().getMacAddress().size() > 1) {
            shell.setBluetoothMacAddress(addresses.get(1).getValue());
        }
        return shell;
    }

    // The model_identifier column picks the device class, then every denormalized column is copied
    // onto it.
    private static MobileDevice createMobileDeviceFromDenormalizedRecord(ResultSet rs) throws SQLException {
        return fillMobileDeviceFromDenormalizedRecord(rs, createDevice(getDeviceType(rs)));
    }

    // Fills a device from mobile_devices-style columns, such as those of the joined query.
    public static MobileDevice fillMobileDeviceFromMobileDeviceRecord(ResultSet rs, MobileDevice mobileDevice) throws SQLException {
        // The serial number is used as the name only when the device has no name yet.
        if (StringUtils.isBlank(mobileDevice.getName())) {
            mobileDevice.setName(rs.getString("serial_number"));
        }
        // Epoch milliseconds become Calendars through DateUtils.getGCFromEpoch, the same for every
        // date below.
        mobileDevice.setInitialEntryDate(DateUtils.getGCFromEpoch(rs.getLong("initial_entry_date_epoch")));
        mobileDevice.setReportID(rs.getInt("last_report_id"));
        mobileDevice.setUdid(rs.getString("udid"));
        mobileDevice.setSerialNumber(rs.getString("serial_number"));
        mobileDevice.setConfigurationProfileId(rs.getInt("configuration_profile_applied"));
        mobileDevice.setWifiMacAddress(rs.getString("wifi_mac_address"));
        mobileDevice.setBluetoothMacAddress(rs.getString("bluetooth_mac_address"));
        // Flags are stored as 1 or 0, and any value other than 1 reads as false.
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
        // A failed parse gives null, and then a legacy builder tries the same bytes with the
        // device's data.
        mobileDevice.setDeviceCertificate(CertificateUtils.byteToCert(certificateContents));
        if (mobileDevice.getDeviceCertificate() == null) {
            mobileDevice.setDeviceCertificate(CertificateUtils.createLegacyMobileDeviceCertificate(certificateContents, mobileDevice));
            if (mobileDevice.getDeviceCertificate() == null) {
                jamfLog.debug("Unable to load certificate for device " + mobileDevice.getUdid());
            }
        }
        mobileDevice.setAssetTag(rs.getString("asset_tag"));
        // A value that cannot be decrypted is kept as it is.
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

        // Sets the ID first. Callers key their building and department maps by the ID after this
        // call.
        mobileDevice.setID(rs.getInt("mobile_device_id"));
        // The name is overwritten here, unlike in fillMobileDeviceFromMobileDeviceRecord, which
        // only fills a blank one.
        mobileDevice.setName(rs.getString("display_name"));
        mobileDevice.setUdid(rs.getString("udid"));
        mobileDevice.setReportID(rs.getInt("last_report_id"));
        mobileDevice.setAssetTag(rs.getString("asset_tag"));
        // Same decryption fallback as the mobile_devices reader.
        mobileDevice.setTvPassword(decryptIfPossible(rs.getString("tv_password")));
        mobileDevice.setLocales(rs.getString("locales"));
        mobileDevice.setLanguages(rs.getString("languages"));
        mobileDevice.setDeviceID(rs.getString("device_id"));

        // Epoch milliseconds become Calendars. A NULL column reads as 0 through getLong.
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

        // Writes into the device's existing LocationInformation, so a freshly created device must
        // already have one. Building and department are attached later by the caller from their
        // IDs.
        mobileDevice.getLocationInformation().setID(rs.getInt("last_location_id"));
        mobileDevice.getLocationInformation().setUsername(rs.getString("username"));
        mobileDevice.getLocationInformation().setRealname(rs.getString("realname"));
        mobileDevice.getLocationInformation().setPhone(rs.getString("phone"));
        mobileDevice.getLocationInformation().setEmail(rs.getString("email"));
        mobileDevice.getLocationInformation().setRoom(rs.getString("room"));
        mobileDevice.getLocationInformation().setPosition(rs.getString("position"));

        // Purchasing data comes from the same row, so the query must include the denormalized
        // purchasing columns.
        mobileDevice.setPurchasingInformation(new PurchasingInformation(rs));

        mobileDevice.setSupervised(rs.getInt("is_supervised") == 1);
        mobileDevice.setPersonal(rs.getInt("is_personal") == 1);

        // The stored number is turned back into the enum.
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

        // DeviceName reads its own columns from the row.
        mobileDevice.setDeviceName(new DeviceName(rs));
        mobileDevice.setDiagnosticSubmissionEnabled(rs.getInt("diagnostic_submission_enabled") == 1);
        mobileDevice.setAppAnalyticsEnabled(rs.getInt("app_analytics_enabled") == 1);

        return mobileDevice;
    }

    // Copies the whole in-memory device into its denormalized row and refreshes the cache. It
    // returns true only when exactly one row matched; zero, several or an exception give false,
    // which writeDenormalizedRecord uses to rebuild the row.
    private boolean updateDenormalizedRecord(MobileDevice device) {
        jamfLog.debug("updateDenormalizedRecord");
        PreparedStatement ps = null;
        try {
            // Placeholders are bound strictly in column order through i++. A new column needs its
            // setter at the same position.
            String UPDATE_ROW = "UPDATE mobile_devices_denormalized SET display_name=?, udid=?, last_report_id=?, last_report_date_epoch=?, last_backup_time_epoch=?, last_enrolled_date_epoch=?, is_managed=?, wifi_mac_address=?, bluetooth_mac_address=?, serial_number=?, ip_address=?, disk_size_mb=?, disk_available_mb=?, disk_percent_full=?, phone_number=?, last_location_id=?, username=?, realname=?, email=?, department_id=?, building_id=?, department_name=?, building_name=?, room=?, phone=?, position=?, model=?, model_identifier=?,  model_version_number=?,os_version=?, os_build=?, modem_firmware=?, po_number=?, vendor=?, applecare_id=?, leased=?, purchased=?, lease_date_epoch=?, po_date_epoch=?, warranty_date_epoch=?, purchase_price=?, life_expectancy=?, purchasing_account=?, purchasing_contact=?, hardware_encryption_capabilities=?, passcode_present=?, passcode_is_compliant=?, passcode_is_compliant_with_profile=?, file_level_encryption=?, block_level_encryption=?, data_protection=?, iccid=?, imei=?, meid=?, cellular_technology=?, voice_roaming_enabled=?, network=?, carrier=?, carrier_settings_version=?, current_mobile_country_code=?, current_mobile_network_code=?, home_mobile_country_code=?, home_mobile_network_code=?, data_roaming_enabled=?, is_roaming=?, battery_level=?, is_byo_profile_current=?, asset_tag=?, is_supervised=?, is_personal=?, tv_password = ?, locales = ?, languages = ?, device_id = ?, device_locator_service_enabled = ?, do_not_disturb_in_effect = ?, activation_lock_enabled = ?, cloud_backup_enabled = ?, last_cloud_backup_date_epoch = ?, mdm_profile_removable = ?, itunes_store_account_is_active=?, itunes_store_account_hash=?, system_integrity_state = ?, device_name_type=?, managed_device_name=?, device_certificate_expiration=?, lost_mode=?, lost_mode_enabled_date_epoch=?, os_version_comparable=?, is_device_multiuser=?, diagnostic_submission_enabled = ?, app_analytics_enabled = ? WHERE mobile_device_id=?";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
            // Dates below are written as epoch milliseconds from Calendar.getTime().getTime().
            int i = 1;
            ps.setString(i++, device.getName());
            ps.setString(i++, device.getUdid());
            ps.setInt(i++, device.getReportID());
            // Each Calendar getter must return non-null here, because the chain calls getTime on
            // it.
            ps.setLong(i++, device.getLastReportDate().getTime().getTime());
            ps.setLong(i++, device.getLastBackupDate().getTime().getTime());
            ps.setLong(i++, device.getLastEnrolledDate().getTime().getTime());
            ps.setInt(i++, device.isManaged() ? 1 : 0);
            ps.setString(i++, device.getWifiMacAddress());
            ps.setString(i++, device.getBluetoothMacAddress());
            ps.setString(i++, device.getSerialNumber());
            ps.setString(i++, device.getIpAddress());
            ps.setInt(i++, device.getDiskSizeMB());
            ps.setInt(i++, device.getDiskAvailableMB());
            ps.setInt(i++, device.getDiskPercentFull());
            ps.setString(i++, device.getPhoneNumber());
            // The location ID is written together with the copied location fields, so the row
            // matches the locations table.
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
            // Android devices store their own block-level and data-protection flags. For other
            // devices both are derived from the capability code: 3 with a passcode gives file 1,
            // block 1 and data 1; 2 gives file 1, block 0 and data 0; 1 without a passcode gives
            // file 0, block 1 and data 0.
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
            // Stored encrypted, the same as in the mobile_devices update.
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
            // Enums are stored by their numeric value.
            ps.setInt(i++, device.getSystemIntegrity().getValue());
            ps.setInt(i++, device.getDeviceName().getDeviceNameType().getValue());
            ps.setString(i++, device.getManagedName());
            // Stored as a number taken from the device.
            ps.setLong(i++, device.getDeviceCertificateExpiration());
            ps.setInt(i++, device.isMDMLostModeEnabled() ? 1 : 0);
            ps.setLong(i++, device.getLostModeEnabledDate().getTime().getTime());
            // Numeric form of the OS version, so versions can be compared in SQL. 0 when the
            // version is blank.
            ps.setLong(i++, StringUtils.isNotBlank(device.getOperatingSystemVersion()) ? VersionFormatUtils.toNumber(device.getOperatingSystemVersion()) : 0L);
            ps.setInt(i++, device.isMultiUser() ? 1 : 0);
            ps.setInt(i++, device.isDiagnosticSubmissionEnabled() ? 1 : 0);
            ps.setInt(i++, device.isAppAnalyticsEnabled() ? 1 : 0);
            ps.setInt(i, device.getID());
            // DataSource.execute returns the count of updated rows.
            int matches = DataSource.execute(ps);
            jamfLog.debug("Matches: " + matches);
            // Anything other than 1 counts as failure, even when several rows were updated.
            if (matches != 1) {
                return false;
            }
            // The cache is refreshed only after a single-row match.
            objectManager.updateItem(device);
            return true;
        } catch (Exception e) {
            jamfLog.error("Error updating denormalized record", e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    // Shared SELECT that callers extend with a WHERE clause. It is a LEFT JOIN, so devices without
    // a denormalized row still appear, with their denormalized columns NULL; a WHERE on those
    // columns filters such devices out.
    protected static String getMobileDeviceJoinedQuery() {
        // last_report_id is also selected as report_id, so readers that look for either name find
        // it. A few denormalized columns keep their own names without an alias.
        String sqlQuery = "SELECT mobile_devices.mobile_device_id AS mobile_device_id, mobile_devices.udid AS udid, mobile_devices.asset_tag AS asset_tag, mobile_devices.serial_number AS serial_number, mobile_devices.configuration_profile_applied AS configuration_profile_applied, mobile_devices.wifi_mac_address AS wifi_mac_address, mobile_devices.bluetooth_mac_address AS bluetooth_mac_address, mobile_devices.is_managed AS is_managed, mobile_devices.is_supervised AS is_supervised, mobile_devices.is_personal AS is_personal, mobile_devices.user_removed_mdm_profile AS user_removed_mdm_profile, mobile_devices.push_magic AS push_magic, mobile_devices.apn_token AS apn_token, mobile_devices.unlock_token AS unlock_token, mobile_devices.device_certificate AS device_certificate, mobile_devices.completed_inventory_report_since_enrollment AS completed_inventory_report_since_enrollment, mobile_devices.mdm_access_rights AS mdm_access_rights, mobile_devices.mdm_check_in_url AS mdm_check_in_url, mobile_devices.display_name AS display_name, mobile_devices.initial_entry_date_epoch AS initial_entry_date_epoch, mobile_devices.use_cloud_distribution_point AS use_cloud_distribution_point, mobile_devices.default_distribution_server_id AS default_distribution_server_id, mobile_devices.ble_capable AS ble_capable, mobile_devices.location_services_enabled AS location_services_enabled, mobile_devices.is_device_multiuser AS is_device_multiuser, mobile_devices.maximum_resident_users AS maximum_resident_users, mobile_devices.lost_mode AS lost_mode, mobile_devices.lost_location_time AS lost_location_time, mobile_devices.lost_location_latitude AS lost_location_latitude, mobile_devices.lost_location_longitude AS lost_location_longitude, mobile_devices.lost_message AS lost_message, mobile_devices.lost_phone AS lost_phone, mobile_devices.lost_footnote AS lost_footnote, mobile_devices_denormalized.last_report_id AS last_report_id, mobile_devices_denormalized.last_report_id AS report_id, mobile_devices_denormalized.last_report_date_epoch AS last_report_date_epoch, mobile_devices_denormalized.last_backup_time_epoch AS last_backup_time_epoch, mobile_devices_denormalized.last_enrolled_date_epoch AS last_enrolled_date_epoch, mobile_devices_denormalized.ip_address AS ip_address, mobile_devices_denormalized.disk_size_mb AS disk_size_mb, mobile_devices_denormalized.disk_available_mb AS disk_available_mb, mobile_devices_denormalized.disk_percent_full AS disk_percent_full, mobile_devices_denormalized.last_location_id AS last_location_id, mobile_devices_denormalized.phone_number AS phone_number, mobile_devices_denormalized.model AS model, mobile_devices_denormalized.model_identifier AS model_identifier, mobile_devices_denormalized.model_version_number AS model_version_number, mobile_devices_denormalized.tv_password, mobile_devices_denormalized.locales, mobile_devices_denormalized.languages, mobile_devices_denormalized.device_id, mobile_devices_denormalized.os_version AS os_version, mobile_devices_denormalized.os_build AS os_build, mobile_devices_denormalized.modem_firmware AS modem_firmware, mobile_devices_denormalized.last_location_id AS last_location_id, mobile_devices_denormalized.username AS username, mobile_devices_denormalized.realname AS realname, mobile_devices_denormalized.email AS email, mobile_devices_denormalized.department_id AS department_id, mobile_devices_denormalized.building_id AS building_id, mobile_devices_denormalized.department_name AS department_name, mobile_devices_denormalized.building_name AS building_name, mobile_devices_denormalized.room AS room, mobile_devices_denormalized.phone AS phone, mobile_devices_denormalized.position AS position, mobile_devices_denormalized.po_number AS po_number, mobile_devices_denormalized.vendor AS vendor, mobile_devices_denormalized.applecare_id AS applecare_id, mobile_devices_denormalized.leased AS leased, mobile_devices_denormalized.purchased AS purchased, mobile_devices_denormalized.lease_date_epoch AS lease_date_epoch, mobile_devices_denormalized.po_date_epoch AS po_date_epoch, mobile_devices_denormalized.warranty_date_epoch AS warranty_date_epoch, mobile_devices_denormalized.purchase_price AS purchase_price, mobile_devices_denormalized.life_expectancy AS life_expectancy, mobile_devices_denormalized.purchasing_account AS purchasing_account, mobile_devices_denormalized.purchasing_contact AS purchasing_contact, mobile_devices_denormalized.hardware_encryption_capabilities AS hardware_encryption_capabilities, mobile_devices_denormalized.passcode_present AS passcode_present, mobile_devices_denormalized.block_level_encryption AS block_level_encryption, mobile_devices_denormalized.file_level_encryption AS file_level_encryption, mobile_devices_denormalized.data_protection AS data_protection, mobile_devices_denormalized.activation_lock_enabled AS activation_lock_enabled, mobile_devices_denormalized.passcode_is_compliant AS passcode_is_compliant, mobile_devices_denormalized.passcode_is_compliant_with_profile AS passcode_is_compliant_with_profile, mobile_devices_denormalized.iccid AS iccid, mobile_devices_denormalized.imei AS imei, mobile_devices_denormalized.meid AS meid, mobile_devices_denormalized.cellular_technology AS cellular_technology, mobile_devices_denormalized.voice_roaming_enabled AS voice_roaming_enabled, mobile_devices_denormalized.network AS network, mobile_devices_denormalized.carrier AS carrier, mobile_devices_denormalized.carrier_settings_version AS carrier_settings_version, mobile_devices_denormalized.current_mobile_country_code AS current_mobile_country_code, mobile_devices_denormalized.current_mobile_network_code AS current_mobile_network_code, mobile_devices_denormalized.home_mobile_country_code AS home_mobile_country_code, mobile_devices_denormalized.home_mobile_network_code AS home_mobile_network_code, mobile_devices_denormalized.data_roaming_enabled AS data_roaming_enabled, mobile_devices_denormalized.battery_level AS battery_level, mobile_devices_denormalized.is_byo_profile_current AS is_byo_profile_current, mobile_devices_denormalized.is_roaming AS is_roaming, mobile_devices_denormalized.device_locator_service_enabled AS device_locator_service_enabled, mobile_devices_denormalized.do_not_disturb_in_effect AS do_not_disturb_in_effect, mobile_devices_denormalized.cloud_backup_enabled AS cloud_backup_enabled, mobile_devices_denormalized.last_cloud_backup_date_epoch AS last_cloud_backup_date_epoch, mobile_devices_denormalized.system_integrity_state AS system_integrity_state, mobile_devices_denormalized.device_name_type AS device_name_type, mobile_devices_denormalized.managed_device_name AS managed_device_name, mobile_devices_denormalized.itunes_store_account_is_active AS itunes_store_account_is_active, mobile_devices_denormalized.itunes_store_account_hash AS itunes_store_account_hash, mobile_devices_denormalized.lost_mode_enabled_date_epoch AS lost_mode_enabled_date_epoch, mobile_devices_denormalized.os_version_comparable AS os_version_comparable, mobile_devices_denormalized.diagnostic_submission_enabled AS diagnostic_submission_enabled, mobile_devices_denormalized.app_analytics_enabled AS app_analytics_enabled FROM mobile_devices LEFT JOIN mobile_devices_denormalized ON mobile_devices.mobile_device_id = mobile_devices_denormalized.mobile_device_id";
        return sqlQuery;
    }

    // Counts managed institutional devices: is_managed=1 and is_personal=0. Returns 0 on error.
    public static int getManagedMobileDeviceCount() {
        int count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // COUNT is aliased as cnt and read by that name.
            ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(mobile_device_id) as cnt FROM mobile_devices_denormalized WHERE is_managed=1 AND is_personal=0");
            rs = DataSource.executeQuery(ps);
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

    // Counts managed personal devices. Returns 0 on error.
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
            jamfLog.error("Error looking up managed mobile device count", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return count;
    }

    // Counts unmanaged devices from the denormalized table. Returns 0 on error.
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

    // Counts rows with is_managed=0, the same condition as getUnmanagedMobileDeviceCount. Returns
    // 0 on error.
    public static int getInventoryOnlyMobileDeviceCount()
    {
        int count = 0;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // The same WHERE clause as the unmanaged count.
            ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(mobile_device_id) as cnt FROM mobile_devices_denormalized WHERE is_managed=0");
            rs = DataSource.executeQuery(ps);

            if (rs.next())
            {
                count = rs.getInt("cnt");
            }

        }
        catch (Exception e)
        {
            jamfLog.error("Error looking up inventory only mobile device count", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return count;
    }

    // Every device as a shell from one unbatched query. An exception stops the loop, and the
    // shells read so far are still returned with their buildings and departments attached.
    public static List<MobileDeviceShell> getMobileDevices()
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        List<MobileDeviceShell> shells = new ArrayList<MobileDeviceShell>();
        Map<Integer, Integer> shellBuildingIds = new HashMap<Integer, Integer>();
        Map<Integer, Integer> shellDepartmentIds = new HashMap<Integer, Integer>();

        try
        {
            // The joined query runs without a WHERE, so every mobile_devices row comes back.
            ps = DataSource.prepareStatementForExecuteQuery(getMobileDeviceJoinedQuery());
            rs = DataSource.executeQuery(ps);
            // The side maps are keyed by device ID and resolved after the result set is closed.
            while (rs.next())
            {
                MobileDeviceShell shell = new MobileDeviceShell(rs);
                shell.addDetails(rs);
                shells.add(shell);

                int mobileDeviceId = getMobileDeviceIdFromResultSet(rs);

                shellBuildingIds.put(mobileDeviceId, getBuildingIdFromResultSet(rs));
                shellDepartmentIds.put(mobileDeviceId, getDepartmentIdFromResultSet(rs));
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error looking up mobile devices", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        // Buildings and departments are resolved once for all shells.
        populateBuildingAndDepartment(shells, shellBuildingIds, shellDepartmentIds);

        return shells;
    }


    // Shells whose denormalized building_id equals the building's ID. The filter runs on the
    // joined side, so devices without a denormalized row never match.
    public static List<MobileDeviceShell> getMobileDevicesForBuilding(Building building)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        List<MobileDeviceShell> shells = new ArrayList<MobileDeviceShell>();

        Map<Integer, Integer> shellBuildingIds = new HashMap<Integer, Integer>();
        Map<Integer, Integer> shellDepartmentIds = new HashMap<Integer, Integer>();

        try
        {
            // The building ID is bound, not concatenated.
            ps = DataSource.prepareStatementForExecuteQuery(getMobileDeviceJoinedQuery() + " WHERE mobile_devices_denormalized.building_id=?");
            ps.setInt(1, building.getID());

            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                MobileDeviceShell shell = new MobileDeviceShell(rs);
                shell.addDetails(rs);
                shells.add(shell);

                int mobileDeviceId = getMobileDeviceIdFromResultSet(rs);

                shellBuildingIds.put(mobileDeviceId, getBuildingIdFromResultSet(rs));
                shellDepartmentIds.put(mobileDeviceId, getDepartmentIdFromResultSet(rs));

            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error looking up mobile devices for building", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        populateBuildingAndDepartment(shells, shellBuildingIds, shellDepartmentIds);

        return shells;
    }
    
    // Same as the building lookup, keyed on department_id.
    public static List<MobileDeviceShell> getMobileDevicesForDepartment(Department department)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        List<MobileDeviceShell> shells = new ArrayList<MobileDeviceShell>();

        Map<Integer, Integer> shellBuildingIds = new HashMap<Integer, Integer>();
        Map<Integer, Integer> shellDepartmentIds = new HashMap<Integer, Integer>();

        try
        {
            // The department ID is bound, not concatenated.
            ps = DataSource.prepareStatementForExecuteQuery(getMobileDeviceJoinedQuery() + " WHERE mobile_devices_denormalized.department_id=?");
            ps.setInt(1, department.getID());

            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                MobileDeviceShell shell = new MobileDeviceShell(rs);
                shell.addDetails(rs);
                shells.add(shell);

                int mobileDeviceId = getMobileDeviceIdFromResultSet(rs);

                shellBuildingIds.put(mobileDeviceId, getBuildingIdFromResultSet(rs));
                shellDepartmentIds.put(mobileDeviceId, getDepartmentIdFromResultSet(rs));

            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error looking up mobile devices for department", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        populateBuildingAndDepartment(shells, shellBuildingIds, shellDepartmentIds);

        return shells;
    }

    // Returns a single shell despite the plural name: the first row whose denormalized udid equals
    // the argument, or null.
    public static MobileDeviceShell getMobileDevicesByUdid(String udid)
    {
        
        PreparedStatement ps = null;
        ResultSet rs = null;

        MobileDeviceShell shell = null;

        int buildingId = -1;
        int departmentId = -1;

        try
        {
            // Matches on the denormalized udid, not on mobile_devices.udid.
            ps = DataSource.prepareStatementForExecuteQuery(getMobileDeviceJoinedQuery() + " WHERE mobile_devices_denormalized.udid=?");
            ps.setString(1, udid);
            rs = DataSource.executeQuery(ps);

            // At most one row is used.
            if (rs.next())
            {
                shell = new MobileDeviceShell(rs);
                shell.addDetails(rs);

                buildingId = getBuildingIdFromResultSet(rs);
                departmentId = getDepartmentIdFromResultSet(rs);
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error looking up mobile devices by UDID", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        // Null-safe when no device was found.
        populateBuildingAndDepartment(shell, buildingId, departmentId);
        return shell;
    }

    // With no search terms, lists the site's devices (or all devices when the site is null)
    // through the object cache, loading the uncached ones from the denormalized table. With terms,
    // it searches 19 denormalized columns directly and puts each hit into the cache.
    public List<MobileDevice> getMobileDevicesBySimpleSearch(final Site currentSite, List<String> searchTerms)
    {
        List<MobileDevice> matchingDevices = new ArrayList<MobileDevice>();

        // Empty terms take the cache-backed listing path.
        if (searchTerms.isEmpty())
        {
            // The selector picks which cached devices count. The request fills in the rest from
            // the database and gives the sort order.
            matchingDevices = objectManager.getItems(new CRUDObjectsSelector<MobileDevice>()
            {
                @Override
                public boolean matches(MobileDevice object)
                {
                    // A null site matches every cached device.
                    if (currentSite == null)
                    {
                        return true;
                    }

                    return currentSite.getMobileDeviceIDs().contains(object.getID());
                }
            }, new CRUDObjectsRequest<MobileDevice>()
            {
                // Loads the devices still missing and appends them to the passed list of cached
                // objects.
                @Override
                public List<MobileDevice> requestObjects(List<MobileDevice> objectsInCache)
                {
                    // Reads only denormalized columns, so the results are overview-depth devices.
                    String SQL_STRING = "SELECT * FROM mobile_devices_denormalized ";

                    // With a site, every device of the site is fetched, including ones already
                    // cached.
                    if (currentSite != null)
                    {
                        SQL_STRING += "WHERE mobile_device_id IN " + currentSite.getMobileDeviceIDsForInStatement() + " ";
                    }
                    else if (!objectsInCache.isEmpty())
                    {
                        // With no site, the IDs already cached are excluded.
                        List<Integer> ids = new ArrayList<Integer>();
                        for (MobileDevice md : objectsInCache)
                        {
                            ids.add(md.getID());
                        }
                        // List.toString gives "[1, 2]", which becomes "(1, 2)" for the NOT IN
                        // clause.
                        SQL_STRING += "WHERE mobile_device_id NOT IN " + ids.toString().replace('[', '(').replace(']', ')');
                    }

                    // The SQL orders by name, and the comparator below sets the final order.
                    SQL_STRING += "ORDER BY display_name";

                    Map<Integer, Integer> mobileDeviceBuildingIds = new HashMap<Integer, Integer>();
                    Map<Integer, Integer> mobileDeviceDepartmentIds = new HashMap<Integer, Integer>();

                    PreparedStatement ps = null;
                    ResultSet rs = null;

                    try
                    {
                        ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                        rs = DataSource.executeQuery(ps);

                        while (rs.next())
                        {
                            // New rows are appended to the same list that came in, so it holds
                            // both cached and freshly loaded devices.
                            objectsInCache.add(createMobileDeviceFromDenormalizedRecord(rs));
                            mobileDeviceBuildingIds.put(getMobileDeviceIdFromResultSet(rs), getBuildingIdFromResultSet(rs));
                            mobileDeviceDepartmentIds.put(getMobileDeviceIdFromResultSet(rs), getDepartmentIdFromResultSet(rs));
                        }
                    }
                    catch (Exception e)
                    {
                        jamfLog.error("getMobileDevicesBySimpleSearch1", e);
                    }
                    finally
                    {
                        DataSource.closeResultSet(ps, rs);
                    }

                    // Buildings and departments are also set again on the cached objects present
                    // in the list.
                    populateBuildingAndDepartment(objectsInCache, mobileDeviceBuildingIds, mobileDeviceDepartmentIds);

                    return objectsInCache;
                }

                // Sorts by name, with null names last.
                @Override
                public Comparator<MobileDevice> getComparator()
                {
                    return new Comparator<MobileDevice>()
                    {
                        @Override
                        public int compare(MobileDevice o1, MobileDevice o2)
                        {
                            // Reference equality covers two nulls, or the same String object,
                            // before the null checks.
                            if (o1.getName() == o2.getName())
                            {
                                return 0;
                            }
                            // A null name on the left sorts after any real name.
                            if (o1.getName() == null)
                            {
                                return 1;
                            }
                            if (o2.getName() == null)
                            {
                                return -1;
                            }
                            // Case-sensitive String order.
                            return o1.getName().compareTo(o2.getName());
                        }
                    };
                }
            });
        }
        else
        {
            // The 19 searched columns. The binding loop below sets one parameter per column for
            // each term, in this order.
            List<String> simpleSearchColumns = new ArrayList<String>();
            simpleSearchColumns.add("display_name");
            simpleSearchColumns.add("udid");
            simpleSearchColumns.add("asset_tag");
            simpleSearchColumns.add("serial_number");
            simpleSearchColumns.add("wifi_mac_address");
            simpleSearchColumns.add("bluetooth_mac_address");
            simpleSearchColumns.add("username");
            simpleSearchColumns.add("realname");
            simpleSearchColumns.add("email");
            simpleSearchColumns.add("room");
            simpleSearchColumns.add("position");
            simpleSearchColumns.add("building_name");
            simpleSearchColumns.add("department_name");
            simpleSearchColumns.add("phone");
            simpleSearchColumns.add("phone_number");
            simpleSearchColumns.add("iccid");
            simpleSearchColumns.add("imei");
            simpleSearchColumns.add("meid");
            simpleSearchColumns.add("ip_address");

            Map<Integer, Integer> mobileDeviceBuildingIds = new HashMap<Integer, Integer>();
            Map<Integer, Integer> mobileDeviceDepartmentIds = new HashMap<Integer, Integer>();

            PreparedStatement ps = null;
            ResultSet rs = null;

            try
            {
                StringBuilder sql = new StringBuilder();
                // The site filter, if any, is ANDed before the clause that SQLUtils appends.
                sql.append("SELECT * FROM mobile_devices_denormalized WHERE ");

                // The site's own IN string is concatenated, not bound.
                if (currentSite != null)
                {
                    sql.append("mobile_device_id IN " + currentSite.getMobileDeviceIDsForInStatement() + " AND ");
                }

                // SQLUtils builds the per-term clause over all columns. The binding loop assumes
                // one placeholder per column per term, in list order.
                SQLUtils.appendWhereClause(sql, simpleSearchColumns, searchTerms);
                ps = DataSource.prepareStatementForExecuteQuery(sql.toString());
                // Two terms over 19 columns bind 38 parameters.
                int index = 1;

                for (String searchTerm : searchTerms)
                {
                    // Terms with * are escaped through EncodingUtils first, and only then is *
                    // turned into %, so only the user's stars act as wildcards.
                    if (searchTerm.contains("*"))
                    {
                        searchTerm = EncodingUtils.encodeSqlLikeWildcards(searchTerm).replace('*', '%');
                    }

                    // The leading minus is stripped before binding, so the parameter holds the
                    // plain term.
                    boolean negative = searchTerm.startsWith("-");

                    if (negative)
                    {
                        searchTerm = searchTerm.substring(1);
                    }

                    for (String column : simpleSearchColumns)
                    {
                        // MAC columns get the term with dots turned into colons and upper-cased:
                        // "ab.cd" binds "AB:CD" there and "ab.cd" elsewhere.
                        if (column.contains("mac_address"))
                        {
                            ps.setString(index++, searchTerm.replace('.', ':').toUpperCase());
                        }
                        else
                        {
                            ps.setString(index++, searchTerm);
                        }
                    }
                }

                // Each hit is built at overview depth from the denormalized row.
                rs = DataSource.executeQuery(ps);
                while (rs.next())
                {
                    MobileDevice device = createMobileDeviceFromDenormalizedRecord(rs);
                    mobileDeviceBuildingIds.put(device.getID(), getBuildingIdFromResultSet(rs));
                    mobileDeviceDepartmentIds.put(device.getID(), getDepartmentIdFromResultSet(rs));
                    matchingDevices.add(device);
                    // Puts each hit into the cache as it is read.
                    objectManager.readItem(device);
                }
            }
            catch (Exception e)
            {
                jamfLog.error("getMobileDevicesBySimpleSearch2", e);
            }
            finally
            {
                DataSource.closeResultSet(ps, rs);
            }
            // Buildings and departments are attached after the result set is closed.
            populateBuildingAndDepartment(matchingDevices, mobileDeviceBuildingIds, mobileDeviceDepartmentIds);
        }
        return matchingDevices;
    }

    // Finds installed apps whose name, and optionally version, match the terms. Results are
    // grouped by app full name, and each group gets the IDs of devices whose current report lists
    // it. Empty terms return an empty list at once.
    public static List<MobileDeviceHTMLResponse.SearchResultCategory> getMobileDevicesByAppSearch(final Site currentSite, final List<String> searchTerms, final List<String> searchVersions)
    {
        List<MobileDeviceHTMLResponse.SearchResultCategory> results = new ArrayList<MobileDeviceHTMLResponse.SearchResultCategory>();

        // No query runs without a term.
        if (searchTerms.isEmpty())
        {
            return results;
        }

        List<Integer> reportIDs = new ArrayList<Integer>();
        // Only each device's latest report is searched, optionally limited to the site's devices.
        String SQL_STRING = "SELECT last_report_id FROM mobile_devices_denormalized ";
        if (currentSite != null)
        {
            SQL_STRING += "WHERE mobile_device_id IN " + currentSite.getMobileDeviceIDsForInStatement();
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                // Current report IDs of every device in scope.
                reportIDs.add(rs.getInt("last_report_id"));
            }

            DataSource.closeResultSet(ps, rs);
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        // Keyed by app full name, so rows of the same app from different reports join one
        // category.
        Map<String, MobileDeviceHTMLResponse.SearchResultCategory> appsWithReportIDs = new HashMap<String, MobileDeviceHTMLResponse.SearchResultCategory>();

        // With no reports, no app query runs and the result is empty.
        if (!reportIDs.isEmpty())
        {
            // The report IDs fill %batch%, and the term predicates are ANDed after them.
            StringBuffer sql = new StringBuffer("SELECT report_id, application_name, application_version, application_short_version  FROM mobile_device_installed_applications WHERE report_id IN %batch% AND ");

            sql.append("(");
            boolean firstTerm = true;
            // The terms are joined with OR, but a term starting with - is joined with AND.
            // Versions apply only to non-negative terms.
            for (String s : searchTerms)
            {
                boolean negative = s.startsWith("-");
                if (!firstTerm)
                {
                    // The first term has no joiner, so a leading negative term simply opens the
                    // group.
                    sql.append(negative ? " AND " : " OR ");
                }
                sql.append("(");
                sql.append(SQLUtils.getSearchPredicate("application_name", s));
                // For terms ["safari","-game*"] and versions ["1.*"], the SQL is ((name AND
                // (version)) AND (name)), and three parameters are bound: "safari", "1.%" and
                // "game%".
                if (!searchVersions.isEmpty() && !negative)
                {
                    sql.append(" AND ");
                    sql.append("(");
                    boolean firstVersion = true;
                    for (String v : searchVersions)
                    {
                        boolean negativeVersion = v.startsWith("-");
                        if (!firstVersion)
                        {
                            // Version predicates follow the same rule: OR between positive ones,
                            // AND before negative ones.
                            sql.append(negativeVersion ? " AND " : " OR ");
                        }
                        sql.append(SQLUtils.getSearchPredicate("application_version", v));
                        firstVersion = false;
                    }
                    sql.append(")");
                }
                sql.append(")");
                firstTerm = false;
            }

            // Closes the group that wraps all terms.
            sql.append(")");

            try
            {
                // batchSelect calls prepare for each batch, so the term parameters are bound after
                // the batch IDs.
                DataSource.batchSelect(sql.toString(), reportIDs, new DataSource.BatchSelector<Void>()
                {
                    // Parameter order mirrors the SQL built above: each term, then each version
                    // for non-negative terms.
                    @Override
                    public void prepare(PreparedStatement ps) throws SQLException
                    {
                        int index = 1;
                        for (String s : searchTerms)
                        {
                            boolean negative = s.startsWith("-");
                            if (negative)
                            {
                                s = s.substring(1);
                            }

                            // The leading - is removed and * becomes %. No other escaping is done
                            // here.
                            ps.setString(index++, s.replace('*', '%'));
                            // Negative terms bind no versions, because their SQL has no version
                            // predicate.
                            if (!negative)
                            {
                                for (String v : searchVersions)
                                {
                                    if (v.startsWith("-"))
                                    {
                                        v = v.substring(1);
                                    }
                                    ps.setString(index++, v.replace('*', '%'));
                                }

                            }
                        }
                    }

                    // Each row adds its report ID to the category for its app full name. No
                    // per-row result is returned.
                    @Override
                    public Void process(ResultSet rs) throws SQLException
                    {
                        MobileDeviceHTMLResponse.SearchResultCategory category = new MobileDeviceHTMLResponse.SearchResultCategory();
                        category.setName(rs.getString("application_name"));
                        category.setVersion(rs.getString("application_version"));
                        category.setShortVersion(rs.getString("application_short_version"));

                        // The first category built for a full name is kept, and later rows add to
                        // it.
                        if (appsWithReportIDs.containsKey(category.getFullName()))
                        {
                            category = appsWithReportIDs.get(category.getFullName());
                        }
                        else
                        {
                            appsWithReportIDs.put(category.getFullName(), category);
                        }

                        // A report that lists the same app twice adds its ID twice.
                        category.getReportIDs().add(rs.getInt("report_id"));
                        return null;
                    }
                });
            }
            catch (Exception e)
            {
                jamfLog.error(e, e);
            }
        }

        for (String appName : appsWithReportIDs.keySet())
        {
            MobileDeviceHTMLResponse.SearchResultCategory category = appsWithReportIDs.get(appName);
            // Report IDs become device IDs. Only current reports match, so every ID maps to the
            // device that has it as its latest.
            category.getMobileDeviceIDs().addAll(lookupMobileDeviceIDsFromReportIDs(category.getReportIDs()));
            results.add(category);
        }

        return results;
    }

    // Maps current report IDs to device IDs in batches. IDs of older reports match no device.
    public static List<Integer> lookupMobileDeviceIDsFromReportIDs(List<Integer> ids)
    {
        return DataSource.batchSelect("SELECT mobile_device_id FROM mobile_devices_denormalized WHERE last_report_id IN %batch%", ids, new DataSource.BatchSelector<Integer>()
        {
            @Override
            public Integer process(ResultSet rs) throws SQLException
            {
                return rs.getInt("mobile_device_id");
            }
        });
    }

    /**
     * Get the mobile device with the given ID from the cache, loading it when it is not cached yet.
     * Returns null for a negative ID.
     */
    public MobileDevice getMobileDeviceByID(final int id)
    {
        if (id > -1)
        {
            // The selector hashes by ID, so a cached device is found without a scan. On a miss the
            // request below loads the device.
            CRUDObjectSelector<MobileDevice> selectName = new CRUDObjectSelector<MobileDevice>()
            {
                @Override
                public boolean matches(MobileDevice object)
                {
                    return object.getID() == id;
                }

                @Override
                public CRUDObjectHashCriteria<MobileDevice> getHashCriteria()
                {
                    return MobileDeviceHashCriteria.HASH_BY_ID;
                }

                @Override
                public int getHashKey()
                {
                    return id;
                }
            };

            CRUDObjectRequest<MobileDevice> requestName = new CRUDObjectRequest<MobileDevice>()
            {
                @Override
                public MobileDevice requestObject()
                {
                    // A cache miss runs the full joined lookup with details.
                    return getDevice(id);
                }
            };

            // Returns the cached device, or the loaded one, or null.
            return objectManager.getItem(selectName, requestName);
        }
        return null;
    }

    /**
     * Get the shell of the mobile device with the given ID.  An ID that is not a number is looked up as -1.
     */
    public MobileDeviceShell getMobileDeviceByID(String StringID)
    {
        // A string that is not a number leaves the ID at -1.
        int id = -1;
        try
        {
            id = Integer.parseInt(StringID);
        }
        catch (NumberFormatException e)
        {
            //Not a number; id stays -1
        }

        // Reads the database through getDeviceShell, bypassing the object cache.
        return getDeviceShell(id);
    }

    // Cached lookup by exact display name. On a miss, the first device in the joined query with
    // that name is loaded at shell depth. A null or empty name returns null.
    public MobileDeviceShell getMobileDeviceByName(final String name)
    {
        if (StringUtils.isNotEmpty(name))
        {
            // The hash key is the name's hashCode, in line with HASH_BY_NAME.
            CRUDObjectSelector<MobileDevice> selectName = new CRUDObjectSelector<MobileDevice>()
            {
                @Override
                public boolean matches(MobileDevice object)
                {
                    return object.getName().equals(name);
                }

                @Override
                public CRUDObjectHashCriteria<MobileDevice> getHashCriteria()
                {
                    return MobileDeviceHashCriteria.HASH_BY_NAME;
                }

                @Override
                public int getHashKey()
                {
                    return name.hashCode();
                }
            };

            // Runs only on a cache miss.
            CRUDObjectRequest<MobileDevice> requestName = new CRUDObjectRequest<MobileDevice>()
            {
                @Override
                public MobileDevice requestObject()
                {
                    PreparedStatement ps = null;
                    ResultSet rs = null;

                    MobileDevice shell = null;
                    int buildingId = -1;
                    int departmentId = -1;

                    try
                    {
                        // Matches mobile_devices.display_name exactly, and the name is bound.
                        String sqlString = getMobileDeviceJoinedQuery() + " WHERE mobile_devices.display_name = ?";

                        ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                        ps.setString(1, name);

                        rs = DataSource.executeQuery(ps);
                        if (rs.next())
                        {
                            // The class follows the row's model, and addDetails adds the extra
                            // joined columns.
                            shell = createDevice(rs);
                            shell.addDetails(rs);
                            buildingId = getBuildingIdFromResultSet(rs);
                            departmentId = getDepartmentIdFromResultSet(rs);
                        }
                    }
                    catch (Exception e)
                    {
                        jamfLog.error("Error looking up mobile device by name \"" + name + "\"", e);
                    }
                    finally
                    {
                        DataSource.closeResultSet(ps, rs);
                    }

                    // Attached only when a row was found.
                    populateBuildingAndDepartment(shell, buildingId, departmentId);
                    return shell;
                }
            };

            // Returns the cached or loaded device, or null.
            return objectManager.getItem(selectName, requestName);
        }
        return null;
    }

    /**
     * Finds the MobileDeviceShell object with the specified serial number. Null is returned if no matching object
     * is found.
     */
    public MobileDeviceShell getMobileDeviceBySerialNumber(String serialNumber)
    {
        // Catch no serial number
        if (StringUtils.isNotEmpty(serialNumber))
        {
            // Cached lookup keyed by the serial number's hashCode.
            CRUDObjectSelector<MobileDevice> selectSerialNumber = new CRUDObjectSelector<MobileDevice>()
            {
                public boolean matches(MobileDevice object)
                {
                    return object.getSerialNumber().equals(serialNumber);
                }

                @Override
                public CRUDObjectHashCriteria<MobileDevice> getHashCriteria()
                {
                    return MobileDeviceHashCriteria.HASH_BY_SERIAL_NUMBER;
                }

                public int getHashKey()
                {
                    return serialNumber.hashCode();
                }
            };

            // On a miss, the first device with that serial in mobile_devices is loaded.
            CRUDObjectRequest<MobileDevice> requestSerialNumber = new CRUDObjectRequest<MobileDevice>()
            {
                public MobileDevice requestObject()
                {
                    PreparedStatement ps = null;
                    ResultSet rs = null;
                    MobileDevice shell = null;
                    int buildingId = -1;
                    int departmentId = -1;
                    try
                    {
                        // The serial is bound as a parameter.
                        String sqlString = getMobileDeviceJoinedQuery() + " WHERE mobile_devices.serial_number = ?";
                        ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                        ps.setString(1, serialNumber);
                        rs = DataSource.executeQuery(ps);
                        if (rs.next())
                        {
                            shell = createDevice(rs);
                            shell.addDetails(rs);
                            buildingId = getBuildingIdFromResultSet(rs);
                            departmentId = getDepartmentIdFromResultSet(rs);
                        }
                    }
                    catch (Exception e)
                    {
                        jamfLog.error("Error looking up mobile device by name \"" + serialNumber + "\"", e);
                    }
                    finally
                    {
                        DataSource.closeResultSet(ps, rs);
                    }
                    populateBuildingAndDepartment(shell, buildingId, departmentId);
                    return shell;
                }
            };

            // Returns the cached or loaded device, or null.
            return objectManager.getItem(selectSerialNumber, requestSerialNumber);
        }
        return null;
    }

    /**
     * Gets devices based on the serial number, keyed by serial number.
     */
    public Map<String, MobileDeviceShell> getMobileDevicesBySerialNumber(final Collection<String> serialNumbers)
    {
        // Result keyed by each found device's serial number.
        Map<String, MobileDeviceShell> output = new HashMap<>();

        // Encode
        final Collection<String> encodedSerialNumbers = SQLUtils.encodeSql(serialNumbers);

        // No query runs when no serials remain after encoding.
        if(encodedSerialNumbers == null || encodedSerialNumbers.isEmpty())
        {
            return output;
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        Map<Integer, Integer> shellBuildingIds = new HashMap<>();
        Map<Integer, Integer> shellDepartmentIds = new HashMap<>();
        try
        {
            // The serials are encoded by SQLUtils and placed into the IN clause as text, not
            // bound.
            String sqlString = getMobileDeviceJoinedQuery() + " WHERE mobile_devices.serial_number IN " + SQLUtils.generateInClause(encodedSerialNumbers);
            ps = DataSource.prepareStatementForExecuteQuery(sqlString);
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                MobileDevice shell = createDevice(rs);
                shell.addDetails(rs);

                // Two rows with the same serial leave only the last in the map.
                output.put(shell.getSerialNumber(), shell);

                // Building and department
                int mobileDeviceId = getMobileDeviceIdFromResultSet(rs);
                shellBuildingIds.put(mobileDeviceId, getBuildingIdFromResultSet(rs));
                shellDepartmentIds.put(mobileDeviceId, getDepartmentIdFromResultSet(rs));
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error looking up mobile devices by serial numbers", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        // Buildings and departments are set on the map's values after the query.
        populateBuildingAndDepartment(output.values(), shellBuildingIds, shellDepartmentIds);

        return output;

    }

    // IDs of devices whose current report stores exactly this value for the given extension
    // attribute. An empty value returns an empty list without a query.
    public List<Integer> getMobileDeviceIdsForExtensionAttributeValue(String value, Integer extAttrId)
    {
        final List<Integer> devices = new ArrayList<>();

        // Commons Lang's check treats null and "" as empty.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(value))
        {
            // The join uses last_report_id, so older reports are ignored. The value and attribute
            // ID are bound in that order.
            DataSource.runSelect("SELECT mdd.mobile_device_id FROM " +
                            "mobile_devices_denormalized mdd " +
                            "JOIN mobile_device_extension_attribute_values mdeav ON mdeav.report_id = mdd.last_report_id " +
                            "WHERE mdeav.value_on_client = ? AND mdeav.mobile_device_extension_attribute_id = ?",
                    jamfLog,
                    new RsFunction<List<Integer>>()
                    {
                        @Override
                        public List<Integer> apply(ResultSet rs) throws SQLException
                        {
                            if(rs != null)
                            {
                                // Fills the outer list, which is what the method returns.
                                while(rs.next())
                                {
                                    devices.add(rs.getInt("mobile_device_id"));
                                }
                            }
                            return devices;
                        }
                    },
                    value,
                    extAttrId);

        }

        return devices;
    }

    /**
     * Returns the IDs of mobile devices whose value in the given location column matches the value
     */
    public List<Integer> getMobileDeviceIdForGeneralLocation(UserAndLocationColumn column, String value)
    {
        // IDs of devices whose chosen denormalized column equals the value. An empty value returns
        // an empty list.
        final List<Integer> devices = new ArrayList<>();

        if(org.apache.commons.lang3.StringUtils.isNotEmpty(value))
        {
            // The column name comes from the enum and is concatenated. The value is bound.
            DataSource.runSelect("SELECT mobile_device_id FROM mobile_devices_denormalized WHERE " + column.getColumn() + " = ?",
                    jamfLog,
                    new RsFunction<List<Integer>>()
                    {
                        @Override
                        public List<Integer> apply(ResultSet rs) throws SQLException
                        {
                            if(rs != null)
                            {
                                while(rs.next())
                                {
                                    devices.add(rs.getInt("mobile_device_id"));
                                }
                            }
                            return devices;
                        }
                    },
                    value);
        }

        return devices;
    }

    /**
     * Finds the mobile device with the given Wi-Fi MAC address, or failing that the given Bluetooth MAC address.
     * Null is returned if the address is invalid or no device matches.
     */
    public MobileDeviceShell getMobileDeviceByMACAddress(final String macAddress)
    {
        // Catch no MAC address
        if (StringUtils.isNotBlank(macAddress))
        {
            // An invalid address returns null before any lookup.
            if (!StringUtils.isValidMACAddress(macAddress))
                return null;

            // Three spellings are compared: the raw input, the formatted form, and the URL-decoded
            // then formatted form, so an input with %3A escapes decodes to colons before
            // formatting.
            final String unformattedMacAddress = macAddress;
            final String formattedMacAddress = StringUtils.formatMACAddress(macAddress);

            final String urlDecodedMacAddress = getURLDecodedMacAddress(macAddress);
            // The cache matches the formatted form only, hashed through HASH_BY_WIFI_MAC.
            CRUDObjectSelector<MobileDevice> selectWIFIMac = new CRUDObjectSelector<MobileDevice>()
            {
                @Override
                public boolean matches(MobileDevice mobileDevice)
                {
                    return mobileDevice.getWifiMacAddress().equals(formattedMacAddress);
                }

                @Override
                public CRUDObjectHashCriteria<MobileDevice> getHashCriteria()
                {
                    return MobileDeviceHashCriteria.HASH_BY_WIFI_MAC;
                }

                @Override
                public int getHashKey()
                {
                    return formattedMacAddress.hashCode();
                }
            };
            // On a cache miss, the database is searched for any of the three spellings in
            // wifi_mac_address.
            CRUDObjectRequest<MobileDevice> requestWIFIMac = new CRUDObjectRequest<MobileDevice>()
            {
                @Override
                public MobileDevice requestObject()
                {
                    PreparedStatement ps = null;
                    ResultSet rs = null;
                    MobileDevice shell = null;
                    int buildingId = -1;
                    int departmentId = -1;
                    try
                    {
                        // The three placeholders are bound in the order formatted, raw, decoded.
                        String sqlString = getMobileDeviceJoinedQuery()
                                + " WHERE mobile_devices.wifi_mac_address = ? OR mobile_devices.wifi_mac_address = ? OR mobile_devices.wifi_mac_address = ?";
                        ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                        ps.setString(1, formattedMacAddress);
                        ps.setString(2, unformattedMacAddress);
                        ps.setString(3, urlDecodedMacAddress);

                        rs = DataSource.executeQuery(ps);
                        if (rs.next())
                        {
                            shell = createDevice(rs);
                            shell.addDetails(rs);
                            buildingId = getBuildingIdFromResultSet(rs);
                            departmentId = getDepartmentIdFromResultSet(rs);
                        }
                    }
                    catch (Exception e)
                    {
                        jamfLog.error("Error looking up mobile device by mac address \"" + formattedMacAddress + "\"", e);
                    }
                    finally
                    {
                        DataSource.closeResultSet(ps, rs);
                    }
                    populateBuildingAndDepartment(shell, buildingId, departmentId);
                    return shell;
                }
            };

            // Wi-Fi is tried first, and Bluetooth only when that gives null.
            MobileDevice device = objectManager.getItem(selectWIFIMac, requestWIFIMac);
            if (device == null)
            {
                // The same three-spelling pattern, against the Bluetooth column and its hash.
                CRUDObjectSelector<MobileDevice> selectBluetoothMac = new CRUDObjectSelector<MobileDevice>()
                {
                    @Override
                    public boolean matches(MobileDevice mobileDevice)
                    {
                        return mobileDevice.getBluetoothMacAddress().equals(formattedMacAddress);
                    }

                    @Override
                    public CRUDObjectHashCriteria<MobileDevice> getHashCriteria()
                    {
                        return MobileDeviceHashCriteria.HASH_BY_BLUETOOTH_MAC;
                    }

                    @Override
                    public int getHashKey()
                    {
                        return formattedMacAddress.hashCode();
                    }
                };
                CRUDObjectRequest<MobileDevice> requestBluetoothMac = new CRUDObjectRequest<MobileDevice>()
                {
                    @Override
                    public MobileDevice requestObject()
                    {
                        PreparedStatement ps = null;
                        ResultSet rs = null;
                        MobileDevice shell = null;
                        int buildingId = -1;
                        int departmentId = -1;
                        try
                        {
                            String sqlString = getMobileDeviceJoinedQuery()
                                    + " WHERE mobile_devices.bluetooth_mac_address = ? OR mobile_devices.bluetooth_mac_address = ? OR mobile_devices.bluetooth_mac_address = ?";
                            ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                            ps.setString(1, formattedMacAddress);
                            ps.setString(2, unformattedMacAddress);
                            ps.setString(3, urlDecodedMacAddress);
                            rs = DataSource.executeQuery(ps);
                            if (rs.next())
                            {
                                shell = createDevice(rs);
                                shell.addDetails(rs);
                                buildingId = getBuildingIdFromResultSet(rs);
                                departmentId = getDepartmentIdFromResultSet(rs);
                            }
                        }
                        catch (Exception e)
                        {
                            jamfLog.error("Error looking up mobile device by mac address \"" + formattedMacAddress + "\"", e);
                        }
                        finally
                        {
                            DataSource.closeResultSet(ps, rs);
                        }
                        populateBuildingAndDepartment(shell, buildingId, departmentId);
                        return shell;
                    }
                };

                // The result is null when neither column matches.
                device = objectManager.getItem(selectBluetoothMac, requestBluetoothMac);
            }

            return device;
        }
        return null;
    }

    // Decodes the address as UTF-8 URL text, trims it and formats it. On any exception, the empty
    // string set at the start is returned.
    private String getURLDecodedMacAddress(final String origMacAddress)
    {
        String macAddress = "";

        // If the mac address comes in as something other than xx:xx:xx:xx:xx:xx
        // it might be escaped and we might have a match.
        try
        {
            // URLDecoder throws on malformed % sequences, which the catch handles.
            macAddress = StringUtils.formatMACAddress(URLDecoder.decode(origMacAddress, "UTF-8").trim());
        }
        catch (Exception e)
        {
            jamfLog.debug(e, e);
        }

        return macAddress;

    }

    // Cached lookup by UDID. The cache match ignores case, while the database query compares the
    // value exactly. Blank input returns null.
    public MobileDevice getMobileDeviceByUDID(String UUID)
    {
        // Catch no UDID
        if (StringUtils.isNotBlank(UUID))
        {
            final String finalUUID = UUID;

            // Matches with equalsIgnoreCase, hashed by the given string's hashCode.
            CRUDObjectSelector<MobileDevice> selectUDID = new CRUDObjectSelector<MobileDevice>()
            {
                public boolean matches(MobileDevice object)
                {
                    return object.getUdid().equalsIgnoreCase(finalUUID);
                }

                @Override
                public CRUDObjectHashCriteria<MobileDevice> getHashCriteria()
                {
                    return MobileDeviceHashCriteria.HASH_BY_UUID;
                }

                @Override
                public int getHashKey()
                {
                    return finalUUID.hashCode();
                }
            };
            // On a cache miss, the first device with that udid in mobile_devices is loaded at
            // shell depth.
            CRUDObjectRequest<MobileDevice> lookupUDID = new CRUDObjectRequest<MobileDevice>()
            {
                @Override
                public MobileDevice requestObject()
                {
                    PreparedStatement ps = null;
                    ResultSet rs = null;
                    MobileDevice shell = null;
                    int buildingId = -1;
                    int departmentId = -1;
                    try
                    {
                        // The UDID is bound as a parameter.
                        String sqlString = getMobileDeviceJoinedQuery() + " WHERE mobile_devices.udid = ?";
                        ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                        ps.setString(1, finalUUID);
                        rs = DataSource.executeQuery(ps);
                        if (rs.next())
                        {
                            shell = createDevice(rs);
                            shell.addDetails(rs);
                            buildingId = getBuildingIdFromResultSet(rs);
                            departmentId = getDepartmentIdFromResultSet(rs);

                        }
                    }
                    catch (Exception e)
                    {
                        jamfLog.error("Error looking up mobile device by udid \"" + finalUUID + "\"", e);
                    }
                    finally
                    {
                        DataSource.closeResultSet(ps, rs);
                    }
                    populateBuildingAndDepartment(shell, buildingId, departmentId);
                    return shell;
                }
            };
            // Returns the cached or loaded device, or null.
            return objectManager.getItem(selectUDID, lookupUDID);
        }
        return null;
    }

    /**
     * Find a mobile device's ID based on its APNS token.
     */
    public int getIDByAPNSToken(final String token)
    {
        // Catch no token
        if (StringUtils.isNotBlank(token))
        {
            // Cached lookup by push token, hashed by the token's hashCode.
            CRUDObjectSelector<MobileDevice> selectAPN = new CRUDObjectSelector<MobileDevice>()
            {
                public boolean matches(MobileDevice object)
                {
                    return object.getPushToken().equals(token);
                }

                @Override
                public CRUDObjectHashCriteria<MobileDevice> getHashCriteria()
                {
                    return MobileDeviceHashCriteria.HASH_BY_APNS_TOKEN;
                }

                @Override
                public int getHashKey()
                {
                    return token.hashCode();
                }
            };

            // On a miss, only the ID is read, and the device is then loaded through the ID cache.
            CRUDObjectRequest<MobileDevice> lookupAPN = new CRUDObjectRequest<MobileDevice>()
            {
                @Override
                public MobileDevice requestObject()
                {
                    int id = -1;
                    PreparedStatement ps = null;
                    ResultSet rs = null;
                    try
                    {
                        // Matches the apn_token column exactly.
                        String sqlString = "SELECT mobile_device_id FROM mobile_devices WHERE apn_token = ?";
                        ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                        ps.setString(1, token);
                        rs = DataSource.executeQuery(ps);
                        if (rs.next())
                        {
                            id = rs.getInt("mobile_device_id");
                        }
                    }
                    catch (Exception e)
                    {
                        jamfLog.error("Exception: getIDByAPNSToken:", e);
                    }
                    finally
                    {
                        DataSource.closeResultSet(ps, rs);
                    }
                    // Goes through getMobileDeviceByID, so the found device is a full one.
                    if (id != -1)
                    {
                        return getMobileDeviceByID(id);
                    }
                    else
                    {
                        return null;
                    }
                }
            };
            // Only the ID is returned.
            MobileDevice item = objectManager.getItem(selectAPN, lookupAPN);
            if (item != null)
            {
                return item.getID();
            }
        }
        // -1 for a blank token, no match, or a failed lookup.
        return -1;
    }

    /**
     * Returns computer object that this device was synced with.
     */
    public static ComputerShell getSyncedToComputer(MobileDevice device)
    {
        // Resolves the device's computer ID through the computer helper.
        return ComputerHelper.getComputerByID(device.getComputerID());
    }

    // -1 means every extension attribute, with no type filter.
    public static List<MobileDeviceExtensionAttribute> getExtensionAttributeValues(final MobileDeviceShell mobileDevice)
    {
        return getExtensionAttributeValues(mobileDevice, -1);
    }

    // Copies the attribute definitions into a new list and sets each value from the rows of the
    // device's current report. Attributes without a row keep the value they already had.
    public static List<MobileDeviceExtensionAttribute> getExtensionAttributeValues(final MobileDeviceShell mobileDevice, int type)
    {
        List<MobileDeviceExtensionAttribute> attributes;
        // -1 selects all types. Any other value is passed to the helper as a type filter.
        if (type == -1)
        {
            attributes = new ArrayList<MobileDeviceExtensionAttribute>(MobileDeviceExtensionAttributeHelper.getMobileDeviceExtensionAttributes());
        }
        else
        {
            attributes = new ArrayList<MobileDeviceExtensionAttribute>(MobileDeviceExtensionAttributeHelper.getMobileDeviceExtensionAttributes(type));
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // Values are read for the current report only.
            String sql = "SELECT * FROM mobile_device_extension_attribute_values " + "WHERE report_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, mobileDevice.getReportID());
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                int attributeID = rs.getInt("mobile_device_extension_attribute_id");
                // Each row is checked against every attribute by ID.
                for (MobileDeviceExtensionAttribute attribute : attributes)
                {
                    if (attribute.getID() == attributeID)
                    {
                        attribute.setValueOnClient(rs.getString("value_on_client"));
                    }
                }
            }
        }
        catch (SQLException e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        // Returned even after an SQL error, with the values set so far.
        return attributes;
    }

    /**
     * Lookup all of the extension attribute values for the given mobile devices.
     */
    public static void lookupExtensionAttributesForMobileDevices(List<MobileDevice> mobileDevices)
    {
        // Sets extension attribute values on many devices with one query, matching rows back to
        // devices through their report IDs.
        Map<Integer, MobileDevice> mobileDevicesByReportID = getMobileDevicesByReportID(mobileDevices);

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // The report IDs are concatenated into the IN clause, with "(-1)" when the list is
            // empty.
            final String STATEMENT_SELECT_ALL = "SELECT * FROM mobile_device_extension_attribute_values WHERE report_id IN " + getReportIDsForInQuery(mobileDevices);
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                int id = rs.getInt("report_id");
                // Rows for reports not in the map are skipped.
                if (mobileDevicesByReportID.containsKey(id))
                {
                    mobileDevicesByReportID.get(id).setExtensionAttributeValueOnClient(rs);
                }
            }
            DataSource.closeResultSet(ps, rs);
        }
        catch (Exception e)
        {
            jamfLog.error("Error looking up mobile device extension attributes record - " + e.toString(), e);
            jamfLog.debug("Exception", e);
        }
        finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    // Maps each report ID to its device. Devices sharing a report ID leave only the last in the
    // map.
    public static Map<Integer, MobileDevice> getMobileDevicesByReportID(List<MobileDevice> mobileDevices)
    {
        Map<Integer, MobileDevice> mobileDevicesByReportID = new HashMap<Integer, MobileDevice>();
        for (MobileDevice md : mobileDevices)
        {
            mobileDevicesByReportID.put(md.getReportID(), md);
        }
        return mobileDevicesByReportID;
    }

    // Builds the IN list: report IDs [12, 15] give "(12, 15)".
    public static String getReportIDsForInQuery(List<MobileDevice> mobileDevices)
    {
        if (mobileDevices.isEmpty())
        {
            // An empty list gives "(-1)" so the IN clause stays valid SQL.
            return "(-1)";
        }
        else
        {
            // List.toString brackets become parentheses.
            return getReportIDs(mobileDevices).toString().replace('[', '(').replace(']', ')');
        }
    }

    // Report IDs in list order, duplicates kept.
    public static List<Integer> getReportIDs(List<MobileDevice> mobileDevices)
    {
        List<Integer> ids = new ArrayList<Integer>();
        for (MobileDevice o : mobileDevices)
        {
            ids.add(o.getReportID());
        }
        return ids;
    }


    /*
     * Returns true if another mobile device with the same name already exists.
     */
    public static boolean nameExists(MobileDevice mobileDevice)
    {
        // Raw helper for the device's type. The name lookup goes through the object cache.
        MobileDeviceHelper helper = getInstance(mobileDevice);
        MobileDeviceShell existing = helper.getMobileDeviceByName(mobileDevice.getName());
        // A match with the same ID is the device itself, not a clash.
        return (existing != null && existing.getID() != mobileDevice.getID());
    }

    // Cellular technology choices, each with a display key and a stored number. The number is what
    // the device's cellular technology field holds.
    public enum CellularTechnologyOptions
    {
        NONE("None", 0),
        GSM("GSM", 1),
        CDMA("CDMA", 2);

        /**
         * Label shown in the UI and matched by getCellularTechnologyValue.
         */
        private String key;
        private int value;

        CellularTechnologyOptions(String key, int value)
        {
            this.key = key;
            this.value = value;
        }


        /**
         * Returns the label, which getOptions shows and getCellularTechnologyValue compares
         * against.
         */
        @Override
        public String toString()
        {
            return this.key;
        }

        /**
         * The number stored for the option.
         */
        public int toValue()
        {
            return this.value;
        }

        /**
         * Returns select options
         *
         * @return SelectOptions
         */
        public static InputField.SelectOptions getOptions()
        {
            // One select entry per constant, in declaration order, with the number as value and
            // the label as text.
            InputField.SelectOptions options = new InputField.SelectOptions();

            for (CellularTechnologyOptions o : CellularTechnologyOptions.values())
            {
                options.addOption(o.toValue(), o.toString());
            }

            return options;
        }

        /**
         * Returns the value of the option whose key matches, or -1 if none does
         *
         * @param compareTo The value to compare against
         * @return int
         */
        public static int getCellularTechnologyValue(final String compareTo)
        {
            // Case-insensitive match on the label: "gsm" gives 1, and an unknown label gives -1.
            int ctv = -1;
            CellularTechnologyOptions[] options = CellularTechnologyOptions.values();
            for (int i = 0; i < options.length; i++)
            {
                if (compareTo.equalsIgnoreCase(options[i].toString()))
                {
                    ctv = options[i].value;
                    break;
                }
            }
            return ctv;
        }
    }

    // Reads the model file once and caches code to display name.
    public static Map<String, String> getModelNamesByCode()
    {
        // Checked without locking, so concurrent first calls may each parse the file.
        if (modelNamesByCode == null)
        {
            modelNamesByCode = new HashMap<String, String>();
            try
            {
                // The model XML is resolved through ServerUtils under WEB-INF.
                File f = new File(ServerUtils.getPathOfFile("WEB-INF/xml/mobileDeviceModels.xml"));
                SAXBuilder builder = new SAXBuilder();
                Document doc = builder.build(new FileInputStream(f));
                Element defs = doc.getRootElement();
                // Each mobile_device_model element gives one map entry.
                List<Element> nodes = defs.getChildren("mobile_device_model");
                for (Element def : nodes)
                {
                    List<Element> nodeDefs = def.getChildren();
                    // A model without a model_name or display_name child stores "" for that part.
                    String modelName = "";
                    String displayName = "";
                    for (Element nodeDef : nodeDefs)
                    {
                        if (nodeDef.getName().equals("model_name"))
                        {
                            modelName = nodeDef.getValue();
                        }
                        else if (nodeDef.getName().equals("display_name"))
                        {
                            displayName = nodeDef.getValue();
                        }
                    }
                    // A repeated model name overwrites the earlier entry.
                    modelNamesByCode.put(modelName, displayName);
                }
            }
            catch (Exception e)
            {
                // After an error the map stays non-null with the entries read so far, so later
                // calls do not parse the file again.
                jamfLog.error("Error reading computer models: " + e);
            }
        }

        // Returns the shared map, not a copy.
        return modelNamesByCode;
    }

    // Returns null for a model the file does not list.
    public static String getModelDisplay(String model)
    {
        return getModelNamesByCode().get(model);
    }

    // Groups the device belongs to, resolved one by one through the group helper. Group IDs that
    // no longer resolve are skipped.
    public static List<MobileDeviceGroup> lookupMobileDeviceGroupMemberships(int id)
    {
        List<MobileDeviceGroup> groups = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            // The device ID is bound. The statement comes from the execute-preparing method, even
            // though it runs as a query.
            String SQL_SELECT = "SELECT mobile_device_group_id FROM mobile_device_group_memberships WHERE mobile_device_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_SELECT);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                // Each membership row is resolved to its group object.
                MobileDeviceGroup group = MobileDeviceGroupHelper.getMobileDeviceGroupByID(rs.getInt("mobile_device_group_id"));

                if (group != null)
                {
                    groups.add(group);
                }
            }
        }
        catch (Exception e)
        {
            jamfLog.error("lookupMobileDeviceGroupMemberships", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return groups;
    }

    // Fills the device's location history, keyed by assignment date, from location_history joined
    // with locations.
    public static void lookupLocationHistory(MobileDevice mobileDevice)
    {
        int buildingId = -1;
        int departmentId = -1;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // USING(location_id) joins each history entry to its location record.
            String SQL_STRING = "SELECT * FROM location_history "
                    + "INNER JOIN locations USING(location_id) "
                    + "WHERE mobile_device_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, mobileDevice.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                // Entries with the same assignment date overwrite each other in the map.
                mobileDevice.getLocationHistory().put(
                        DateUtils.getGCFromEpoch(rs.getLong("date_assigned_epoch")),
                        new LocationInformation(rs));
                // Only the last row's building and department IDs survive. They are applied to the
                // device's current location, not to the history entries.
                buildingId = getBuildingIdFromResultSet(rs);
                departmentId = getDepartmentIdFromResultSet(rs);
            }
        }
        catch (Exception t)
        {
            jamfLog.error("Error looking up Font Reports: ", t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        populateBuildingAndDepartment(mobileDevice, buildingId, departmentId);
    }

    // Reads the device's current location through last_location_id. The result is null when no
    // locations row matches.
    public static LocationInformation getMobileDeviceLocationInformation(int mobileDeviceID)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        LocationInformation li = null;
        int buildingId = -1;
        int departmentId = -1;
        // Stays 0 when the device has no denormalized row, and is then used for the locations
        // query.
        int locationID = 0;

        try
        {
            String SQL_STRING = "SELECT last_location_id FROM mobile_devices_denormalized WHERE mobile_device_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, mobileDeviceID);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                locationID = rs.getInt(1);
            }

            DataSource.closeResultSet(ps, rs);

            SQL_STRING = "SELECT * FROM locations WHERE location_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, locationID);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                li = new LocationInformation(rs);
                buildingId = getBuildingIdFromResultSet(rs);
                departmentId = getDepartmentIdFromResultSet(rs);
            }

            DataSource.closeResultSet(ps, rs);
        }
        catch (Exception e)
        {
            jamfLog.error("Error looking up detailed mobile device - " + e.toString(), e);
            jamfLog.debug("Exception", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        // Called even when li is null. The helper receives the -1 IDs in that case.
        LocationInformationHelper.populateLocationInformationBuildingAndDepartment(li, buildingId, departmentId);

        return li;
    }

    // Does nothing for devices that are not MDM-capable.
    public static void requestInventoryUpdate(Account user, MobileDevice mobileDevice)
    {
        if (mobileDevice.isMDMCapable())
        {
            requestInventoryUpdate(user, mobileDevice.getId());
        }
    }

    public static void requestInventoryUpdate(Account user, int id)
    {
        // The command is built with the iPhone capable type whatever the device, and inserted on
        // behalf of the given account.
        CommandFactory.insertCommand(CommandFactory.createCommand(MDMCapableType.iPhone, MDMCommand.UpdateInventory, id), user);
    }

    // Turns a managed device into an unmanaged one: it clears the push and unlock data, deletes
    // the device certificate and saves. It then drops group memberships, pending MDM commands and
    // scope entries, and sends the unenroll event. A device already unmanaged returns true
    // untouched; a null shell returns false.
    public boolean deleteManagementInformation(MobileDeviceShell shell, boolean userUnmanaged)
    {
        boolean success;
        if(shell != null)
        {
            // Loads the full device so update writes every field.
            MobileDevice md = this.getDevice(shell.getID());
            if(md.isManaged())
            {
                // The device is saved with the management fields cleared before the related rows
                // are removed.
                md.setManaged(false);
                md.setPushMagic("");
                md.setApnToken("");
                md.setUnlockToken("");
                md.deleteCertificate(ManagementShell.CertificateType.DEVICE);
                md.setUserRemovedMDMProfile(userUnmanaged);
                // The device saves itself through update with a null argument.
                md.update(null);

                PreparedStatement ps = null;
                try
                {
                    // Memberships are deleted directly in SQL. A failure is logged and the steps
                    // below still run.
                    String SQL_STRING = "DELETE FROM mobile_device_group_memberships WHERE mobile_device_id=?";
                    ps = DataSource.prepareStatementForExecute(SQL_STRING);
                    ps.setInt(1, md.getID());
                    DataSource.execute(ps);
                }
                catch (Exception t)
                {
                    jamfLog.error("Error deleting md group memberships.", t);
                }
                finally
                {
                    DataSource.closeStatement(ps);
                }

                // Pending commands and scope entries are removed after the save.
                MDMHelper.deletePendingForDevice(md);
                DeployableObject.deleteObjectFromScope(md);

                success = true;

                // The event is sent only when some monitor listens for it.
                if (JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.MobileDeviceUnEnrolled))
                {
                    JAMFEventNotificationCenter.getInstance().eventOccurred(new MobileDeviceUnEnrolled(md.getEventObject()));
                }
            }
            else
            {
                jamfLog.debug("This device(" + md.getID() + ") was already unmanaged.");
                success = true;
            }
        }
        else
        {
            jamfLog.debug("MobileDeviceShell was null");
            success = false;
        }
        return success;
    }

    /**
     * Builds the list of hash criteria used by the object manager.
     */
    private static List<CRUDObjectHashCriteria<MobileDevice>> getHashMaps()
    {
        // The seven hash indexes the cache keeps. Each selector's getHashCriteria must return one
        // of them. This runs inside a static initializer, so it uses only static data.
        List<CRUDObjectHashCriteria<MobileDevice>> list = new ArrayList<>();
        list.add(MobileDeviceHashCriteria.HASH_BY_ID);
        list.add(MobileDeviceHashCriteria.HASH_BY_NAME);
        list.add(MobileDeviceHashCriteria.HASH_BY_UUID);
        list.add(MobileDeviceHashCriteria.HASH_BY_APNS_TOKEN);
        list.add(MobileDeviceHashCriteria.HASH_BY_WIFI_MAC);
        list.add(MobileDeviceHashCriteria.HASH_BY_BLUETOOTH_MAC);
        list.add(MobileDeviceHashCriteria.HASH_BY_SERIAL_NUMBER);

        return list;
    }


    // Cached UDID lookup built from the two factory methods below. Unlike getMobileDeviceByUDID,
    // it does not check for blank input first.
    public MobileDevice getDeviceByUUID(String uuid)
    {
        return objectManager.getItem(getUUIDSelector(uuid), getUUIDRequest(uuid));
    }

    // Case-insensitive match, hashed by the given string's hashCode.
    private CRUDObjectSelector<MobileDevice> getUUIDSelector(String uuid)
    {
        final String finalUUID = uuid;
        CRUDObjectSelector<MobileDevice> output = new CRUDObjectSelector<MobileDevice>()
        {
            @Override
            public boolean matches(MobileDevice object)
            {
                return object.getUdid().equalsIgnoreCase(finalUUID);
            }

            @Override
            public CRUDObjectHashCriteria<MobileDevice> getHashCriteria()
            {
                return MobileDeviceHashCriteria.HASH_BY_UUID;
            }

            @Override
            public int getHashKey()
            {
                return finalUUID.hashCode();
            }
        };

        return output;
    }

    // On a cache miss, loads the first device whose mobile_devices.udid equals the string, at
    // shell depth.
    private CRUDObjectRequest<MobileDevice> getUUIDRequest(String uuid)
    {
        final String finalUUID = uuid;
        CRUDObjectRequest<MobileDevice> output = new CRUDObjectRequest<MobileDevice>()
        {
            @Override
            public MobileDevice requestObject()
            {
                PreparedStatement ps = null;
                ResultSet rs = null;
                MobileDevice device = null;

                int buildingId = -1;
                int departmentId = -1;

                try
                {
                    String sqlString = getMobileDeviceJoinedQuery() + " WHERE mobile_devices.udid = ?";
                    ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                    ps.setString(1, finalUUID);
                    rs = DataSource.executeQuery(ps);

                    if (rs.next())
                    {
                        device = createDevice(rs);
                        device.addDetails(rs);

                        buildingId = getBuildingIdFromResultSet(rs);
                        departmentId = getDepartmentIdFromResultSet(rs);
                    }
                }
                catch (Exception e)
                {
                    jamfLog.error("Error looking up mobile device by udid \"" + finalUUID + "\"", e);
                }
                finally
                {
                    DataSource.closeResultSet(ps, rs);
                }

                populateBuildingAndDepartment(device, buildingId, departmentId);

                return device;
            }
        };

        return output;
    }

    // Builds what self service shows for a device and user: in-scope apps, eBooks and
    // configuration profiles, each with an install status, plus whether an MDM profile update
    // should be offered. Each category has its own catch, so a naming error in one leaves the
    // others filled.
    public AvailableSelfServiceObjects getSelfServiceObjects(MobileDevice md, String username)
    {
        // create the object
        AvailableSelfServiceObjects availableObject = new AvailableSelfServiceObjects();

        // get in scope objects
        DeployableTarget target = new DeployableTarget();
        // The scope target holds both device and user, since scope may depend on either.
        target.setMobileDevice(md);
        User user = UserHelper.getUserByUsername(username);
        if(user == null)
        {
            // if the user isn't found then it is possible that this device has never checked in, so
            // no JSS user has been created. In this case, just make a new user with only a username
            user = new User();
            user.setUsername(username);
        }
        target.setUser(user);

        // iterate through apps
        try
        {
            // The third argument of getInScope is passed as true for all three categories.
            List<MobileDeviceApp> inScopeApps = DeployableObject.getInScope(target, MobileDeviceAppHelper.getMobileDeviceApps(), true);
            for(MobileDeviceApp app : inScopeApps)
            {
                // Status precedence comes from getAppStatus.
                AvailableSelfServiceObjects.SSDeployableStatus status = getAppStatus(md, app);
                availableObject.getIosApps().add(new AvailableSelfServiceObjects.DeployableWithStatus(app, status));
            }
        }
        // something went horribly wrong
        catch(NamingException e)
        {
            jamfLog.error("Error looking up mobile device apps for mobile device: " + md.getId() + ". Reason: " + e.getMessage());
        }

        // iterate through ebooks
        try
        {
            // eBooks are filtered first, then given a status.
            List<EBook> inScopeEBooks = DeployableObject.getInScope(target, EBookHelper.getEBooks(), true);
            for(EBook ebook : inScopeEBooks)
            {
                // Starts as shown. Each rule below can hide the book.
                boolean avail = true;

                // Don't show ebooks that get installed automatically as managed
                if(ebook.isInstalledAutomatically() && ebook.canInstallAsManaged(md))
                {
                    avail = false;
                }

                //Don't show inhouse books that don't have file available
                if(ebook.isInHouse())
                {
                    // An in-house book stays visible only if its file is available to this device.
                    avail &= ebook.isFileAvailable(md);
                }

                // add the objects here if they are available
                if(avail)
                {
                    AvailableSelfServiceObjects.SSDeployableStatus status;
                    // Managed eBooks report installed, update or not-installed state. Other books
                    // are only marked available.
                    if(ebook.isDeployAsManagedEbook())
                    {
                        if(md.isEBookInstalled(ebook))
                        {
                            // An update is checked only for installed books.
                            status = md.isEBookUpdateNeeded(ebook) ? AvailableSelfServiceObjects.SSDeployableStatus.UPDATE_NEEDED : AvailableSelfServiceObjects.SSDeployableStatus.INSTALLED;
                        }
                        else
                        {
                            status = AvailableSelfServiceObjects.SSDeployableStatus.NOT_INSTALLED;
                        }
                    }
                    else
                    {
                        status = AvailableSelfServiceObjects.SSDeployableStatus.AVAILABLE;
                    }
                    availableObject.getEbooks().add(new AvailableSelfServiceObjects.DeployableWithStatus(ebook, status));
                }
            }
        }
        // something went horribly wrong
        catch(NamingException e)
        {
            jamfLog.error("Error looking up eBooks for mobile device: " + md.getId() + ". Reason: " + e.getMessage());
        }

        // iterate through config profiles
        try
        {
            // populate the config profiles and pending profiles
            List<IOSConfigurationProfile> inScopeProfiles = DeployableObject.getInScope(target, IOSConfigurationProfileHelper.getProfiles(), true);
            for(IOSConfigurationProfile profile : inScopeProfiles)
            {
                // Only profiles with deployment method 1 are listed. The others are left out
                // entirely.
                if (profile.getDeploymentMethod() == 1)
                {
                    // Precedence is pending, then update needed, then installed, then not
                    // installed. Pending and update-needed profiles also go into their own lists.
                    if (md.isProfilePending(profile))
                    {
                        // if they're pending, this is easy. They'll be added to the pending profiles list and skip the rest of the lists
                        availableObject.getPendingProfiles().add(profile);
                        availableObject.getProfiles().add(new AvailableSelfServiceObjects.DeployableWithStatus(profile, AvailableSelfServiceObjects.SSDeployableStatus.PENDING));
                    }
                    else if (md.isProfileUpdateNeeded(profile))
                    {
                        // Profiles that need an update are also offered as available.
                        availableObject.getAvailableProfiles().add(profile);
                        availableObject.getProfiles().add(new AvailableSelfServiceObjects.DeployableWithStatus(profile, AvailableSelfServiceObjects.SSDeployableStatus.UPDATE_NEEDED));
                    }
                    else if (md.isProfileInstalled(profile))
                    {
                        availableObject.getProfiles().add(new AvailableSelfServiceObjects.DeployableWithStatus(profile, AvailableSelfServiceObjects.SSDeployableStatus.INSTALLED));
                    }
                    else
                    {
                        // Not-installed profiles go to the available list and are shown with
                        // NOT_INSTALLED.
                        availableObject.getAvailableProfiles().add(profile);
                        availableObject.getProfiles().add(new AvailableSelfServiceObjects.DeployableWithStatus(profile, AvailableSelfServiceObjects.SSDeployableStatus.NOT_INSTALLED));
                    }
                }
            }
        }
        catch(NamingException e)
        {
            jamfLog.error("Error looking up config profiles for mobile device: " + md.getId() + ". Reason: " + e.getMessage());
        }

        // Offered only when the self-service setting asks for it and the access-rights settings
        // mark the device as eligible.
        availableObject.setMDMProfileUpdateNeeded(
                MobileDeviceSelfServiceHelper.getMobileDeviceSelfService().isPromptToUpdateMDMProfile() && MDMAccessRightsHelper.getMdmAccessRights().isDeviceEligibleForUpdate(md)
        );

        return availableObject;
    }

    // Pending wins over update, and update over install state. An app that is neither pending nor
    // needs an update is installed or not installed.
    private AvailableSelfServiceObjects.SSDeployableStatus getAppStatus(MobileDevice md, MobileDeviceApp app)
    {
        if(md.isAppPending(app))
        {
            return AvailableSelfServiceObjects.SSDeployableStatus.PENDING;
        }
        else if(md.isAppUpdateNeeded(app))
        {
            return AvailableSelfServiceObjects.SSDeployableStatus.UPDATE_NEEDED;
        }
        else if (!md.isAppInstalled(app))
        {
            return AvailableSelfServiceObjects.SSDeployableStatus.NOT_INSTALLED;
        }
        else
        {
            return AvailableSelfServiceObjects.SSDeployableStatus.INSTALLED;
        }
    }

    // Full recalculation of the device's group memberships.
    public static void recalculateGroupMembership(MobileDevice mobileDevice)
    {
        MobileDeviceGroup.recalculateDeviceMembership(mobileDevice);
    }

    // The true flag restricts the recalculation to the device's site.
    public static void recalculateGroupMembershipForDeviceSite(MobileDevice mobileDevice)
    {
        MobileDeviceGroup.recalculateDeviceMembership(mobileDevice, true);
    }

    // Replaces the extension attribute rows of the current report with the device's in-memory
    // values, along with a parsed date for each.
    public static void updateExtensionAttributes(MobileDevice mobileDevice)
    {
        PreparedStatement ps = null;
        try
        {
            // Old values for this report are deleted first, so attributes removed from the device
            // disappear.
            String DELETE_EAS = "DELETE FROM mobile_device_extension_attribute_values WHERE report_id=?";
            ps = DataSource.prepareStatementForExecute(DELETE_EAS);
            ps.setInt(1, mobileDevice.getReportID());

            DataSource.execute(ps);

            DataSource.closeStatement(ps);
            // One row per attribute, sent as a single batch.
            String INSERT_EAS = "INSERT INTO mobile_device_extension_attribute_values "
                    + "(report_id, mobile_device_extension_attribute_id, value_on_client, date_value_epoch)  "
                    + "VALUES(?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(INSERT_EAS);
            List<MobileDeviceExtensionAttribute> eas = mobileDevice.getExtensionAttributes();
            for(MobileDeviceExtensionAttribute ea : eas)
            {
                ps.setInt(1, mobileDevice.getReportID());
                ps.setInt(2, ea.getID());
                ps.setString(3, ea.getValueOnClient());
                // The value is also parsed as a date through DateUtils, so date-type attributes
                // can be compared numerically.
                ps.setLong(4, DateUtils.getStandardDateInMillis(ea.getValueOnClient()));
                ps.addBatch();
            }

            // An empty attribute list sends an empty batch.
            DataSource.executeBatch(ps);
        }
        catch(Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    // Returns a blank device whose class comes from the type's helper.
    public static MobileDevice createDevice(final MobileDeviceTypes type)
    {
        return getInstance(type.getHelperClass()).createNewObject();
    }

    // Picks the helper from the row's model_identifier and lets it build the object from the row.
    // The cast to T is unchecked.
    private T createDevice(ResultSet rs) throws SQLException
    {
        final MobileDeviceTypes type = getDeviceType(rs);
        final MobileDeviceHelper<T> helper = getInstance(type.getHelperClass());

        // The chosen helper may differ from this one.
        return helper.createNewObject(rs);
    }

    // Picks the class from the shell's model identifier, then copies the shell into the new device
    // through inflate.
    public static MobileDevice createDevice(final MobileDeviceShell shell)
    {
        final MobileDeviceTypes type = MobileDeviceTypes.findByModelId(shell.getModelIdentifier());
        final MobileDevice device = getInstance(type.getHelperClass()).createNewObject();
        // inflate is called on the device itself.
        device.inflate(shell);
        return device;
    }

    // Reads model_identifier from the row. If that column cannot be read, modelId stays empty and
    // is still passed to findByModelId.
    public static MobileDeviceTypes getDeviceType(ResultSet rs)
    {
        String modelId = "";
        try
        {
            modelId = rs.getString("model_identifier");
        }
        catch(SQLException e)
        {
            //Ignore
        }
        // Resolution is left to MobileDeviceTypes.
        return getDeviceType(modelId);
    }

    // Resolution is left to MobileDeviceTypes.
    public static MobileDeviceTypes getDeviceType(String modelId)
    {
        return MobileDeviceTypes.findByModelId(modelId);
    }

    // Installed profiles of one report, sorted by display name. A negative report ID returns an
    // empty list without a query.
    public static List<MobileDeviceInstalledProfile> lookupConfigurationProfiles(int reportID) {
        List<MobileDeviceInstalledProfile> profiles = new LinkedList<MobileDeviceInstalledProfile>();

        // Negative IDs mark devices without a report.
        if (reportID < 0) {
            return profiles;
        }

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // The report ID is bound as a parameter.
            String SQL_STRING = "SELECT * FROM mobile_device_installed_profiles WHERE report_id = ? ORDER BY display_name";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, reportID);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                MobileDeviceInstalledProfile ip = new MobileDeviceInstalledProfile();
                ip.setDisplayName(rs.getString("display_name"));
                ip.setUuid(rs.getString("payload_uuid"));
                ip.setIdentifier(rs.getString("payload_identifier"));
                ip.setVersion(rs.getString("payload_version"));
                ip.setLastInstallEpoch(rs.getLong("last_install_epoch"));
                ip.setPayloadRemovalDisallowed(rs.getInt("removal_disallowed") == 1);
                profiles.add(ip);
            }

        } catch (Exception t) {
            jamfLog.error("Error looking up configuration profiles", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return profiles;
    }

    // Highest report below the given one with total_seconds above 0. Reports 5, 8 and 11 with 11
    // given give 8; none give -1.
    public static int getPreviousReportID(int mobileDeviceID, int reportID) {

        int prevReportID = -1;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // MAX over no rows gives one NULL row, which wasNull handles.
            String SQL_STRING = "SELECT MAX(report_id) FROM reports WHERE mobile_device_id = ? AND total_seconds > 0 AND report_id < ?";

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, mobileDeviceID);
            ps.setInt(2, reportID);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                prevReportID = rs.getInt(1);
                // A NULL result becomes -1 rather than getInt's 0.
                if (rs.wasNull()) {
                    prevReportID = -1;
                }
            }

        } catch (Exception t) {
            jamfLog.error("Unable to get previous report id", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return prevReportID;
    }

    // Drops devices whose report ID is negative, which marks a device with no report.
    public static <T extends MobileDeviceShell> void removeInvalidReportIDs(List<T> matchingMobileDevices) {
        CollectionUtils.remove(
                matchingMobileDevices,
                new Selector<T>() {
                    @Override
                    public boolean matches(T device) {
                        // Matching devices are the ones removed.
                        return device.getReportID() < 0;
                    }
                });
    }

    /**
     * Removes Personal Devices from the given list
     *
     * @param matchingMobileDevices List to remove Personal Devices from
     */
    @Deprecated
    public static void removePersonalDevices(List<MobileDeviceShell> matchingMobileDevices) {
        // Keeps the non-personal devices in their order and refills the caller's list in place.
        List<MobileDeviceShell> objectsToKeep = new LinkedList<MobileDeviceShell>();
        for (MobileDeviceShell md : matchingMobileDevices) {
            if (!md.isPersonal()) {
                objectsToKeep.add(md);
            }
        }
        // The list is cleared and refilled, so the caller's own list reference sees the result.
        matchingMobileDevices.clear();
        matchingMobileDevices.addAll(objectsToKeep);
    }

    /**
     * Removes Personal Devices from the given list
     *
     * @param matchingMobileDevices List to remove Personal Devices from
     */
    public static void removePersonalDevicesFromList(List<MobileDevice> matchingMobileDevices) {
        // Same filter as removePersonalDevices, typed for full devices.
        List<MobileDevice> objectsToKeep = new LinkedList<MobileDevice>();
        for (MobileDevice md : matchingMobileDevices) {
            if (!md.isPersonal()) {
                objectsToKeep.add(md);
            }
        }
        matchingMobileDevices.clear();
        matchingMobileDevices.addAll(objectsToKeep);
    }

    /**
     * Removes Institutional Devices from the given list
     *
     * @param matchingMobileDevices List to remove Institutional Devices from
     */
    public static <T extends MobileDeviceShell> void removeInstitutionalDevices(List<T> matchingMobileDevices) {
        // The inverse filter: only personal devices are kept.
        List<T> objectsToKeep = new LinkedList<T>();
        for (T md : matchingMobileDevices) {
            if (md.isPersonal()) {
                objectsToKeep.add(md);
            }
        }
        matchingMobileDevices.clear();
        matchingMobileDevices.addAll(objectsToKeep);
    }

    /**
     * Given a list of mobile device IDs filter the list to contain only managed ones.
     *
     * @param mobileDeviceIDs list of ids to filter
     * @return the filtered list
     */
    public static Collection<Integer> getManagedMobileDeviceIDs(Collection<Integer> mobileDeviceIDs) {
        // IDs come back in database order, not input order.
        List<Integer> results = new LinkedList<Integer>();

        // The IN clause is built by SQLUtils from the given IDs as text.
        String sql = "SELECT mobile_device_id FROM mobile_devices_denormalized WHERE is_managed=1 AND mobile_device_id IN " + SQLUtils.generateInClause(mobileDeviceIDs);

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                results.add(rs.getInt("mobile_device_id"));
            }
        } catch (Exception t) {
            jamfLog.error("Error filtering mobile device IDs by is_managed", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return results;
    }

    // Loads the command lists just before a device view is shown.
    @Override
    public void readyForObjectView(T mobileDevice) {
        fillMDMCommands(mobileDevice);
    }


    // Per-OS-version device counts, grouped by managed state, model family and multi-user. They
    // are produced only when the parent object's class is named MobileIOSDevice; other helpers
    // return null.
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // The class is matched by simple name, not by instanceof.
        if (!getParentObject().getClass().getSimpleName().equals("MobileIOSDevice")) {
            return null;
        }
        List<FreqWrapper> metrics = new ArrayList<FreqWrapper>();

        // Each query groups by os_version and labels rows with a platform prefix. All the queries
        // read the whole denormalized table.
        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.Managed,
                "SELECT COUNT(*) AS cnt," +
                        "CONCAT('iOS ',os_version) AS metricType FROM " +
                        "mobile_devices_denormalized WHERE is_managed = 1 " +
                        "GROUP BY os_version"));

        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.Unmanaged,
                "SELECT COUNT(*) AS cnt," +
                        "CONCAT('iOS ',os_version) AS metricType FROM " +
                        "mobile_devices_denormalized WHERE is_managed = 0 " +
                        "GROUP BY os_version"));

        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.ManagediPad,
                "SELECT COUNT(*) AS cnt," +
                        "CONCAT('iOS ',os_version) AS metricType FROM " +
                        "mobile_devices_denormalized WHERE is_managed = 1 " +
                        "AND model_identifier LIKE 'iPad%' " +
                        "GROUP BY os_version"));

        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.UnmanagediPad,
                "SELECT COUNT(*) AS cnt," +
                        "CONCAT('iOS ',os_version) AS metricType FROM " +
                        "mobile_devices_denormalized WHERE is_managed = 0 " +
                        "AND model_identifier LIKE 'iPad%' " +
                        "GROUP BY os_version"));

        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.ManagediPod,
                "SELECT COUNT(*) AS cnt," +
                        "CONCAT('iOS ',os_version) AS metricType FROM " +
                        "mobile_devices_denormalized WHERE is_managed = 1 " +
                        "AND model_identifier LIKE 'iPod%' " +
                        "GROUP BY os_version"));

        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.UnmanagediPod,
                "SELECT COUNT(*) AS cnt," +
                        "CONCAT('iOS ',os_version) AS metricType FROM " +
                        "mobile_devices_denormalized WHERE is_managed = 0 " +
                        "AND model_identifier LIKE 'iPod%' " +
                        "GROUP BY os_version"));

        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.ManagediPhone,
                "SELECT COUNT(*) AS cnt," +
                        "CONCAT('iOS ',os_version) AS metricType FROM " +
                        "mobile_devices_denormalized WHERE is_managed = 1 " +
                        "AND model_identifier LIKE 'iPhone%' " +
                        "GROUP BY os_version"));

        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.UnmanagediPhone,
                "SELECT COUNT(*) AS cnt," +
                        "CONCAT('iOS ',os_version) AS metricType FROM " +
                        "mobile_devices_denormalized WHERE is_managed = 0 " +
                        "AND model_identifier LIKE 'iPhone%' " +
                        "GROUP BY os_version"));

        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.ManagedAppleTV,
                "SELECT COUNT(*) AS cnt," +
                        "CONCAT('iOS ',os_version) AS metricType FROM " +
                        "mobile_devices_denormalized WHERE is_managed = 1 " +
                        "AND model_identifier LIKE 'AppleTV%' " +
                        "GROUP BY os_version"));

        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.UnmanagedAppleTV,
                "SELECT COUNT(*) AS cnt," +
                        "CONCAT('iOS ',os_version) AS metricType FROM " +
                        "mobile_devices_denormalized WHERE is_managed = 0 " +
                        "AND model_identifier LIKE 'AppleTV%' " +
                        "GROUP BY os_version"));

        // Android is whatever model matches none of the four Apple prefixes.
        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.ManagedAndroid,
                "SELECT COUNT(*) AS cnt," +
                        "CONCAT('Android ',os_version) AS metricType FROM " +
                        "mobile_devices_denormalized WHERE is_managed = 1 " +
                        "AND model_identifier NOT LIKE 'iPad%' " +
                        "AND model_identifier NOT LIKE 'iPod%'" +
                        "AND model_identifier NOT LIKE 'iPhone%'" +
                        "AND model_identifier NOT LIKE 'AppleTV%' " +
                        "GROUP BY os_version"));

        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.UnmanagedAndroid,
                "SELECT COUNT(*) AS cnt," +
                        "CONCAT('Android ',os_version) AS metricType FROM " +
                        "mobile_devices_denormalized WHERE is_managed = 0 " +
                        "AND model_identifier NOT LIKE 'iPad%' " +
                        "AND model_identifier NOT LIKE 'iPod%'" +
                        "AND model_identifier NOT LIKE 'iPhone%'" +
                        "AND model_identifier NOT LIKE 'AppleTV%'  " +
                        "GROUP BY os_version"));

        // Counts multi-user devices whether managed or not.
        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.Shared,
                "SELECT COUNT(*) AS cnt," +
                        "CONCAT('iOS ',os_version) AS metricType FROM " +
                        "mobile_devices_denormalized WHERE is_device_multiuser = 1 " +
                        "GROUP BY os_version"));
        return metrics;
    }

    // Every device ID from mobile_devices, as a set.
    public static Set<Integer> getAllMobileDeviceIds() {
        Set<Integer> results = new HashSet<Integer>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Reads the base table, so devices without a denormalized row are included.
        String sql = "SELECT mobile_device_id FROM mobile_devices";
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                results.add(rs.getInt("mobile_device_id"));
            }
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return results;
    }

    // Returns the decrypted value when tryDecrypt succeeds, otherwise the stored value unchanged,
    // so both encrypted and plain entries can be read.
    private static String decryptIfPossible(String value) {
        String decryptedStr = PasswordService.tryDecrypt(value);
        // A null result means the value could not be decrypted.
        if (decryptedStr != null) {
            return decryptedStr;
        }
        return value;
    }

    // Applies beacon proximities to each shell in place.
    public static void loadIBeaconProximities(Collection<MobileDeviceShell> matchingMobileDevices) {
        for (MobileDeviceShell device : matchingMobileDevices) {
            IBeaconHelper.applyIBeaconDeviceProximities(device);
        }
    }

    // Reads the push token and UDID of one device as a (token, udid) pair. Null when no row exists
    // or the query fails.
    public static Pair<String, String> lookupAPNTokenAndUDIDFromID(int id) {
        final String SQL = "SELECT apn_token, udid FROM mobile_devices WHERE mobile_device_id = ?";

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL);
            ps.setInt(1, id);

            rs = DataSource.executeQuery(ps);

            // At most one row is read.
            if (rs.next()) {
                return Pair.of(rs.getString("apn_token"), rs.getString("udid"));
            }
            // No row for this ID gives null.
            return null;
        } catch (SQLException e) {
            jamfLog.error("Failed looking up apn_token and udid from id: " + id, e);
            return null;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }
}
