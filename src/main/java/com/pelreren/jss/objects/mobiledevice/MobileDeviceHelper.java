package com.pelreren.jss.objects.mobiledevice;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.eventnotifications.events.MobileDeviceUnEnrolled;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.edu.EducationLookupServiceImpl;
import com.pelreren.jss.edu.EducationProfileMonitor;
import com.pelreren.jss.edu.EducationProfileMonitorImpl;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.events.EventLogHelper;
import com.pelreren.jss.frontend.enrollment.EnrollmentAssociationHelper;
import com.pelreren.jss.objectmanagement.ObjectManager;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.android.Android;
import com.pelreren.jss.objects.android.AndroidHelper;
import com.pelreren.jss.objects.appletv.AppleTV;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.attachment.FileAttachmentHelper;
import com.pelreren.jss.objects.inventory.LocationInformationHelper;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.pushnotification.PushCapableEndpoint;
import com.pelreren.jss.pushnotification.PushNotification;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.PasswordService;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;

@DependsOn({ AndroidHelper.class, MobileIOSDeviceHelper.class, AppleTVHelper.class })
public abstract class MobileDeviceHelper<T extends MobileDevice> extends CRUDHelper<T> {
    private static final Logger jamfLog = Logger.getLogger(MobileDeviceHelper.class);

    // One object cache for every helper subtype; update and delete keep it in step with the
    // database.
    protected static final ObjectManager<MobileDevice> objectManager = new ObjectManager<>(0, getHashMaps());
    protected final Logger logger = Logger.getLogger(getClass());
    protected EducationProfileMonitor educationProfileMonitor = EducationProfileMonitorImpl.getInstance();

    protected MobileDeviceHelper(T object) {
        super(object);
    }

    @SuppressWarnings("unchecked")
    public T inflate(MobileDeviceShell shell) {

        T device = createNewObject();

        // a saved shell that is not already a full device is loaded from the database first
        if (shell.getID() == -1 || shell instanceof MobileDevice)
            ;
        else
            device = (T) getMobileDeviceByID(shell.getID());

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

        device.setLocationInformation(shell.getLocationInformation());

        device.setSystemIntegrity(shell.getSystemIntegrity());

        return device;
    }

    public abstract T createNewObject();

    public abstract T createNewObject(ResultSet rs) throws SQLException;

    protected abstract boolean updateDeviceDetails(T device);

    protected abstract boolean updateDevice(T device, List<CRUDHelper.UpdateCriteria> criteria);

    protected abstract boolean lookupDeviceDetails(T device) throws SQLException;

    protected abstract boolean fillDeviceDetails(T device, ResultSet results) throws SQLException;

    protected abstract String getQuery();

    protected abstract String getBatchQuery();

    protected abstract String getManagedQuery();

    protected abstract PushNotification<?, ?> getCheckInNotification(PushCapableEndpoint device);

    protected ObjectManager<MobileDevice> getObjectManager() {
        return objectManager;
    }

    private static final DefaultMobileDeviceHelper defaultInstance = new DefaultMobileDeviceHelper();

    @SuppressWarnings("unchecked")
    public static <T extends MobileDevice> MobileDeviceHelper<T> getDefaultInstance() {
        return (MobileDeviceHelper<T>) (MobileDeviceHelper) defaultInstance;
    }

    @SuppressWarnings("unchecked")
    public static final <T extends MobileDevice, U extends MobileDeviceHelper<T>> MobileDeviceHelper<T> getInstance(
            Class<U> helperClass) {
        return (MobileDeviceHelper<T>) CRUDHelper.getCRUDHelper(helperClass);
    }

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

    protected static Map<String, String> modelNamesByCode = null;

