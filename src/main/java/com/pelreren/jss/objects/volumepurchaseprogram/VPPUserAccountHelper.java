/*
 * Reads and writes VPP users in vpp_user_accounts through DataSource, mapping rows with a single
 * reader. Every lookup goes through select, which appends a caller-given WHERE clause with
 * placeholders and orders by ID, and most go through first, which keeps the lowest-ID match or
 * null. Creating a user inserts a row holding only the admin account ID, sets the generated key on
 * the object, and then runs the full update. The static createNewUser and updateUser call the
 * protected create and update on a fresh helper.
 */
package com.pelreren.jss.objects.volumepurchaseprogram;

import com.google.common.base.Function;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.users.User;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Stores VPP users in vpp_user_accounts.
 */
public class VPPUserAccountHelper extends CRUDHelper<VPPUserAccount>
{
    private static final Logger jamfLog = Logger.getLogger(VPPUserAccountHelper.class);
    private static final String SELECT = "SELECT * FROM vpp_user_accounts";

    /**
     * Builds a user from each row. The status column is parsed by name, so an unknown or null
     * value becomes NotSetup, and a null result set gives an empty list.
     */
    private static final RsFunction<List<VPPUserAccount>> READER = new RsFunction<List<VPPUserAccount>>()
    {
        @Override
        public List<VPPUserAccount> apply(ResultSet rs) throws SQLException
        {
            List<VPPUserAccount> accounts = new ArrayList<VPPUserAccount>();
            while (rs != null && rs.next())
            {
                VPPUserAccount a = new VPPUserAccount();
                a.setID(rs.getInt("vpp_user_account_id"));
                a.setUserObjectId(rs.getInt("user_object_id"));
                a.setAppleUserID(rs.getLong("apple_generated_id"));
                a.setAdminAccountID(rs.getInt("vpp_admin_account_id"));
                a.setAccountGuid(rs.getString("account_guid"));
                a.setEmail(rs.getString("email"));
                a.setItunesAccountHash(rs.getString("itunes_account_hash"));
                a.setItunesInviteURL(rs.getString("itunes_invite_url"));
                a.setStatus(VPPUserAccount.VPPAccountStatus.fromString(rs.getString("status")));
                accounts.add(a);
            }
            return accounts;
        }
    };

    public VPPUserAccountHelper()
    {
        super(new VPPUserAccount());
    }

    /**
     * When several rows match, the lowest vpp_user_account_id wins because select orders by it; no
     * match gives null.
     */
    private static VPPUserAccount first(String where, Object... params)
    {
        List<VPPUserAccount> accounts = select(where, params);
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    private static List<VPPUserAccount> select(String where, Object... params)
    {
        // The where text is joined into the SQL as it is, and values enter only through the ?
        // placeholders, with params in placeholder order. A null from runSelect becomes an empty
        // list.
        List<VPPUserAccount> accounts = DataSource.runSelect(SELECT + " WHERE " + where + " ORDER BY vpp_user_account_id", jamfLog, READER, params);
        return accounts == null ? new ArrayList<VPPUserAccount>() : accounts;
    }

    public static VPPUserAccount getVPPUserAccountByID(int id)
    {
        return first("vpp_user_account_id=?", id);
    }

    /** By the client user ID (account GUID) the server gave the user at registration. */
    public static VPPUserAccount getVPPUserAccountByClientUserIdStr(String clientUserIdStr)
    {
        return first("account_guid=?", clientUserIdStr);
    }

    /** By the user ID the VPP service gave the user. */
    public static VPPUserAccount getVPPUserAccountByVPPUserId(long appleUserId)
    {
        return first("apple_generated_id=?", appleUserId);
    }

    /** The users of an account that joined with the same Apple ID (same iTunes account hash). */
    public static List<VPPUserAccount> getVPPUserAccountForItsIdHashAndVPPAdminAccountId(String itsIdHash, VPPAdminAccount account)
    {
        // Several users of an account can share a hash, so the whole list is returned rather than
        // only the first match.
        return select("itunes_account_hash=? AND vpp_admin_account_id=?", itsIdHash, account.getID());
    }

    /** The VPP user a local user has with an account, or null. */
    public static VPPUserAccount getVPPUserAccountForUserIdAndVPPAdminAccountID(int userObjectId, int adminAccountId)
    {
        // If more than one row links the same user and account, only the lowest-ID row is
        // returned.
        return first("user_object_id=? AND vpp_admin_account_id=?", userObjectId, adminAccountId);
    }

    /** The VPP users of a local user, one for each account it is registered with. */
    public static List<VPPUserAccount> getVppUserAccountsForUser(User user)
    {
        return select("user_object_id=?", user.getID());
    }

    public static boolean createNewUser(VPPUserAccount account)
    {
        // Unlike VPPUserAccount.create, this passes no acting Account.
        return new VPPUserAccountHelper().create(account);
    }

    public static boolean updateUser(VPPUserAccount account)
    {
        return new VPPUserAccountHelper().update(account);
    }

    /** Marks the stored users as changed, so views read them again. */
    public void triggerRefresh()
    {
        refresh();
    }

    @Override
    protected boolean create(final VPPUserAccount a)
    {
        // Inserts a row holding only the admin account ID, and the callback stores the generated
        // key on the object. Because of the &&, update then writes every column under that key
        // only after a successful insert. If update fails, the row remains with just the admin
        // account ID and create returns false.
        return DataSource.runInsert("INSERT INTO vpp_user_accounts (vpp_admin_account_id) VALUES (?)", jamfLog, new Function<Integer, Void>()
        {
            @Override
            public Void apply(Integer id)
            {
                a.setID(id);
                return null;
            }
        }, a.getAdminAccountID()) && update(a);
    }

    @Override
    protected VPPUserAccount read(int id)
    {
        // Uses the same query as getVPPUserAccountByID, so it returns null when no row has the ID.
        return getVPPUserAccountByID(id);
    }

    @Override
    protected boolean update(VPPUserAccount a)
    {
        // Status is written as its enum name, the form READER parses back. All other fields are
        // written as they are held, including -1 defaults.
        return DataSource.runQuery("UPDATE vpp_user_accounts SET user_object_id=?, apple_generated_id=?, vpp_admin_account_id=?, account_guid=?, email=?, itunes_account_hash=?, "
            + "itunes_invite_url=?, status=? WHERE vpp_user_account_id=?", jamfLog,
            a.getUserObjectId(), a.getAppleUserID(), a.getAdminAccountID(), a.getAccountGuid(), a.getEmail(), a.getItunesAccountHash(),
            a.getItunesInviteURL(), a.getStatus().name(), a.getID());
    }

    @Override
    protected boolean delete(VPPUserAccount a)
    {
        return DataSource.runQuery("DELETE FROM vpp_user_accounts WHERE vpp_user_account_id=?", jamfLog, a.getID());
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // Groups by the stored status text, giving one row with its count for each distinct
        // status.
        return buildFrequencyDistributionList("SELECT status AS metricType, COUNT(*) AS cnt FROM vpp_user_accounts GROUP BY status");
    }
}
