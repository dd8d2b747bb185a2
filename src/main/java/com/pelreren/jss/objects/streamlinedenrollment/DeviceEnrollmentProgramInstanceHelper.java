/*
 * Loads and saves device enrollment program instances with plain JDBC statements and keeps every
 * instance in a static list shared by all helper objects. refresh rebuilds that list from the
 * table in name order, and the static lookups by id, name, token, site and select options all read
 * from it, building it on first use. read and refresh take the supervision identity id from each
 * row but fetch the certificate only after the result set is closed. create inserts a default row
 * to get an id and then fills it through update, which also pushes the instance's site onto linked
 * prestages.
 */
package com.pelreren.jss.objects.streamlinedenrollment;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.certificate.CertificateHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.streamlinedenrollment.mobiledevice.MobileDevicePrestage;
import com.pelreren.jss.objects.streamlinedenrollment.mobiledevice.MobileDevicePrestageHelper;
import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.TokenFileBean;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.Selector;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DeviceEnrollmentProgramInstanceHelper extends CRUDHelper<DeviceEnrollmentProgramInstance> {

    private static Logger jamfLog = Logger.getLogger(DeviceEnrollmentProgramInstanceHelper.class);
    /**
     * Null until the first refresh; refresh replaces the whole list in one assignment, and
     * getInstances triggers that refresh while the list is still null.
     */
    private static List<DeviceEnrollmentProgramInstance> instances = null;
    

    
    public DeviceEnrollmentProgramInstanceHelper() {
        super(new DeviceEnrollmentProgramInstance());
    }

    public DeviceEnrollmentProgramInstanceHelper(DeviceEnrollmentProgramInstance object) {
        super(object);
    }
    
    @Override
    protected boolean create(DeviceEnrollmentProgramInstance object) {
        PreparedStatement ps = null;
        
        try {
            String STATEMENT_INSERT = "INSERT INTO device_enrollment_program_instances () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            object.setID(DataSource.executeInsertAndReturnAutoID(ps));
            if (!this.update(object)) {
                return false;
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
            // Any failure is logged and the method returns false.
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        
        return true;
    }

    @Override
    public DeviceEnrollmentProgramInstance read(int id) {
        // getInstanceByID reads the static cache, so on first use this single-row read first loads
        // the whole table.
        DeviceEnrollmentProgramInstance cached = getInstanceByID(id);
        DeviceEnrollmentProgramInstance instance = null;
        int supervisionIdentityId = -1;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM device_enrollment_program_instances WHERE device_enrollment_program_instance_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                if (cached != null) {
                    // When the instance is already cached, its OAuthorizer is handed to the new
                    // object so it carries over; otherwise the row alone builds the instance.
                    instance = new DeviceEnrollmentProgramInstance(rs, cached.getOAuthorizer());
                } else {
                    instance = new DeviceEnrollmentProgramInstance(rs);
                }
                // If reading the identity column throws, the instance already built is returned
                // without an identity; with no matching row, instance stays null and read returns
                // null.
                supervisionIdentityId = getSupervisionIdentityByResultSet(rs);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        populateSupervisionIdentity(instance, supervisionIdentityId);

        return instance;
    }
    
    @Override
    protected boolean update( DeviceEnrollmentProgramInstance instance ) {
        boolean output = false;
        PreparedStatement ps = null;
        
        try {
            // The eighteen SET placeholders plus the id in the WHERE clause must stay in the same
            // order as the setter calls below; the consumer and access secrets are written
            // encrypted through PasswordService.
            String SQL_STRING = "UPDATE device_enrollment_program_instances SET name=?, server_name=?, server_uuid=?, admin_id=?, org_name=?, org_email=?, org_phone=?, org_address=?, consumer_key=?, consumer_secret_encrypted=?, access_token=?, access_secret_encrypted=?, access_token_expiry_date_epoch=?, uploaded_token_name = ?, request_cursor=?, request_cursor_epoch=?, last_full_fetch_devices_epoch=?, supervision_identity_id=? WHERE device_enrollment_program_instance_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setString( 1, instance.getName() );
            ps.setString( 2, instance.getServerName() );
            ps.setString( 3, instance.getServerUuid() );
            ps.setString( 4, instance.getAdminId() );
            ps.setString( 5, instance.getOrgName() );
            ps.setString( 6, instance.getOrgEmail() );
            ps.setString( 7, instance.getOrgPhone() );
            ps.setString( 8, instance.getOrgAddress() );
            ps.setString( 9, instance.getConsumerKey() );
            ps.setString( 10, PasswordService.encrypt(instance.getConsumerSecret()) );
            ps.setString( 11, instance.getAccessToken() );
            ps.setString( 12, PasswordService.encrypt(instance.getAccessSecret() ) );
            // Stored as milliseconds; a null expiry or, below, a null supervision identity throws
            // inside the try, so the update is logged and returns false.
            ps.setLong( 13, instance.getAccessTokenExpiry().getTimeInMillis());
            ps.setString( 14, instance.getUploadedTokenName() );
            ps.setString( 15, instance.getCursor() );
            ps.setLong( 16, instance.getCursorDate() );
            ps.setLong( 17, instance.getLastFullFetchDevices() );
            ps.setInt( 18, instance.getSupervisionIdentity().getID());
            ps.setInt( 19, instance.getID() );
            
            DataSource.execute(ps);
            
            output = true;
        } catch (Exception t ) {
            jamfLog.error( "Error updating device enrollment program instance", t );
        } finally {
            DataSource.closeStatement(ps);
        }
        // Runs whether or not the UPDATE succeeded; the return value reflects only the UPDATE.
        updateAssignedPrestagesSite(instance);
        
        return output;
    }

    /**
     * JDBC getInt returns 0 for a SQL NULL, so a missing identity shows up as 0 rather than -1.
     */
    private int getSupervisionIdentityByResultSet(ResultSet rs) throws SQLException{
        return rs.getInt("supervision_identity_id");
    }

    /**
     * The map is keyed by instance id and is filled by refresh with one entry for each instance it
     * builds.
     */
    private void populateSupervisionIdentity(List<DeviceEnrollmentProgramInstance> instances, Map<Integer, Integer> supervisionIdentityIds) {
        for (DeviceEnrollmentProgramInstance instance : instances) {
            int supervisionIdentityId = supervisionIdentityIds.get(instance.getID());
            populateSupervisionIdentity(instance, supervisionIdentityId);
        }
    }

    private void populateSupervisionIdentity(DeviceEnrollmentProgramInstance instance, int supervisionIdentityId) {
        try {
            // -1 means no identity id was read; a failed certificate lookup is only logged as a
            // warning and leaves the instance's identity unchanged.
            if (instance != null && supervisionIdentityId != -1) {
                instance.setSupervisionIdentity(new CertificateHelper().getCertificate(supervisionIdentityId));
            }
        } catch (Exception e) {
            jamfLog.warn("Issue setting supervision identity on device enrollment program instance", e);
        }
    }

    private void updateAssignedPrestagesSite(DeviceEnrollmentProgramInstance instance) {
        // Scans every prestage and, for those linked to this instance by equals, passes the
        // instance's site to SiteHelper; only a real site, with an id other than -1, is also set
        // as the enrollment site and saved with a null account.
        for (MobileDevicePrestage prestage : MobileDevicePrestageHelper.getPrestages()) {
            if (instance.equals(prestage.getDeviceEnrollmentProgramInstance())) {
                Site site = instance.getSite();
                SiteHelper.updateSiteForObject(prestage, new Site[]{site});
                if (site.getID() != -1) {
                    prestage.setEnrollmentSite(site);
                    prestage.update(null);
                }
            }
        }
    }

    @Override
    protected boolean delete( DeviceEnrollmentProgramInstance object ) {
        // Never reset to false, so the method returns true when any of the three statements
        // succeeds.
        boolean output = false;
        
        PreparedStatement ps = null;
       
        
        try {
            // The three deletes run as separate statements, each with its own try, so a failure in
            // one still lets the others run.
            String SQL_STRING = "DELETE FROM device_enrollment_program_instances WHERE device_enrollment_program_instance_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, object.getID());
            DataSource.execute(ps);
            output = true;
        } catch ( Exception t ) {
            jamfLog.error( t, t );
        } finally {
            DataSource.closeStatement(ps);
        }

        try {
            // Removes the device rows recorded under this instance's id.
            String SQL_STRING = "DELETE FROM device_enrollment_program_devices WHERE device_enrollment_program_instance_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, object.getID());
            DataSource.execute(ps);
            output = true;
        } catch ( Exception t ) {
            jamfLog.error( t, t );
        } finally {
            DataSource.closeStatement(ps);
        }

        try {
            // Removes the prestages that reference this instance's id.
            String SQL_STRING = "DELETE FROM mobile_device_prestages WHERE device_enrollment_program_instance_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, object.getID());
            DataSource.execute(ps);
            output = true;
        } catch ( Exception t ) {
            jamfLog.error( t, t );
        } finally {
            DataSource.closeStatement(ps);
        }
        
        return output;
    }
    
    @Override
    public void refresh() {
        // Identity ids are gathered per instance id while rows are read, and certificates are
        // resolved only after the result set is closed.
        Map<Integer, Integer> deviceEnrollmentProgramSupervisionIdentityIds = new HashMap<>();
        List<DeviceEnrollmentProgramInstance> instancesTmp = new ArrayList<>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Ordering by name puts getInstances, and so the select options, in name order.
            String STATEMENT_SELECT_ALL = "SELECT * FROM device_enrollment_program_instances ORDER BY name";
            ps = DataSource.prepareStatementForExecuteQuery( STATEMENT_SELECT_ALL );
            rs = DataSource.executeQuery( ps );

            while ( rs.next() ) {
                DeviceEnrollmentProgramInstance d = new DeviceEnrollmentProgramInstance(rs);
                deviceEnrollmentProgramSupervisionIdentityIds.put(d.getID(), getSupervisionIdentityByResultSet(rs));
                instancesTmp.add(d);
            }
            DataSource.closeResultSet(ps, rs);
        } catch ( Exception e ) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // If the query fails partway, the rows read so far still become the cache; on total
        // failure the cache becomes an empty list, never null.
        populateSupervisionIdentity(instancesTmp, deviceEnrollmentProgramSupervisionIdentityIds);
        instances = instancesTmp;
        super.refresh();
    }
    
    /**
     * Synchronized, so two first calls through this method cannot both run refresh; an empty table
     * yields an empty list, which is not reloaded on later calls.
     */
    public static synchronized List<DeviceEnrollmentProgramInstance> getInstances() {
        if ( instances == null ) {
            new DeviceEnrollmentProgramInstanceHelper().refresh();
        }
        
        return instances;
    }
    
    public static DeviceEnrollmentProgramInstance getInstanceByID( final int id ) {
        // Linear scan of the cache; read treats a null result as no cached instance.
        return CollectionUtils.get(getInstances(), new Selector<DeviceEnrollmentProgramInstance>() {

            public boolean matches(DeviceEnrollmentProgramInstance o) {
                return o.getID() == (id);
            }
            
        });
    }
    
    public static InputField.SelectOptions getInstancesAsSelectOptions() {
        List<DeviceEnrollmentProgramInstance> instancesToSelect = DeviceEnrollmentProgramInstanceHelper.getInstances();
        InputField.SelectOptions options = new InputField.SelectOptions();
        
        for ( DeviceEnrollmentProgramInstance i : instancesToSelect ) {
            // Each option uses the instance id as its value and the instance name as its label.
            options.addOption( i.getID(), i.getName() );
        }
        
        return options;
    }

    public static boolean isProgramConfigured() {
        // True once the cache holds at least one instance.
        return getInstances().size() > 0;
    }
    
    /**
     * skipID lets an instance being edited keep its own name: with instance 3 named A,
     * nameExists("A", 3) is false and nameExists("A", 5) is true.
     */
    public static boolean nameExists( final String name, final int skipID) {
        return CollectionUtils.contains(getInstances(), new Selector<DeviceEnrollmentProgramInstance>() {
            public boolean matches(DeviceEnrollmentProgramInstance o) {
                return o.getID() != skipID && o.getName().equals(name);
            }
        });
    }

    public static boolean tokenExists(final TokenFileBean tokenFile, final int skipID) {
        DeviceEnrollmentProgramInstance instance = CollectionUtils.get(getInstances(), new Selector<DeviceEnrollmentProgramInstance>() {
            public boolean matches(DeviceEnrollmentProgramInstance o) {
                // All four token values must match exactly, and the instance with skipID is
                // ignored; a token that differs in any one value counts as new.
                return o.getID() != skipID
                    && o.getAccessToken().equals(tokenFile.getAccess_token())
                    && o.getAccessSecret().equals(tokenFile.getAccess_secret())
                    && o.getConsumerKey().equals(tokenFile.getConsumer_key())
                    && o.getConsumerSecret().equals(tokenFile.getConsumer_secret());
            }
        });

        if (instance == null) {
            return false;
        }

        jamfLog.info("Token for access token " + instance.getAccessToken() + " and consumer key " + instance.getConsumerKey() + " has already been uploaded to \"" + instance.getName() + '"');
        return true;
    }

    public static List<DeviceEnrollmentProgramInstance> getInstancesForSite(Site s) {
        // No site or site NONE: all instances are returned
        if (s == null || s.getID() == -1) { return DeviceEnrollmentProgramInstanceHelper.getInstances(); }

        List<DeviceEnrollmentProgramInstance> output = new LinkedList<>();
        for ( DeviceEnrollmentProgramInstance account : getInstances() ) {
            // Matches by Site.equals into a new list, while the no-site case above returns the
            // cached list itself.
            if ( account.getSite().equals(s) ) { output.add(account); }
        }
        return output;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // One count over the whole table, with an empty metric type.
        return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,'' AS metricType FROM device_enrollment_program_instances");
    }
    
}