    @Override
    protected boolean create(T mobileDevice) {
        PreparedStatement statement = null;
        try {

            // create a new blank device record
            String STATEMENT_INSERT = "INSERT INTO mobile_devices (initial_entry_date_epoch) VALUES (?)";
            statement = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            statement.setLong(1, DateUtils.now());
            mobileDevice.setID(DataSource.executeInsertAndReturnAutoID(statement));

            // Create an empty purchasing information record
            STATEMENT_INSERT = "INSERT INTO purchasing_information (mobile_device_id) VALUES (?)";
            statement = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
            statement.setInt(1, mobileDevice.getID());
            DataSource.execute(statement);

            // store the location info
            LocationInformationHelper.enterLocation(mobileDevice.getLocationInformation(), mobileDevice);
            // Once the location is stored it is marked unchanged, so the update that follows does
            // not write it a second time.
            mobileDevice.getLocationInformation().forceChangeOff();

            // The new row holds only its entry date; this update fills in every other column from
            // the object.
            update(mobileDevice);

        } catch (Exception e) {
            jamfLog.error("Error creating device", e);
            return true;
        } finally {
            DataSource.closeStatement(statement);
        }

        return true;
    }

    @Override
    protected T read(int ID) {
        return getDevice(ID);
    }

    @Override
    protected boolean update(T mobileDevice) {
        return update(mobileDevice, UpdateCriteria.values());
    }

