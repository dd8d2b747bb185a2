package com.pelreren.jss.objects.mobiledevice;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.frontend.enrollment.EnrollmentAssociationHelper;
import com.pelreren.jss.objectmanagement.ObjectManager;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.android.AndroidHelper;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.attachmentassignment.AttachmentAssignment;
import com.pelreren.jss.objects.ibeacon.IBeaconHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.LocationInformationHelper;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformationHelper;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.objects.mobileiosdevice.SharedDeviceUserListHelperImpl;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.PasswordService;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.Logger;

/**
 * Names the device-type helpers this class depends on.
 */
@DependsOn(
        {
                AndroidHelper.class, MobileIOSDeviceHelper.class, AppleTVHelper.class
        }
)
public abstract class MobileDeviceHelper<T extends MobileDevice> extends CRUDHelper<T> {

    private static final Logger jamfLog = Logger.getLogger(MobileDeviceHelper.class);

    // Static, so one cache holds devices for every subclass of this helper.
    protected static final ObjectManager<MobileDevice> objectManager = new ObjectManager<MobileDevice>(
    		0,
            getHashMaps());

	protected final Logger logger = Logger.getLogger(getClass());

    private List<MobileDeviceShell> lookupAllDeviceShells() {
        return performDeviceShellLookup(getMobileDeviceJoinedQuery());

    }
    
    private List<MobileDeviceShell> lookupAllManagedDeviceShells() {
        // Same joined query as the full lookup, restricted to rows with is_managed = 1.
        return performDeviceShellLookup(getMobileDeviceJoinedQuery() + " WHERE mobile_devices.is_managed=1");
    }

    
    private List<MobileDevice> lookupAllDevices() {
    	throw new NotImplementedException();
    }
    
    private List<T> lookupAllManagedDevices() {
        return performSimpleDeviceJoinedLookup(getMobileDeviceJoinedQuery() + " WHERE mobile_devices.is_managed=1");
    }

    private List<MobileDevice> lookupAllSimpleDevices() {
    	throw new NotImplementedException();
    }
    
    private List<MobileDevice> lookupAllManagedSimpleDevices() {
    	throw new NotImplementedException();
    }
    
