/*
 * Reads and writes VPP admin accounts in vpp_admin_accounts through DataSource, using one shared
 * row mapper, READER, to turn each result row into a VPPAdminAccount. The static lookups load
 * every account and can filter them by site, asking SiteHelper for each account's site one at a
 * time. Creating an account takes two statements: an insert of the name alone, whose generated key
 * is set on the account, then a full update that writes the other columns. updateLicenseSyncTokens
 * writes only the three licence sync columns.
 */
package com.pelreren.jss.objects.volumepurchaseprogram;

import com.google.common.base.Function;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Stores VPP accounts in vpp_admin_accounts; a site-aware account's site is kept in site_objects.
 */
@Component
public class VPPAdminAccountHelper extends CRUDHelper<VPPAdminAccount>
{
    private static final Logger jamfLog = Logger.getLogger(VPPAdminAccountHelper.class);
    private static final String SELECT = "SELECT * FROM vpp_admin_accounts";

    /**
     * Maps every row of a vpp_admin_accounts select to an account, and a null result set gives an
     * empty list. The two flag columns read as true only when they hold 1, which matches update
     * writing them as 1 or 0.
     */
    private static final RsFunction<List<VPPAdminAccount>> READER = new RsFunction<List<VPPAdminAccount>>()
    {
        @Override
        public List<VPPAdminAccount> apply(ResultSet rs) throws SQLException
        {
            List<VPPAdminAccount> accounts = new ArrayList<VPPAdminAccount>();
            while (rs != null && rs.next())
            {
                VPPAdminAccount a = new VPPAdminAccount();
                a.setID(rs.getInt("vpp_admin_account_id"));
                a.setName(rs.getString("name"));
                a.setServiceToken(rs.getString("service_token"));
                a.setClientContext(rs.getString("client_context"));
                a.setLocalClientContext(rs.getString("local_client_context"));
                a.setTokenRevoked(rs.getInt("token_revoked") == 1);
                a.setNotifyDisassociation(rs.getInt("notify_disassociation") == 1);
                a.setUsersSinceLastModificationToken(rs.getString("users_since_modified_token"));
                a.setLicensesLastBatchToken(rs.getString("licenses_batch_token"));
                a.setLicensesSinceLastModificationToken(rs.getString("licenses_since_modified_token"));
                a.setLastFullLicenseUpdateEpoch(rs.getLong("last_full_license_update_epoch"));
                accounts.add(a);
            }
            return accounts;
        }
    };

    public VPPAdminAccountHelper()
    {
        super(new VPPAdminAccount());
    }

    /** Every VPP account, ordered by name. */
    public static List<VPPAdminAccount> getVPPAccounts()
    {
        // A null from runSelect becomes an empty list, so isAdminAccountConfigured and
        // getVppAdminAccountsBySite can use the result without a null check.
        List<VPPAdminAccount> accounts = DataSource.runSelect(SELECT + " ORDER BY name", jamfLog, READER);
        return accounts == null ? new ArrayList<VPPAdminAccount>() : accounts;
    }

    /** At least one VPP account exists. */
    public static boolean isAdminAccountConfigured()
    {
        // Loads and maps every account just to test for one. A select that yields null counts as
        // no account configured, because getVPPAccounts turns it into an empty list.
        return !getVPPAccounts().isEmpty();
    }

    /** The accounts of a site; every account for full access (no site). */
    public static List<VPPAdminAccount> getVppAdminAccountsBySite(Site site)
    {
        List<VPPAdminAccount> accounts = getVPPAccounts();
        // A null site, or one that is not assigned, means no site filter, so the full name-ordered
        // list comes back.
        if (site == null || !site.isAssigned())
        {
            return accounts;
        }
        List<VPPAdminAccount> inSite = new ArrayList<VPPAdminAccount>();
        for (VPPAdminAccount a : accounts)
        {
            // An account matches when SiteHelper reports the same site ID as the argument. The
            // name order of getVPPAccounts is kept, and each account costs a separate site lookup.
            if (SiteHelper.getSiteForObject(a).getID() == site.getID())
            {
                inSite.add(a);
            }
        }
        return inSite;
    }

    /** The account with the ID, or null. */
    public VPPAdminAccount getVppAdminAccount(int id)
    {
        return read(id);
    }

    /** Writes only the licence sync state of the account. */
    void updateLicenseSyncTokens(VPPAdminAccount a)
    {
        // Leaves the name, service token, contexts, flags and users token as they are stored. The
        // account must already carry its ID, otherwise no row matches.
        DataSource.runQuery("UPDATE vpp_admin_accounts SET licenses_batch_token=?, licenses_since_modified_token=?, last_full_license_update_epoch=? WHERE vpp_admin_account_id=?", jamfLog,
            a.getLicensesLastBatchToken(), a.getLicensesSinceLastModificationToken(), a.getLastFullLicenseUpdateEpoch(), a.getID());
    }

    @Override
    protected boolean create(final VPPAdminAccount a)
    {
        // Inserts a row holding only the name, and the callback sets the generated ID on the
        // account. Because of the &&, update runs only after a successful insert, and it needs
        // that ID to write the remaining columns. If update fails, a row with just the name
        // remains while create returns false.
        return DataSource.runInsert("INSERT INTO vpp_admin_accounts (name) VALUES (?)", jamfLog, new Function<Integer, Void>()
        {
            @Override
            public Void apply(Integer id)
            {
                a.setID(id);
                return null;
            }
        }, a.getName()) && update(a);
    }

    @Override
    protected VPPAdminAccount read(int id)
    {
        List<VPPAdminAccount> accounts = DataSource.runSelect(SELECT + " WHERE vpp_admin_account_id=?", jamfLog, READER, id);
        // The ID is the key, so at most the first row is used; an empty or null result gives null.
        return accounts == null || accounts.isEmpty() ? null : accounts.get(0);
    }

    @Override
    protected boolean update(VPPAdminAccount a)
    {
        return DataSource.runQuery("UPDATE vpp_admin_accounts SET name=?, service_token=?, client_context=?, local_client_context=?, token_revoked=?, notify_disassociation=?, "
            + "users_since_modified_token=?, licenses_batch_token=?, licenses_since_modified_token=?, last_full_license_update_epoch=? WHERE vpp_admin_account_id=?", jamfLog,
            a.getName(), a.getServiceToken(), a.getClientContext(), a.getLocalClientContext(), a.isTokenRevoked() ? 1 : 0, a.isNotifyDisassociation() ? 1 : 0,
            a.getUsersSinceLastModificationToken(), a.getLicensesLastBatchToken(), a.getLicensesSinceLastModificationToken(), a.getLastFullLicenseUpdateEpoch(), a.getID());
    }

    @Override
    protected boolean delete(VPPAdminAccount a)
    {
        return DataSource.runQuery("DELETE FROM vpp_admin_accounts WHERE vpp_admin_account_id=?", jamfLog, a.getID());
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // Gives one row labelled 'VPP Account' with the total number of accounts, without
        // grouping.
        return buildFrequencyDistributionList("SELECT 'VPP Account' AS metricType, COUNT(*) AS cnt FROM vpp_admin_accounts");
    }
}