    @Override
    protected boolean update(T mobileDevice, UpdateCriteria... c) {
        List<UpdateCriteria> criteria = new ArrayList<UpdateCriteria>();
        Collections.addAll(criteria, c);
        PreparedStatement statement = null;

        boolean output = false;
        try {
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
            // Each value below is bound by position, so its order must match the SET list above,
            // with mobile_device_id last for the WHERE clause; adding or moving a column means
            // moving its setter too.
            statement = DataSource.prepareStatementForExecute(SQL_STRING);
            int i = 1;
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

            // A missing certificate is stored as a null column instead of being encoded.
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
            // The TV password is encrypted before it is stored.
            statement.setString(i++, PasswordService.encrypt(mobileDevice.getTvPassword()));
            statement.setInt(i++, mobileDevice.isBleCapable() ? 1 : 0);
            statement.setInt(i++, mobileDevice.isLocationServicesEnabled() ? 1 : 0);
            statement.setInt(i++, mobileDevice.getDeviceName().getDeviceNameType().getValue());
            statement.setString(i++, mobileDevice.getManagedName());
            statement.setInt(i++, mobileDevice.isMultiUser() ? 1 : 0);
            statement.setInt(i++, mobileDevice.getMaximumResidentUsers());
            statement.setInt(i++, mobileDevice.isMDMLostModeEnabled() ? 1 : 0);
            // The lost location time is stored as epoch milliseconds.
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

        // The subtype's own tables, the shared object cache and the education monitor are only
        // touched when the main row was written, so a failed update leaves them all unchanged.
        if (output) {
            updateDevice(mobileDevice, criteria);

            objectManager.updateItem(mobileDevice);

            educationProfileMonitor.updateDevice(mobileDevice.getID());
        }
        return output;
    }

    @Override
    protected boolean delete(T mobileDevice) {
        boolean output = false;

        List<Integer> reportIDs = new ArrayList<Integer>();

        List<String> tablesWithMobileDeviceID = new ArrayList<String>();
        List<String> tablesWithReportID = new ArrayList<String>();
        List<String> tablesWithDeviceID = new ArrayList<String>();

        tablesWithMobileDeviceID.add("purchasing_information");
        tablesWithMobileDeviceID.add("location_history");
        tablesWithMobileDeviceID.add("reports");
        tablesWithMobileDeviceID.add("mobile_devices_denormalized");
        tablesWithMobileDeviceID.add("mobile_devices");
        tablesWithMobileDeviceID.add("mobile_device_activation_lock");
        tablesWithMobileDeviceID.add("os_updates_status");
        tablesWithMobileDeviceID.add("shared_device_users");

        tablesWithReportID.add("mobile_device_installed_profiles");
        tablesWithReportID.add("mobile_device_installed_applications");
        tablesWithReportID.add("mobile_device_installed_provisioning_profiles");
        tablesWithReportID.add("mobile_device_installed_certificates");
        tablesWithReportID.add("mobile_device_details");
        tablesWithReportID.add("mobile_device_extension_attribute_values");
        tablesWithReportID.add("android_device_details");
        tablesWithReportID.add("mobile_device_available_updates");

        tablesWithDeviceID.add("mobile_device_app_deployment_queue");
        tablesWithDeviceID.add("mobile_device_management_commands");

        PreparedStatement statement = null;
        try {

            String SQL_STRING = "SELECT report_id FROM reports WHERE mobile_device_id=?";
            statement = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            statement.setInt(1, mobileDevice.getID());
            ResultSet rs = DataSource.executeQuery(statement);

            while (rs.next()) {
                reportIDs.add(rs.getInt(1));
            }

            // The report IDs must be fully read before this result set is closed and the statement
            // reused for the deletes.
            DataSource.closeResultSet(statement, rs);

            // Rows in the report tables are removed before the reports rows that list their report
            // IDs, since once reports is cleared those IDs can no longer be found.
            if (!reportIDs.isEmpty()) {
                // One batched statement per table deletes every report of the device; for 3
                // reports and 8 tables that is 8 batches of 3 deletes each.
                for (String tableName : tablesWithReportID) {
                    SQL_STRING = "DELETE FROM " + tableName + " WHERE report_id=?";
                    statement = DataSource.prepareStatementForExecute(SQL_STRING);
                    for (Integer reportID : reportIDs) {
                        statement.setInt(1, reportID);
                        statement.addBatch();
                    }
                    DataSource.executeBatch(statement);
                }
            }

            for (String tableName : tablesWithMobileDeviceID) {
                SQL_STRING = "DELETE FROM " + tableName + " WHERE mobile_device_id=?";
                statement = DataSource.prepareStatementForExecute(SQL_STRING);
                statement.setInt(1, mobileDevice.getID());
                DataSource.execute(statement);
            }

            for (String tableName : tablesWithDeviceID) {
                SQL_STRING = "DELETE FROM " + tableName + " WHERE device_id=?";
                statement = DataSource.prepareStatementForExecute(SQL_STRING);
                statement.setInt(1, mobileDevice.getID());
                DataSource.execute(statement);
            }
            output = true;
        } catch (Exception e) {
            jamfLog.error(e, e);
            output = false;

        } finally {
            DataSource.closeStatement(statement);
        }

        // Attachments, group membership, scope, the cache entry and the unenroll event are only
        // handled when every table delete succeeded.
        if (output) {
            FileAttachmentHelper fileAttachmentHelper = SpringBridge.beans().getFileAttachmentHelper();
            for (FileAttachment attachment : mobileDevice.getAttachments()) {
                fileAttachmentHelper.unassignAttachmentToObject(attachment, mobileDevice);
            }

            MobileDeviceGroup.deleteDeviceMembership(mobileDevice);
            DeployableObject.deleteObjectFromScope(mobileDevice);
            objectManager.deleteItem(mobileDevice);

            // The unenroll event fires only for a managed device and only when some monitor is
            // registered for it, so no event object is built when nobody listens.
            if (mobileDevice.isManaged()
                && JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.MobileDeviceUnEnrolled)) {
                JAMFEventNotificationCenter.getInstance().eventOccurred(
                    new MobileDeviceUnEnrolled(mobileDevice.getEventObject()));
            }
        }

        // The cleanup steps from here on run whether or not the table deletes succeeded, so a
        // failed delete still drops certificates, push tokens, the enrollment link, the user link,
        // event targets and education data.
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

    public T getDevice(int id) {
        return lookupDevice(id);
    }

    public List<T> getDevices() {
        return lookupDevices();
    }

    // Full details are always loaded.
    public List<T> getDevices(Collection<Integer> deviceIDs) {
        return getDevices(deviceIDs, true);
    }

    public List<T> getDevices(Collection<Integer> deviceIDs, boolean lookupDetails) {
        return lookupDevices(deviceIDs, lookupDetails);
    }

    public List<T> getManagedDevices() {
        return lookupManagedDevices();
    }

    // Only managed devices whose IDs appear in the list are returned; the %batch% marker is filled
    // with those IDs.
    public List<T> getManagedDevices(List<Integer> deviceIDs) {
        return performDeviceLookup(getMobileDeviceJoinedQuery() + " "
            + "WHERE mobile_devices.is_managed=1 AND mobile_devices.mobile_device_id IN %batch%", deviceIDs);
    }

    public T getSimpleDevice(int id) {
        return lookupSimpleDevice(id);
    }

    public List<T> getSimpleDevices() {
        return lookupSimpleDevices();
    }

    public List<T> getManagedSimpleDevices() {
        return lookupManagedSimpleDevices();
    }

    public MobileDeviceShell getDeviceShell(int id) {
        return lookupDeviceShell(id);
    }

    public List<MobileDeviceShell> getDeviceShells(Collection<Integer> deviceIDs) {
        return lookupDeviceShells(deviceIDs);
    }

    public List<MobileDeviceShell> getManagedDeviceShells(Collection<Integer> deviceIDs) {
        return lookupManagedDeviceShells(deviceIDs);
    }

    // On a query error the error is logged and whatever IDs were read so far are returned,
    // possibly an empty list; the method never returns null.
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

    @SuppressWarnings("unchecked")
    private List<T> lookupDevices() {
        return (List<T>) (List) performDeviceLookup(getQuery());
    }

    private List<T> lookupDevices(Collection<Integer> deviceIDs) {
        return performDeviceLookup(getBatchQuery(), deviceIDs, true);
    }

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

    // This reads only the denormalized table. If no row matches, the result is null.
    private T lookupSimpleDevice(int id) {
        List<T> devices = performSimpleDeviceLookup("SELECT * FROM mobile_devices_denormalized "
            + "WHERE mobile_device_id=" + id);
        return devices.size() == 0 ? null : devices.get(0);
    }

    private List<T> lookupSimpleDevices() {
        return performSimpleDeviceLookup(getQuery());
    }

    private List<T> lookupManagedSimpleDevices() {
        return performSimpleDeviceLookup("SELECT * FROM mobile_devices_denormalized "
            + "WHERE is_managed=1");
    }

    // If no row matches, the result is null.
    private MobileDeviceShell lookupDeviceShell(int id) {
        List<MobileDeviceShell> shells = performDeviceShellLookup(getMobileDeviceJoinedQuery()
            + " WHERE mobile_devices.mobile_device_id=" + id);
        return shells.size() == 0 ? null : shells.get(0);
    }

    public List<MobileDeviceShell> lookupDeviceShells(Collection<Integer> deviceIDs) {
        return performDeviceShellLookup(getMobileDeviceJoinedQuery() + " "
            + "WHERE mobile_devices.mobile_device_id IN %batch%", deviceIDs);
    }

    public List<MobileDeviceShell> lookupManagedDeviceShells(Collection<Integer> deviceIDs) {
        return performDeviceShellLookup(getMobileDeviceJoinedQuery() + " "
            + "WHERE mobile_devices.is_managed=1 AND mobile_devices.mobile_device_id IN %batch%", deviceIDs);
    }

    // Only managed devices that are not personal and have at least one report, with last_report_id
    // above 0, are returned.
    public List<MobileDeviceShell> getManagedMobileDevicesForScope(Collection<Integer> ids) {
        return performDeviceShellLookup(getMobileDeviceJoinedQuery()
            + " WHERE mobile_devices_denormalized.is_managed=1 AND mobile_devices_denormalized.is_personal=0 "
            + "AND mobile_devices_denormalized.last_report_id > 0 AND mobile_devices_denormalized.mobile_device_id IN %batch%", ids);
    }
}
