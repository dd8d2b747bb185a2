package com.pelreren.jss.objects.volumepurchaseprogram;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.database.exceptions.DuplicateKeyException;
import com.pelreren.jss.objects.itunes.AppStoreSearchResult;
import com.pelreren.jss.objects.vppservice.beans.Asset;
import com.pelreren.jss.objects.vppservice.contentlookup.ContentMetadataLookup;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Stores the licence counts of each VPP account's apps and books in
 * vpp_mobile_device_app_license_app, one row for each app and pricing.
 */
public class VPPProgramLicenseHelper
{
    private static final Logger jamfLog = Logger.getLogger(VPPProgramLicenseHelper.class);
    private static final String SELECT = "SELECT * FROM vpp_mobile_device_app_license_app";

    private static final RsFunction<List<VPPProgramLicense>> READER = new RsFunction<List<VPPProgramLicense>>()
    {
        @Override
        public List<VPPProgramLicense> apply(ResultSet rs) throws SQLException
        {
            List<VPPProgramLicense> licenses = new ArrayList<VPPProgramLicense>();
            while (rs != null && rs.next())
            {
                licenses.add(new VPPProgramLicense(rs));
            }
            return licenses;
        }
    };

    /** An asset's key among the stored licences: its Adam ID and pricing. */
    public static class VppAssetIdentifier
    {
        private final long adamId;
        private final String pricingParam;

        public VppAssetIdentifier(Asset asset)
        {
            // Throws NumberFormatException for a null or non-numeric Adam ID.
            this.adamId = Long.parseLong(asset.getAdamIdStr());
            // A null pricing becomes "", so it matches the stored "" in the pricing_param=?
            // lookups; SQL = never matches null.
            this.pricingParam = asset.getPricingParam() == null ? "" : asset.getPricingParam();
        }
    }

    private static List<VPPProgramLicense> select(String where, Object... params)
    {
        // The where text is spliced into the SQL and only the values go as parameters. ORDER BY id
        // makes the lowest ID the first row.
        List<VPPProgramLicense> licenses = DataSource.runSelect(SELECT + " WHERE " + where + " ORDER BY id", jamfLog, READER, params);
        return licenses == null ? new ArrayList<VPPProgramLicense>() : licenses;
    }

    /** The licences of the app under the account with the counts of all its pricings added up. */
    public static VPPProgramLicense getJoinedProgramLicenseByAdamIdAndAdminAccount(long adamId, int adminAccountId)
    {
        // Stays null when the account has no row for the app.
        VPPProgramLicense joined = null;
        for (VPPProgramLicense license : select("adam_id=? AND vpp_admin_account_id=?", adamId, adminAccountId))
        {
            if (joined == null)
            {
                // The lowest-ID row is returned with the other rows' counts added to it. Example:
                // pricings with 10 total/4 used and 5 total/1 used give 15 total and 10 unused.
                joined = license;
            }
            else
            {
                joined.join(license);
            }
        }
        return joined;
    }

    /** The first stored pricing of the app under the account, or null. */
    public static VPPProgramLicense getSingleProgramLicenseByAdamIdAndAdminAccount(long adamId, int adminAccountId)
    {
        List<VPPProgramLicense> licenses = select("adam_id=? AND vpp_admin_account_id=?", adamId, adminAccountId);
        return licenses.isEmpty() ? null : licenses.get(0);
    }

    /** The account's licences whose name contains the text. */
    public static List<VPPProgramLicense> getProgramLicensesByName(String name, int adminAccountId)
    {
        // % and _ in the text act as LIKE wildcards, not as literal characters.
        return select("name LIKE ? AND vpp_admin_account_id=?", "%" + (name == null ? "" : name) + "%", adminAccountId);
    }

    /** The pricing to ask licences of the app for; "" when none is stored. */
    public static String getPurchasingParam(int adminAccountId, long adamId)
    {
        // When several pricings are stored, the one with the lowest ID is used.
        VPPProgramLicense license = getSingleProgramLicenseByAdamIdAndAdminAccount(adamId, adminAccountId);
        return license == null ? "" : license.getPricingParam();
    }

