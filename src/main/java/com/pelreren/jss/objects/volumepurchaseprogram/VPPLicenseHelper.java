/*
 * Stores VPP license rows in the vpp_licenses table and answers lookups over them, using
 * DataSource for every prepared statement. The instance create, read, update and delete methods
 * fulfil the CRUDHelper contract. create inserts an empty row to obtain a generated ID and then
 * fills every column through doUpdate, while storeNewLicense writes all columns in one insert.
 * Each static query maps rows through the VPPAssociatedLicense(ResultSet) constructor and logs and
 * swallows failures. Callers therefore get null, false, an empty list or an empty string instead
 * of an exception, except for the DuplicateKeyException raised by the two inserts.
 */
package com.pelreren.jss.objects.volumepurchaseprogram;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.exceptions.DuplicateKeyException;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.vppservice.VppLicenseMonitor;
import com.pelreren.jss.objects.vppservice.VppServiceHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Manages VPPAssociatedLicense through CRUDHelper. The static logger is the only state the class
 * holds, so the static helpers need no instance.
 */
public class VPPLicenseHelper extends CRUDHelper<VPPAssociatedLicense>
{

    private static Logger jamfLog = Logger.getLogger(VPPLicenseHelper.class);

    /**
     * Hands CRUDHelper a fresh VPPAssociatedLicense as its managed type. getVppLicense and
     * getVppLicenseByAppleLicenseId build a throwaway helper only to reach the protected read
     * method.
     */
    public VPPLicenseHelper()
    {
        //TODO See if this contructor is actually necessary
        super(new VPPAssociatedLicense());
    }