    // Building and department ids are gathered per device id while rows stream in and applied once
    // all shells exist. A repeated device id keeps the last row's values.
    private List<MobileDeviceShell> performDeviceShellLookup(String sql) {
        final Map<Integer, Integer> shellBuildingIds = new HashMap<Integer, Integer>();
        final Map<Integer, Integer> shellDepartmentIds = new HashMap<Integer, Integer>();
        
        List<MobileDeviceShell> shells = DataSource.batchSelect(sql, new DataSource.BatchSelector<MobileDeviceShell>() {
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
                    // A row that fails to map is logged and yields null instead of aborting the
                    // whole batch.
                    logger.error("Error looking up device shell: " + device, new Throwable());
                    return null;
                }
            }
        });
        
        
        populateBuildingAndDepartment(shells, shellBuildingIds, shellDepartmentIds);
        
        return shells;
    }

    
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
    
    private List<T> performSimpleDeviceLookup(String sql) {
        final Map<Integer, Integer> mobileDeviceBuildingIds = new HashMap<>();
        final Map<Integer, Integer> mobileDeviceDepartmentIds = new HashMap<>();
        
        List<T> mobileDevices = DataSource.batchSelect(sql, new DataSource.BatchSelector<T>(){
            @Override
            public T process(ResultSet rs) throws SQLException {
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

    // ResultSet.getInt returns 0 for SQL NULL, so a missing building or department arrives as 0,
    // not null.
    private static int getBuildingIdFromResultSet(ResultSet rs) throws SQLException{
    	return rs.getInt("building_id");
    }
    
    private static int getDepartmentIdFromResultSet(ResultSet rs) throws SQLException{
    	return rs.getInt("department_id");
    }
    
    // Matches each device to its collected ids by getID(), so ids must be set before this runs.
    private static void populateBuildingAndDepartment(Collection<? extends MobileDeviceShell> mobileDevices, Map<Integer, Integer> mobileDeviceBuildingIds, Map<Integer, Integer> mobileDeviceDepartmentIds) {
        for (MobileDeviceShell mobileDevice : mobileDevices) {
            Integer buildingId = mobileDeviceBuildingIds.get(mobileDevice.getID());
            Integer departmentId = mobileDeviceDepartmentIds.get(mobileDevice.getID());
            populateBuildingAndDepartment(mobileDevice, buildingId, departmentId);
        }
    }

    // Null devices are skipped; the ids are handed on unchanged, including null when a device had
    // no entry in the maps.
    private static void populateBuildingAndDepartment(MobileDeviceShell mobileDevice, Integer buildingId, Integer departmentId) {
        if (mobileDevice != null) {
            LocationInformation li = mobileDevice.getLocationInformation();
            LocationInformationHelper.populateLocationInformationBuildingAndDepartment(li, buildingId, departmentId);
        }
    }

    private List<T> performSimpleDeviceJoinedLookup(String sql) {
        final Map<Integer, Integer> mobileDeviceBuildingIds = new HashMap<>();
        final Map<Integer, Integer> mobileDeviceDepartmentIds = new HashMap<>();
        
        List<T> mobileDevices = DataSource.batchSelect(sql, new DataSource.BatchSelector<T>(){
            @Override
            public T process(ResultSet rs) throws SQLException {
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

    
    // Rows are mapped first and details filled afterwards, one getInstance lookup per device, so
    // mixed device types each get their own helper. A failed fill is logged and the device is
    // still returned.
    private List<MobileDevice> performDeviceLookup(String sql) {
        List<MobileDevice> devices = DataSource.batchSelect(sql, new DataSource.BatchSelector<MobileDevice>() {
            @Override
            public MobileDevice process(ResultSet rs) throws SQLException {
            	MobileDevice device = createDevice(rs);
            	fillMobileDeviceFromDenormalizedRecord(rs, device);

                return device;
            }
        });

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

    
    // With fillMobileDeviceDetails false, devices carry only what createDevice read from the row.
    private List<T> performDeviceLookup(String sql, Collection<Integer> deviceIDs, boolean fillMobileDeviceDetails) {
        List<T> devices = DataSource.batchSelect(sql, deviceIDs, new DataSource.BatchSelector<T>(){
            @Override
            public T process(ResultSet rs) throws SQLException {
            	T device = createDevice(rs);
                return device;
            }
        });
        
        if(fillMobileDeviceDetails){
            // Every device gets the helper resolved from the first device, so this path expects
            // all ids in one call to be of the same device type; the loop does nothing on an empty
            // result.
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
    
    // Loads report, enrollment date, purchasing, location, attachments, activation-lock code,
    // beacon proximities and shared users into an already-identified device. Any exception stops
    // the remaining steps and makes it return false; the caller only logs that result.
    public boolean fillMobileDeviceDetails(MobileDevice device) {
    	boolean success = true;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SQL_STRING = "SELECT last_report_id, last_enrolled_date_epoch, last_location_id FROM mobile_devices_denormalized WHERE mobile_device_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, device.getID());

            rs = DataSource.executeQuery(ps);
            if(rs.next()) {
                device.setReportID(rs.getInt("last_report_id"));
                device.setLastEnrolledDate(DateUtils.getGCFromEpoch(rs.getLong("last_enrolled_date_epoch")));
                device.setLocationID(rs.getInt("last_location_id"));
            }
            // Each step closes its statement and result set before ps and rs are reassigned, so
            // only the last pair is left for the finally block to close.
            DataSource.closeResultSet(ps, rs);

            // get last report id
            if(device.getReportID() <= 0) {
                SQL_STRING = "SELECT MAX(report_id) FROM reports WHERE mobile_device_id = ? AND total_seconds > 0";
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                ps.setInt(1, device.getID());

                rs = DataSource.executeQuery(ps);
                if(rs.next()) {
                    device.setReportID(rs.getInt(1));
                    // With no reports, MAX still returns one row holding NULL, and getInt reads
                    // that as 0; storing -1 makes "no report" explicit so the report-date and
                    // detail lookups below are skipped.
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
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                ps.setInt(1, device.getReportID());

                rs = DataSource.executeQuery(ps);
                if(rs.next()) {
                    device.setLastReportDate(DateUtils.getGCFromEpoch(rs.getLong("date_entered_epoch")));
                }
                DataSource.closeResultSet(ps, rs);
                
                getInstance(device).lookupDeviceDetails(device);
                
                
            }
            
            // purchasing information
            SQL_STRING = "SELECT * FROM purchasing_information WHERE mobile_device_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, device.getID());
            
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                device.setPurchasingInformation(new PurchasingInformation(rs));
            }
            
            DataSource.closeResultSet(ps, rs);
            
            // check the location
            if (device.getLocationID() <= 0) {
                // look up the most recent from location history
                SQL_STRING = "SELECT MAX(location_id) FROM location_history WHERE mobile_device_id = ?";
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                ps.setInt(1, device.getID());
                rs = DataSource.executeQuery(ps);
                if (rs.next()) {
                    device.setLocationID(rs.getInt(1));
                }
                DataSource.closeResultSet(ps, rs);
            }
            
            // -1 is what reaches populateBuildingAndDepartment when no locations row matches;
            // otherwise these come from that row, where getInt turns SQL NULL into 0.
            int buildingId = -1, departmentId = -1;
            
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
            
            AttachmentAssignment[] attachmentAssignments = SpringBridge.beans().getAttachmentAssignmentHelper().lookupAttachmentAssignmentsByObjectIdAndObjectType(device.getID(), "21");
            for(AttachmentAssignment attachmentAssignment : attachmentAssignments) {
                FileAttachment fileAttachment = SpringBridge.beans().getFileAttachmentHelper().getFileAttachmentFromAssignment(attachmentAssignment);
                device.getAttachments().add(fileAttachment);
            }
            
            SQL_STRING = "SELECT bypass_code_encrypted FROM mobile_device_activation_lock WHERE mobile_device_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, device.getID());
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                // The bypass code is held encrypted in the table and decrypted only when loaded
                // onto the device.
                device.setActivationLockBypassCode(PasswordService.decrypt(rs.getString("bypass_code_encrypted")));
            }
            DataSource.closeResultSet(ps, rs);
            
            IBeaconHelper.applyIBeaconDeviceProximities(device);
            // The shared-user list is keyed by the report id too, which is -1 when the device has
            // no report.
            if (device.isMultiUser()) {
            	device.setSharedMobileDeviceUsers(SharedDeviceUserListHelperImpl.getInstance().getDeviceSharedUserList(device.getID(), device.getReportID()));
            }
        } catch(Exception t){
            jamfLog.error( "Error filling up detailed mobile device", t);
            success = false;
        } finally{
            DataSource.closeResultSet(ps, rs);
        }
        
        // These run after the try block even when a query failed, so every device leaves here with
        // an enrollment association and a non-null User, an empty one if none is assigned.
        device.setEnrollmentObject(EnrollmentAssociationHelper.readAssociation(device));
        
        User u = UserHelper.getUserForObject(device);
        device.setUser( u == null ? new User() : u);
        
        return success;
    }

    
    // The name-type read throws when the device has no device name, and the catch below then skips
    // both updates. Both tables copy managed_device_name into display_name inside the database, so
    // no name value is bound here.
    public void setDeviceNameToManagedName(T mobileDevice) {
        PreparedStatement ps = null;
        try {
            mobileDevice.getDeviceName().getDeviceNameType();
            String UPDATE_ROW = "UPDATE mobile_devices_denormalized SET display_name=managed_device_name WHERE mobile_device_id=?";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
            int i = 1;
            ps.setInt(i++, mobileDevice.getID());
            DataSource.execute(ps);
            
            UPDATE_ROW = "UPDATE mobile_devices SET display_name=managed_device_name WHERE mobile_device_id=?";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
            i = 1;
            ps.setInt(i++, mobileDevice.getID());
            DataSource.execute(ps);

            // The cache is refreshed only after both table updates succeed; recalculate follows so
            // it sees the cached object.
            objectManager.updateItem(mobileDevice);

            recalculate(mobileDevice);
        } catch (Exception e) {
            jamfLog.error("Error updating denormalized record", e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

	// mobile_devices_denormalized and mobile_devices receive identical values in the same order.
	// Errors are logged, not thrown, so a failure after the first update leaves the two tables
	// different.
	public void updateManagedName(T mobileDevice) {
	    PreparedStatement ps = null;
	    try {
	        DeviceNameType deviceNameType = mobileDevice.getDeviceName().getDeviceNameType();
	        String UPDATE_ROW = "UPDATE mobile_devices_denormalized SET device_name_type=?, managed_device_name=? WHERE mobile_device_id=?";
	        ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
	        int i = 1;
	        ps.setInt(i++, deviceNameType.getValue());
	        ps.setString(i++, mobileDevice.getDeviceName().getDeviceNameValue());
	        ps.setInt(i++, mobileDevice.getID());
	        DataSource.execute(ps);
	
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

    

	// Both tables must stay in step column for column; adding a column here means adding it to
	// both statements and both bind lists in the same position.
	public void updateGeneral(T mobileDevice) {
        PreparedStatement ps = null;
        try {
        	DeviceNameType deviceNameType = mobileDevice.getDeviceName().getDeviceNameType();

            String UPDATE_ROW = "UPDATE mobile_devices_denormalized SET asset_tag=?, " +
                                    "tv_password=?, device_name_type=?, managed_device_name=?, " +
                                    "ble_capable=?, location_services_enabled=? WHERE mobile_device_id=?";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
            int i = 1;
            ps.setString(i++, mobileDevice.getAssetTag());
            // The TV password is stored only in encrypted form, in both tables.
            ps.setString(i++, PasswordService.encrypt(mobileDevice.getTvPassword() ));
            ps.setInt(i++, deviceNameType.getValue());
            ps.setString(i++, mobileDevice.getDeviceName().getDeviceNameValue());
            ps.setInt(i++, mobileDevice.isBleCapable() ? 1 : 0);
            ps.setInt(i++, mobileDevice.isLocationServicesEnabled() ? 1 : 0);
            ps.setInt(i++, mobileDevice.getID());
            DataSource.execute(ps);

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

    // The purchasing_information row is written by the helper first; this method then mirrors the
    // values into the denormalized table only.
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
	        // Dates are stored as epoch milliseconds taken from each Calendar. A null date throws,
	        // which is caught, and the denormalized update is skipped.
	        ps.setLong(i++, mobileDevice.getPurchasingInformation().getLeaseDate().getTime().getTime());
	        ps.setLong(i++, mobileDevice.getPurchasingInformation().getPoDate().getTime().getTime());
	        ps.setLong(i++, mobileDevice.getPurchasingInformation().getWarrantyDate().getTime().getTime());
	        ps.setString(i++, mobileDevice.getPurchasingInformation().getPurchasePrice());
	        ps.setInt(i++, mobileDevice.getPurchasingInformation().getLifeExpectancy());
	        ps.setString(i++, mobileDevice.getPurchasingInformation().getPurchasingAccount());
	        ps.setString(i++, mobileDevice.getPurchasingInformation().getPurchasingContact());
	        // Thirteenth and last parameter, so i is not advanced.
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


}