    public static boolean isNewLicense(VppAssetIdentifier id, int adminAccountId)
    {
        // Adam ID, pricing and account must all match, so another pricing of an app already stored
        // still counts as new.
        return select("adam_id=? AND pricing_param=? AND vpp_admin_account_id=?", id.adamId, id.pricingParam, adminAccountId).isEmpty();
    }

    /** Takes the counts and device assignability the VPP service reports for a stored asset. */
    public static void updateLicenseCountsAndDeviceAssignable(VppAssetIdentifier id, int adminAccountId, Asset asset)
    {
        // When the asset has no stored row, the update changes nothing.
        DataSource.runQuery("UPDATE vpp_mobile_device_app_license_app SET license_count=?, used_license_count=?, device_assignable=? WHERE adam_id=? AND pricing_param=? AND vpp_admin_account_id=?", jamfLog,
            asset.getTotalCount(), asset.getAssignedCount(), asset.isDeviceAssignable() ? 1 : 0, id.adamId, id.pricingParam, adminAccountId);
    }

    /**
     * Counts again, from the stored licences, how many of each app's licences of the account are
     * in use.
     */
    public static void updateLicenseCountsForVPPUserAccount(VPPAdminAccount account)
    {
        // Only licences with the Associated status count, so a pricing with none gets 0.
        // license_count is left as it is.
        DataSource.runQuery("UPDATE vpp_mobile_device_app_license_app a SET used_license_count=(SELECT COUNT(*) FROM vpp_licenses l WHERE l.vpp_admin_account_id=a.vpp_admin_account_id "
            + "AND l.adam_id=a.adam_id AND l.pricing_param=a.pricing_param AND l.license_status=?) WHERE a.vpp_admin_account_id=?", jamfLog,
            VPPAssociatedLicense.LicenseStatus.Associated.getValue(), account.getID());
    }

    /**
     * Stores an asset of the account not stored yet, named as the store names it; throws
     * DuplicateKeyException when the asset is stored already.
     */
    public void storeNewUnassociatedLicense(Asset asset, VPPAdminAccount account)
    {
        VppAssetIdentifier id = new VppAssetIdentifier(asset);
        // The store lookup runs before the insert; a null answer stores the name as "".
        AppStoreSearchResult metadata = ContentMetadataLookup.lookup(asset.getAdamIdStr(), account);
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForAutoID("INSERT INTO vpp_mobile_device_app_license_app (adam_id, vpp_admin_account_id, pricing_param, name, license_count, used_license_count, "
                + "product_type_id, device_assignable) VALUES (?,?,?,?,?,?,?,?)");
            ps.setLong(1, id.adamId);
            ps.setInt(2, account.getID());
            ps.setString(3, id.pricingParam);
            ps.setString(4, metadata == null ? "" : metadata.getName());
            ps.setInt(5, asset.getTotalCount());
            ps.setInt(6, asset.getAssignedCount());
            ps.setInt(7, asset.getProductTypeId());
            ps.setInt(8, asset.isDeviceAssignable() ? 1 : 0);
            DataSource.executeInsertAndReturnAutoID(ps);
        }
        catch (SQLException e)
        {
            // Only a duplicate key is rethrown. Any other SQL failure is logged and the asset is
            // left unstored, and the caller gets no sign of it.
            if (DuplicateKeyException.DUPLICATE_KEY_SQL_STATE.equals(e.getSQLState()))
            {
                throw new DuplicateKeyException("Asset " + asset.getAdamIdStr() + " is stored already", e);
            }
            jamfLog.error("Unable to store VPP asset " + asset.getAdamIdStr(), e);
        }
        finally
        {
            // Runs on every path, so the statement is closed even when DuplicateKeyException
            // propagates.
            DataSource.closeStatement(ps);
        }
    }
}