    /**
     * Works in two steps: an insert that creates the row and yields its generated ID, then
     * doUpdate to write the columns. DuplicateKeyException is thrown without a throws clause, so
     * it must be unchecked and can escape to callers of create.
     */
    @Override
    protected boolean create(VPPAssociatedLicense vppLicense)
    {

        DuplicateKeyException dupKeyException = null;
        PreparedStatement ps = null;

        try {

            String STATEMENT_INSERT = "INSERT INTO vpp_licenses () VALUES ()";


            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            // The ID must be set before update runs, because doUpdate targets the row by getID()
            // in its WHERE clause.
            vppLicense.setID(DataSource.executeInsertAndReturnAutoID(ps));
            if (!update(vppLicense))
            {
                return false;
            }

        }
        catch (SQLException e)
        {
            // SQLState 23000 is the standard integrity-constraint class, here treated as a
            // duplicate license; any other SQL failure is logged and create returns false.
            if ("23000".equals(e.getSQLState()))
            {
                dupKeyException = new DuplicateKeyException("Attempted to insert duplicate license for apple_license_id " + vppLicense.getAppleLicenseID(), e);

            }
            else
            {
                jamfLog.error(e, e);
                return false;
            }
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        //We want to close the statement before throwing this exception, so we do everything up there and throw it down here
        if (dupKeyException != null)
            throw dupKeyException;
        return true;
    }

    /**
     * Looks up one row by primary key. Returns null when no row matches or when the query fails.
     * If several rows ever came back, the loop would keep the last one.
     */
    @Override
    protected VPPAssociatedLicense read(int id)
    {

        VPPAssociatedLicense vppLicense = null;

        PreparedStatement ps = null;                    // SQL prepared statements
        ResultSet rs = null;

        try
        {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM vpp_licenses WHERE vpp_license_id=?";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);

            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                vppLicense = new VPPAssociatedLicense(rs);
            }

        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return vppLicense;
    }

    @Override
    protected boolean update(VPPAssociatedLicense vppLicense)
    {
        return doUpdate(vppLicense);
    }

    /**
     * Static, so it can be called without a helper instance. It overwrites all eleven data columns
     * of the row whose vpp_license_id equals getID(). It returns true whenever execute does not
     * throw, even when no row matched, for example when the ID was never set.
     */
    public static boolean doUpdate(VPPAssociatedLicense vppLicense)
    {
        PreparedStatement ps = null;
        boolean output = false;

        try
        {
            String SQL_STRING = "UPDATE vpp_licenses SET " +
                    "vpp_user_account_id=?, " +
                    "adam_id=?, " +
                    "apple_license_id=?, " +
                    "product_type_id=?, " +
                    "pricing_param=?, " +
                    "license_status=?, " +
                    "product_type_name = ?, " +
                    "can_revoke = ?, " +
                    "update_epoch = ?, " +
                    "serial_number=?, " +
                    "vpp_admin_account_id=?" +
                    " WHERE vpp_license_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);

            ps.setLong(1, vppLicense.getVppUserAccountID());
            ps.setLong(2, vppLicense.getAdamID());
            ps.setLong(3, vppLicense.getAppleLicenseID());
            ps.setInt(4, vppLicense.getProductTypeID());
            ps.setString(5, vppLicense.getPriceParameter());
            ps.setInt(6, vppLicense.getStatus().getValue());
            ps.setString(7, vppLicense.getProductTypeName());
            // can_revoke is stored as the integer 1 or 0. revokeAll filters on the value 1.
            ps.setInt(8, vppLicense.isRevokable() ? 1 : 0);
            // update_epoch is recorded in milliseconds since the epoch, not seconds, and is
            // refreshed on every update.
            ps.setLong(9, System.currentTimeMillis());

            ps.setString(10, vppLicense.getSerialNumber());
            // Here the admin account comes from the license object itself. storeNewLicense instead
            // takes it from its account parameter.
            ps.setInt(11, vppLicense.getAdminAccountID());

            ps.setInt(12, vppLicense.getID());

            DataSource.execute(ps);

            output = true;
        }
        catch (Exception t)
        {
            jamfLog.error("Error updating VPP licenses", t);
        }
        finally
        {
            DataSource.closeStatement(ps);              // Completely forget about @ps
        }

        return output;
    }

    /**
     * Deletes by primary key only. Returns true when execute does not throw, whether or not a row
     * existed.
     */
    @Override
    protected boolean delete(VPPAssociatedLicense vppLicense)
    {
        PreparedStatement ps = null;
        boolean output = false;

        try
        {
            String SQL_STRING = "DELETE FROM vpp_licenses WHERE vpp_license_id=?";

            ps = DataSource.prepareStatementForExecute(SQL_STRING);

            ps.setInt(1, vppLicense.getID());

            DataSource.execute(ps);

            output = true;
        }
        catch (Exception t)
        {
            jamfLog.error("Error deleting from VPP licenses", t);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return output;
    }

    /**
     * Removes every license row of the admin account in one statement. No revocation through
     * VppServiceHelper happens here; revokeAll is the method that contacts the service.
     */
    public static boolean deleteByAccount(VPPAdminAccount vppAdminAccount)
    {
        boolean ok = false;
        PreparedStatement ps = null;

        try
        {
            String SQL_STRING = "DELETE FROM vpp_licenses WHERE vpp_admin_account_id=?";

            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, vppAdminAccount.getID());
            DataSource.execute(ps);

            ok = true;
        }
        catch (Exception t)
        {
            jamfLog.error("Error deleting from VPP admin accounts", t);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return ok;
    }

    /**
     * Loops through all associated licenses for a given VppAdminAccount and if it can be revoked, revokes it.
     *
     * @param vppAdminAccount The VppAdminAccount to revoke all the licenses to
     * @return always true
     */
    public static boolean revokeAll(VPPAdminAccount vppAdminAccount)
    {
        // The service helper is created up front and shut down only after the revoke loop. All
        // matching rows are read into a list, and the result set is closed, before any revoke call
        // runs.
        VppServiceHelper vsh = new VppServiceHelper(vppAdminAccount);

        PreparedStatement ps = null;
        ResultSet rs = null;

        // Only rows of this account that are both Associated and revocable (can_revoke=1) are
        // selected. Available or non-revocable licenses are left untouched.
        String sql = "SELECT * FROM vpp_licenses WHERE vpp_admin_account_id=? AND license_status=? AND can_revoke=?";

        List<VPPAssociatedLicense> results = new LinkedList<>();

        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, vppAdminAccount.getID());
            ps.setInt(2, VPPAssociatedLicense.LicenseStatus.Associated.getValue());
            ps.setInt(3, 1);

            rs = DataSource.executeQuery(ps);

            while (rs.next())
                results.add(new VPPAssociatedLicense(rs));
        }
        catch (Exception t)
        {
            // If the query fails, results stays empty or partly filled. The method still shuts
            // down the helper, refreshes the monitor and returns true.
            jamfLog.error("", t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        for (VPPAssociatedLicense license : results)
        {
            // Licenses are revoked one at a time in the order the query returned them.
            vsh.revokeLicense(license);
        }

        vsh.shutdown();

        // Runs after shutdown so the account's stored license information is refreshed once, after
        // all revocations.
        VppLicenseMonitor.updateInfoForAdminAccount(vppAdminAccount);
        return true;

    }

    /**
     * A license counts as new unless a row matches all three keys together. A query error leaves
     * isNew true, so failures report the license as new.
     */
    public static boolean isNewLicense(long appleLicenseId, long adamID, int adminAccountID)
    {
        boolean isNew = true;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String SQL_STRING = "SELECT vpp_license_id FROM vpp_licenses " +
                    "WHERE apple_license_id = ? AND adam_id = ? AND vpp_admin_account_id = ? ";

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);

            ps.setLong(1, appleLicenseId);
            ps.setLong(2, adamID);
            ps.setInt(3, adminAccountID);

            rs = DataSource.executeQuery(ps);

            if (rs.next())
            {
                // a license already exists for this combination
                isNew = false;
            }
            DataSource.closeResultSet(ps, rs);

        }
        catch (Exception t)
        {
            jamfLog.error(t, t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return isNew;

    }

    /**
     * Inserts a fully populated row in one statement, letting the database generate
     * vpp_license_id. The vpp_admin_account_id column comes from account.getID(), not from the
     * license. A duplicate raises the unchecked DuplicateKeyException; any other failure returns
     * false.
     */
    public static boolean storeNewLicense(VPPAssociatedLicense license, VPPAdminAccount account)
    {

        DuplicateKeyException dupKeyException = null;
        PreparedStatement ps = null;

        try
        {
            String sql = "INSERT INTO vpp_licenses (vpp_user_account_id, vpp_admin_account_id, adam_id, apple_license_id, product_type_id, pricing_param, license_status, product_type_name, can_revoke, update_epoch, serial_number) VALUES (?,?,?,?,?,?,?,?,?,?,?)";

            ps = DataSource.prepareStatementForAutoID(sql);

            ps.setLong(1, license.getVppUserAccountID());
            ps.setInt(2, account.getID());
            ps.setLong(3, license.getAdamID());
            ps.setLong(4, license.getAppleLicenseID());
            ps.setInt(5, license.getProductTypeID());
            ps.setString(6, license.getPriceParameter());
            ps.setInt(7, license.getStatus().getValue());
            ps.setString(8, license.getProductTypeName());
            ps.setInt(9, license.isRevokable() ? 1 : 0);
            ps.setLong(10, System.currentTimeMillis());
            ps.setString(11, license.getSerialNumber());

            int id = DataSource.executeInsertAndReturnAutoID(ps);
            // Writing the generated key back lets later doUpdate or delete calls on the same
            // object hit this row.
            license.setID(id);

        }
        catch (SQLException e)
        {
            if ("23000".equals(e.getSQLState()))
            {
                dupKeyException = new DuplicateKeyException("Attempted to insert duplicate license for apple_license_id " + license.getAppleLicenseID(), e);

            }
            else
            {
                jamfLog.error(e, e);
                return false;
            }

        }
        catch (Exception e)
        {
            jamfLog.error(e, e);

            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        //We want to close the statement before throwing this exception, so we do everything up there and throw it down here
        if (dupKeyException != null)
            throw dupKeyException;

        return true;
    }

    /**
     * Runs two queries: one to find the primary key for the Apple license ID within this admin
     * account, then read to load the full row. If nothing matches or the lookup fails, id stays -1
     * and read returns null when no row has that ID.
     */
    public static VPPAssociatedLicense getVppLicense(long apple_license_id, VPPAdminAccount account)
    {
        int id = -1;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            String sql = "SELECT vpp_license_id FROM vpp_licenses WHERE apple_license_id = ? AND vpp_admin_account_id = ?";

            ps = DataSource.prepareStatementForExecuteQuery(sql);

            ps.setLong(1, apple_license_id);
            ps.setInt(2, account.getID());

            rs = DataSource.executeQuery(ps);

            if (rs.next())
            {
                id = rs.getInt("vpp_license_id");
            }
        }
        catch (Exception t)
        {
            jamfLog.error("Error updating VPP license counts", t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return new VPPLicenseHelper().read(id);
    }

    /**
     * Finds all of the licenses owned by a given VppUserAccount
     *
     * @param vppUser The VppUserAccount to get all the licenses for
     * @return A list of VPPAssociatedLicense objects that the user owns
     */
    public static List<VPPAssociatedLicense> getLicensesForUser(VPPUserAccount vppUser)
    {
        List<VPPAssociatedLicense> licenses = new ArrayList<>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            String sql = "SELECT * FROM vpp_licenses WHERE vpp_user_account_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);

            // vpp_user_account_id holds the Apple-side user ID, so it is compared with
            // getAppleUserID(). This matches how getLicenseForMobileAppOnDevice joins it to
            // apple_generated_id.
            ps.setLong(1, vppUser.getAppleUserID());

            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                VPPAssociatedLicense val = new VPPAssociatedLicense(rs);
                licenses.add(val);
            }

        }
        catch (Exception t)
        {
            jamfLog.error("", t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return licenses;
    }

    /**
     * Finds the VPP license for a VPP user/adamId combination.
     *
     * @param vppUser The VppUserAccount whose apple user Id is used to find the license
     * @param adamId  The adamId of the license to be found
     * @return A VPPAssociatedLicense for the user/adam Id, null if not found.
     */
    public static VPPAssociatedLicense getLicenseForUser(VPPUserAccount vppUser, long adamId)
    {
        VPPAssociatedLicense license = null;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            String sql = "SELECT * FROM vpp_licenses WHERE vpp_user_account_id = ? AND adam_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);

            ps.setLong(1, vppUser.getAppleUserID());
            ps.setLong(2, adamId);

            rs = DataSource.executeQuery(ps);

            // Only the first matching row is returned. The query has no ORDER BY, so if several
            // rows match, the database decides which one comes first.
            if (rs.next())
                license = new VPPAssociatedLicense(rs);
        }
        catch (Exception t)
        {
            jamfLog.error("", t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return license;
    }

    /**
     * Gets all of the licences associated with a given appId and admin account combo
     *
     * @param adamId         the adamId to get the licenses for.
     * @param adminAccountId The admin account id to associate the licenses with.
     * @return List of licenses with the given appId
     */
    public static List<VPPAssociatedLicense> getLicensesForAdamId(long adamId, int adminAccountId)
    {
        // Returns every license for the app within one admin account, whatever its status or
        // assignment. On error it returns whatever rows were read before the failure.
        List<VPPAssociatedLicense> licenses = new LinkedList<>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            String sql = "SELECT * FROM vpp_licenses WHERE adam_id=? AND vpp_admin_account_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);

            ps.setLong(1, adamId);
            ps.setInt(2, adminAccountId);

            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                VPPAssociatedLicense val = new VPPAssociatedLicense(rs);
                licenses.add(val);
            }


        }
        catch (Exception t)
        {
            jamfLog.error("", t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return licenses;

    }

    /**
     * For a User dependency, only the user's revocable licenses are reported as dependents;
     * non-revocable ones are filtered out. Any other dependency type falls through to CRUDHelper's
     * default behaviour.
     */
    @Override
    public List<VPPAssociatedLicense> getDependsOn(CRUDObject dependency)
    {
        if (dependency instanceof User)
        {
            List<VPPAssociatedLicense> licenses = ((User) dependency).getVppLicenses();
            List<VPPAssociatedLicense> revocableLicenses = new LinkedList<>();

            for (VPPAssociatedLicense val : licenses)
            {
                if (val.isRevokable())
                    revocableLicenses.add(val);
            }

            return revocableLicenses;
        }

        return super.getDependsOn(dependency);
    }

    /**
     * Returns the name of a VPPAssociatedLicense based on the adamId and the vppAdminAccountId
     *
     * @param license The licence that the name should be taken from
     * @return The name of the license
     */
    public static String getName(VPPAssociatedLicense license)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            // The app name is looked up in the app-license table by the license's adam_id and
            // admin account. An empty string is returned both when no row exists and when the
            // query fails.
            String sql = "SELECT name FROM vpp_mobile_device_app_license_app WHERE adam_id=? AND vpp_admin_account_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);

            ps.setLong(1, license.getAdamID());
            ps.setInt(2, license.getAdminAccountID());

            rs = DataSource.executeQuery(ps);

            if (rs.next())
                return rs.getString("name");
        }
        catch (Exception t)
        {
            jamfLog.error("", t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return "";
    }

    /**
     * Works like getVppLicense but is not scoped to an admin account. If the same Apple license ID
     * exists under several accounts, the first row the database returns is used.
     */
    public static VPPAssociatedLicense getVppLicenseByAppleLicenseId(long appleLicenseId)
    {
        int id = -1;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            String sql = "SELECT vpp_license_id FROM vpp_licenses WHERE apple_license_id = ?";

            ps = DataSource.prepareStatementForExecuteQuery(sql);

            ps.setLong(1, appleLicenseId);
            rs = DataSource.executeQuery(ps);

            if (rs.next())
            {
                id = rs.getInt("vpp_license_id");
            }
        }
        catch (Exception t)
        {
            jamfLog.error("Error selecting license", t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return new VPPLicenseHelper().read(id);
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        List<FreqWrapper> metrics = new ArrayList<>();

        // Sums license_count per admin account and labels each total with a metric type such as
        // "AdminAcct:3" for account 3.
        metrics.addAll(buildFrequencyDistributionList("SELECT SUM(license_count) AS cnt,CONCAT('AdminAcct:',vpp_admin_account_id) AS metricType FROM vpp_mobile_device_app_license_app GROUP BY vpp_admin_account_id"));
        // Adds one grand total across all accounts with an empty metric type. It is appended after
        // the per-account rows.
        metrics.addAll(buildFrequencyDistributionList("SELECT SUM(license_count) AS cnt,'' AS metricType FROM vpp_mobile_device_app_license_app"));

        return metrics;
    }

    public static VPPAssociatedLicense getLicenseForMobileAppOnDevice(MobileDevice device, long adamId)
    {
        VPPAssociatedLicense license = null;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            // The join walks from the device to its user: the user_objects row with the
            // mobile-device object type and this device's ID, then vpp_user_accounts by
            // user_object_id, then licenses. A license matches when it has the same admin account,
            // its vpp_user_account_id equals apple_generated_id, and it has the requested adam_id.
            String sql = "SELECT vpp_licenses.* FROM user_objects JOIN vpp_user_accounts ON vpp_user_accounts.user_object_id = user_objects.user_object_id JOIN vpp_licenses ON vpp_licenses.vpp_admin_account_id = vpp_user_accounts.vpp_admin_account_id AND vpp_licenses.vpp_user_account_id = vpp_user_accounts.apple_generated_id WHERE user_objects.object_type = ? AND user_objects.object_id = ? AND vpp_licenses.adam_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);

            ps.setInt(1, Site.MOBILE_DEVICE_OBJECT_TYPE);
            ps.setInt(2, device.getID());
            ps.setLong(3, adamId);
            rs = DataSource.executeQuery(ps);
            // Only the first matching license is returned, even if the device's user holds several
            // for the app.
            if (rs.next())
                license = new VPPAssociatedLicense(rs);
        }
        catch (Exception t)
        {
            jamfLog.error("Error selecting license for device's user", t);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        return license;
    }

    /**
     * Returns a VppAssociatedLicense assigned to the given application and associated with the given device serial number
     *
     * @param device - mobile device object
     * @param adamId - App Id to identify the application
     * @return the matching license, null if not found
     */
    public static VPPAssociatedLicense getLicenseAssignedBySerialNumberAndAppId(MobileDevice device, long adamId)
    {
        VPPAssociatedLicense license = null;
        // Finds a device-assigned license by serial number and app, across all admin accounts. The
        // first match is returned, or null if there is none or the query fails.
        String sql = "SELECT vpp_licenses.* FROM vpp_licenses WHERE vpp_licenses.serial_number=? AND vpp_licenses.adam_id = ?";
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {

            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setString(1, device.getSerialNumber());
            ps.setLong(2, adamId);

            rs = DataSource.executeQuery(ps);

            if (rs.next())
                license = new VPPAssociatedLicense(rs);

        }
        catch (Exception e)
        {
            jamfLog.error("Error selecting license for device", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return license;
    }

    /**
     * Returns all the serial numbers assigned a license
     *
     * @param adamId           the adam Id to use to restrict the results
     * @param vppAdminAccountId the vpp admin account id to use to restrict the results
     * @return the list of vpp licenses that are assigned to a serial number
     */
    public static List<VPPAssociatedLicense> getSerialNumbersAssignedLicense(long adamId, int vppAdminAccountId)
    {
        List<VPPAssociatedLicense> licenses = new ArrayList<VPPAssociatedLicense>();
        // serial_number<>'' drops rows with an empty serial, which is what markLicenseAvailable
        // writes when freeing a license. Under SQL comparison rules, rows with a NULL serial are
        // excluded too.
        String sql = "SELECT * FROM vpp_licenses WHERE adam_id=? AND vpp_admin_account_id=? AND serial_number<>?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setLong(1, adamId);
            ps.setInt(2, vppAdminAccountId);
            ps.setString(3, "");

            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                licenses.add(new VPPAssociatedLicense(rs));
            }
        }
        catch (Exception e)
        {
            jamfLog.error("", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return licenses;
    }


    /**
     * This checks to see if a serial number is assigned license for an adam_id
     *
     * @param adamId        the id to search for
     * @param serialNumber the serial number to search for
     */
    public static boolean hasLicenseAssigned(long adamId, String serialNumber)
    {
        boolean hasLicenseAssigned = false;
        // Unlike most lookups here, this one is not limited to an admin account, so a match under
        // any account returns true. A query error returns false.
        String sql = "SELECT * FROM vpp_licenses WHERE adam_id=? AND serial_number=?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setLong(1, adamId);
            ps.setString(2, serialNumber);

            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                hasLicenseAssigned = true;
            }
        }
        catch (Exception e)
        {
            jamfLog.error("", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return hasLicenseAssigned;
    }

    /**
     * Returns all the userIds assigned a license.
     *
     * @param vppAdminAccountId the vpp admin account id to use as a key for the search
     * @param contentId         the id of the app in the apps table to use as a key for the search
     * @return the list of vpp legitimate user ids that are assigned to licenses
     */
    public static List<Integer> getUserIdsForContentId(int vppAdminAccountId, int contentId)
    {
        List<Integer> userIds = new ArrayList<Integer>();
        // Joins each user to their VPP account, that account's licenses, and the app-license row
        // sharing the admin account and adam_id. It then filters on the app row's id.
        // vpp_user_account_id <> -1 skips licenses freed by markLicenseAvailable. DISTINCT lists a
        // user only once even when they hold several matching licenses.
        String sql = "SELECT DISTINCT uo.user_object_id FROM user_object uo INNER JOIN vpp_user_accounts vua ON vua.user_object_id = uo.user_object_id INNER JOIN vpp_licenses vl ON vl.vpp_user_account_id = vua.apple_generated_id INNER JOIN vpp_mobile_device_app_license_app vmdala ON vmdala.vpp_admin_account_id = vl.vpp_admin_account_id AND vmdala.adam_id = vl.adam_id WHERE vmdala.vpp_admin_account_id = ? AND vmdala.id = ? AND vl.vpp_user_account_id <> -1";
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, vppAdminAccountId);
            ps.setInt(2, contentId);

            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                userIds.add(rs.getInt("user_object_id"));
            }
        }
        catch (Exception e)
        {
            jamfLog.error("", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return userIds;
    }

    /**
     * Parses the ID as a decimal long. Input such as "abc" or an empty string is logged and
     * ignored, and the database is never touched.
     */
    public static void markLicenseAvailable(String licenseIdStr)
    {
        long licenseId = -1L;
        try
        {
            licenseId = Long.parseLong(licenseIdStr);
        }
        catch (NumberFormatException e)
        {
            jamfLog.error("Error parsing license ID", e);
            return;
        }

        markLicenseAvailable(licenseId);
    }

    public static void markLicenseAvailable(long licenseId)
    {

        // Matches on apple_license_id rather than vpp_license_id, so every row with that Apple ID
        // is reset, across all admin accounts. update_epoch is left unchanged.
        String sql = "UPDATE vpp_licenses SET license_status=?, serial_number=?, vpp_user_account_id=? WHERE apple_license_id=?";
        PreparedStatement ps = null;

        try
        {
            ps = DataSource.prepareStatementForExecute(sql);

            ps.setInt(1, VPPAssociatedLicense.LicenseStatus.Available.getValue());
            // An empty serial and a user ID of -1 are the unassigned values that
            // getSerialNumbersAssignedLicense and getUserIdsForContentId filter out.
            ps.setString(2, "");
            ps.setInt(3, -1);
            ps.setLong(4, licenseId);

            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error("Error marking license available", e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }
}
