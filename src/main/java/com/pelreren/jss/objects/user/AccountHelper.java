/*
 * Maps Account objects to the accounts table for the generic CRUD base, and offers static lookups,
 * authentication and the building of group-based accounts. Every read goes through readAccount,
 * which fills the row's columns, then the global (-1) and per-site privileges, then the group
 * memberships. Create and update write the columns through setColumns and then rewrite every
 * privilege row. Authentication loads an account by username, checks its BCrypt hash, records a
 * login event for each outcome and, on success, loads display preferences through DefaultsCommand.
 * Users without a stored account get an unstored account built from group IDs, which
 * getLDAPGroupIDs can supply from directory membership.
 */
package com.pelreren.jss.objects.user;

import com.pelreren.jss.core.objects.LoginStatus;
import com.pelreren.jss.core.objects.UserLoginType;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.exceptions.authentication.InvalidLoginParameters;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;
import com.pelreren.jss.objects.userpreferences.notifications.UserNotifications;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.security.crypto.bcrypt.BCrypt;
import org.springframework.stereotype.Component;

/**
 * Stores accounts in the accounts table and their privileges in account_privileges, where a
 * site_id of -1 holds the global privileges of a full-access account (none are stored for an
 * administrator, who holds every privilege). The password is kept as a
 * BCrypt hash in password_hash. Account groups are read from account_groups (with
 * account_group_privileges and account_group_members); login attempts go to login_events.
 */
@Component
public class AccountHelper extends CRUDHelper<Account>
{
    private static final Logger jamfLog = Logger.getLogger(AccountHelper.class);

    /**
     * create writes a languageLocale preference only when the account's locale differs from this
     * value, and readPreferences falls back to it when none is stored, so the default never needs
     * a row.
     */
    static final String DEFAULT_LANGUAGE_LOCALE = Locale.US.toString();
    /**
     * Pattern readPreferences gives an account that has no stored dateFormatPattern preference.
     */
    static final String DEFAULT_DATE_FORMAT_PATTERN = "yyyy/MM/dd";

    public AccountHelper()
    {
        super(new Account());
    }

    /**
     * Runs once the container has built this component, so the helper is added to the CRUD base's
     * cache before any caller looks it up there.
     */
    @PostConstruct
    public void register()
    {
        addCRUDHelperToCache(this);
    }

    @Override
    protected boolean create(Account account)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForAutoID("INSERT INTO accounts (username, realname, email, password_hash, access_level, status, privilege_level) VALUES (?,?,?,?,?,?,?)");
            // Fills parameters 1 to 7 in the column order of this INSERT, the same order the
            // UPDATE in update uses.
            setColumns(ps, account);
            // The generated key becomes the account's ID; a value of 0 or less is treated below as
            // a failed insert, so then neither the preference nor the privileges are written.
            account.setID((int) DataSource.executeInsertAndReturnAutoID(ps));
            // Only a non-default locale is stored, since reading an absent languageLocale
            // preference already yields DEFAULT_LANGUAGE_LOCALE.
            if (account.getID() > 0 && !DEFAULT_LANGUAGE_LOCALE.equals(account.getLanguageLocale()))
            {
                DefaultsCommand.defaultsWrite(account, "languageLocale", account.getLanguageLocale());
            }
            // Privilege rows carry the account ID, so they can only be written after the insert
            // has produced it.
            return account.getID() > 0 && writePrivileges(account);
        }
        catch (SQLException e)
        {
            jamfLog.error("Unable to create account " + account.getName(), e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    protected Account read(int id)
    {
        return readAccount(id);
    }

    /**
     * Returns null both when no row has the ID and when any read throws an SQLException, so
     * callers cannot tell a missing account from a failed read.
     */
    private static Account readAccount(int id)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM accounts WHERE account_id=?");
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            if (!rs.next())
            {
                return null;
            }
            Account account = new Account();
            account.setID(rs.getInt("account_id"));
            account.setName(rs.getString("username"));
            account.setRealname(rs.getString("realname"));
            account.setEmail(rs.getString("email"));
            account.setPasswordHash(rs.getString("password_hash"));
            account.setAccessLevel(rs.getInt("access_level"));
            // The stored status must be the exact name of an AccountStatus constant, as setColumns
            // writes it; any other text makes valueOf throw, and that exception is not caught
            // here.
            account.setAccountStatus(Account.AccountStatus.valueOf(rs.getString("status")));
            account.setPrivilegeLevelName(rs.getString("privilege_level"));
            // readPrivileges selects by the account's ID, so it must follow setID above.
            readPrivileges(account);
            // selectIDs logs and returns an empty list on error instead of throwing, so a failed
            // membership read yields an account with no groups rather than null.
            account.getGroupMembershipIDs().addAll(selectIDs("SELECT account_group_id FROM account_group_members WHERE account_id=?", id));
            return account;
        }
        catch (SQLException e)
        {
            jamfLog.error("Unable to read account " + id, e);
            return null;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }

    @Override
    protected boolean update(Account account)
    {
        PreparedStatement ps = null;
        try
        {
            // Same first seven parameters as the INSERT in create, with the account ID as
            // parameter 8 in the WHERE clause.
            ps = DataSource.prepareStatementForExecute("UPDATE accounts SET username=?, realname=?, email=?, password_hash=?, access_level=?, status=?, privilege_level=? WHERE account_id=?");
            setColumns(ps, account);
            ps.setInt(8, account.getID());
            DataSource.execute(ps);
            // The column update is not checked for matched rows; the privileges are then replaced
            // wholesale through writePrivileges.
            return writePrivileges(account);
        }
        catch (SQLException e)
        {
            jamfLog.error("Unable to update account " + account.getID(), e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    protected boolean delete(Account account)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute("DELETE FROM accounts WHERE account_id=?");
            ps.setInt(1, account.getID());
            // The first statement is closed before ps is reused, so the finally block only has to
            // close the second one.
            DataSource.execute(ps);
            DataSource.closeStatement(ps);
            ps = DataSource.prepareStatementForExecute("DELETE FROM account_privileges WHERE account_id=?");
            ps.setInt(1, account.getID());
            DataSource.execute(ps);
            // Returns true even when no row had the ID, since neither statement's row count is
            // checked.
            return true;
        }
        catch (SQLException e)
        {
            jamfLog.error("Unable to delete account " + account.getID(), e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Parameter positions must match the column lists of both the INSERT in create and the UPDATE
     * in update; the status is written as its enum constant name so readAccount can parse it back
     * with valueOf.
     */
    private static void setColumns(PreparedStatement ps, Account account) throws SQLException
    {
        ps.setString(1, account.getName());
        ps.setString(2, account.getRealname());
        ps.setString(3, account.getEmail());
        ps.setString(4, account.getPasswordHash());
        ps.setInt(5, account.getAccessLevel());
        ps.setString(6, account.getAccountStatus().name());
        ps.setString(7, account.getPrivilegeLevelName());
    }

    /**
     * Rows with site ID -1 become global privileges; any other site gets a HashSet created on
     * first sight. For example, rows (-1, A), (3, B) and (3, C) give global A and site 3 holding B
     * and C.
     */
    private static void readPrivileges(Account account) throws SQLException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT site_id, privilege FROM account_privileges WHERE account_id=?");
            ps.setInt(1, account.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                int siteID = rs.getInt("site_id");
                Privilege privilege = new Privilege(rs.getString("privilege"));
                if (siteID == -1)
                {
                    account.addPrivilege(privilege);
                }
                else
                {
                    if (!account.getPrivilegesBySiteID().containsKey(siteID))
                    {
                        account.getPrivilegesBySiteID().put(siteID, new HashSet<Privilege>());
                    }
                    account.getPrivilegesBySiteID().get(siteID).add(privilege);
                }
            }
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * Delete then insert: every privilege row of the account is removed and rewritten from its
     * current global list and per-site map, so privileges dropped from the object disappear from
     * the table. Returns true whenever no SQLException is thrown.
     */
    private static boolean writePrivileges(Account account) throws SQLException
    {
        PreparedStatement ps = DataSource.prepareStatementForExecute("DELETE FROM account_privileges WHERE account_id=?");
        try
        {
            ps.setInt(1, account.getID());
            DataSource.execute(ps);
        }
        finally
        {
            // The delete statement is closed before any insert is prepared, so only one statement
            // is open at a time.
            DataSource.closeStatement(ps);
        }
        // An administrator's global privileges are written as an empty list, leaving no -1 rows,
        // while its per-site privileges are still written below.
        insertPrivileges(account.getID(), -1, account.isAdministrator() ? new ArrayList<Privilege>() : account.getPrivileges());
        for (Map.Entry<Integer, Set<Privilege>> entry : account.getPrivilegesBySiteID().entrySet())
        {
            insertPrivileges(account.getID(), entry.getKey(), entry.getValue());
        }
        return true;
    }

    /**
     * Prepares, runs and closes one INSERT per privilege; an empty collection writes nothing, and
     * a failure stops the loop, leaving the rows already inserted.
     */
    private static void insertPrivileges(int accountID, int siteID, Collection<Privilege> privileges) throws SQLException
    {
        for (Privilege privilege : privileges)
        {
            PreparedStatement ps = DataSource.prepareStatementForExecute("INSERT INTO account_privileges (account_id, site_id, privilege) VALUES (?,?,?)");
            try
            {
                ps.setInt(1, accountID);
                ps.setInt(2, siteID);
                ps.setString(3, privilege.getPrivilege());
                DataSource.execute(ps);
            }
            finally
            {
                DataSource.closeStatement(ps);
            }
        }
    }

    /**
     * Every stored account, in ID order. Throws when the accounts cannot be read, so that an
     * unreadable table is not taken for an empty one.
     */
    public static List<Account> getUsers()
    {
        List<Account> accounts = new ArrayList<Account>();
        List<Integer> ids = DataSource.runSelect("SELECT account_id FROM accounts ORDER BY account_id", jamfLog, new RsFunction<List<Integer>>()
        {
            @Override
            public List<Integer> apply(ResultSet rs) throws SQLException
            {
                // A missing result set is passed on as null rather than as an empty list, so the
                // caller can tell a failed query from a table with no rows.
                if (rs == null)
                {
                    return null;
                }
                List<Integer> read = new ArrayList<Integer>();
                while (rs.next())
                {
                    read.add(rs.getInt(1));
                }
                return read;
            }
        });
        // Null means the select itself failed; an empty table gives an empty list and no
        // exception.
        if (ids == null)
        {
            throw new IllegalStateException("Unable to read the accounts");
        }
        for (Integer id : ids)
        {
            // An account whose row is gone or unreadable by the time it is read is skipped rather
            // than failing the whole list.
            Account account = readAccount(id);
            if (account != null)
            {
                accounts.add(account);
            }
        }
        return accounts;
    }

    /**
     * True when the account chose to see the event on its dashboard: the event's name is one of
     * the values of its "webNotificationEvents" preference.
     */
    public static boolean isWebNotificationEventEnabledForAccount(Account account, UserNotifications.UserNotificationEvent event)
    {
        // Each stored value is compared with the enum constant name; no stored preference, or a
        // read error, gives an empty list and so false.
        return DefaultsCommand.defaultsReadArrayList(account, "webNotificationEvents").contains(event.name());
    }

    /**
     * The stored account with this ID, or null.
     */
    public static Account getUserByID(int id)
    {
        return readAccount(id);
    }

    /**
     * The stored account with this username, or null.
     */
    public static Account getUserByName(String username)
    {
        // If several rows share the username, only the first ID returned is used; a failed select
        // also gives an empty list and so null.
        List<Integer> ids = selectIDs("SELECT account_id FROM accounts WHERE username=?", username);
        return ids.isEmpty() ? null : readAccount(ids.get(0));
    }

    /**
     * The stored account with this email address, or null.
     */
    public static Account getUserByEmail(String email)
    {
        // Same rule as getUserByName: the first ID returned wins, and none gives null.
        List<Integer> ids = selectIDs("SELECT account_id FROM accounts WHERE email=?", email);
        return ids.isEmpty() ? null : readAccount(ids.get(0));
    }

    /**
     * The stored account whose username and password match, or null; each attempt is recorded as
     * a login event. A disabled account is refused (locked out), and so, when
     * authenticateForJssAccessOnly is set, is an account that holds no privilege at all.
     */
    public static Account authenticate(String username, String password, String ipAddress, UserLoginType loginType, boolean authenticateForJssAccessOnly)
    {
        // A null or empty username skips the lookup but still falls through to a NOT_AUTHORIZED
        // event below.
        Account account = username == null || username.isEmpty() ? null : getUserByName(username);
        // Unknown user, missing password and wrong password are all recorded alike, as
        // NOT_AUTHORIZED.
        if (account == null || password == null || !isPasswordCorrect(password, account.getPasswordHash()))
        {
            createLoginEvent(username, LoginStatus.NOT_AUTHORIZED, ipAddress, loginType);
            return null;
        }
        // Status is checked only after the password matches, so a disabled account given a wrong
        // password is recorded as NOT_AUTHORIZED, not LOCKED_OUT.
        if (account.getAccountStatus() == Account.AccountStatus.Disabled)
        {
            createLoginEvent(username, LoginStatus.LOCKED_OUT, ipAddress, loginType);
            return null;
        }
        // Only with the flag set is an account with no administrator rights and no global or
        // per-site privilege refused.
        if (authenticateForJssAccessOnly && !account.isAdministrator() && account.getPrivileges().isEmpty() && account.getPrivilegesBySiteID().isEmpty())
        {
            createLoginEvent(username, LoginStatus.NOT_AUTHORIZED, ipAddress, loginType);
            return null;
        }
        createLoginEvent(username, LoginStatus.SUCCESSFUL, ipAddress, loginType);
        // Preferences are loaded only for a successful login, overwriting the account's defaults
        // with its stored values.
        readPreferences(account);
        return account;
    }

    /**
     * As the five-argument form; authenticateForClient also sets the current site of an account
     * without full access to the first site (lowest ID) it holds privileges for, since a client
     * works in one site.
     */
    public static Account authenticate(String username, String password, String ipAddress, UserLoginType loginType, boolean authenticateForJssAccessOnly, boolean authenticateForClient)
    {
        Account account = authenticate(username, password, ipAddress, loginType, authenticateForJssAccessOnly);
        // Skipped for a full-access account, for a failed login and for an account with no
        // per-site privileges, which keep their current site unchanged.
        if (account != null && authenticateForClient && account.getAccessLevel() != Account.FULL_ACCESS && !account.getPrivilegesBySiteID().isEmpty())
        {
            // Collections.min takes the lowest site ID; privileges for sites 7 and 2 set the
            // current site to 2.
            account.setCurrentSiteID(Collections.min(account.getPrivilegesBySiteID().keySet()));
        }
        return account;
    }

    /**
     * Authenticates the username and password parameters of a login form, as the five-argument
     * form does, and keeps the account in the session under the login type's name.
     */
    public static Account authenticate(HttpServletRequest request, UserLoginType loginType, boolean authenticateForJssAccessOnly) throws InvalidLoginParameters
    {
        String username = request.getParameter("username");
        String password = request.getParameter("password");
        // Missing parameters throw instead of being treated as a failed attempt, so no login event
        // is written for them; an empty password is still checked.
        if (username == null || username.isEmpty() || password == null)
        {
            throw new InvalidLoginParameters("A username and a password are required");
        }
        Account account = authenticate(username, password, request.getRemoteAddr(), loginType, authenticateForJssAccessOnly);
        if (account != null)
        {
            // The session attribute key is the login type's toString; a failed login leaves the
            // session untouched.
            request.getSession().setAttribute(loginType.toString(), account);
        }
        return account;
    }

    private static boolean isPasswordCorrect(String password, String passwordHash)
    {
        try
        {
            // A null or empty hash is refused without calling BCrypt; checkpw throws
            // IllegalArgumentException for text that is not a BCrypt hash, which the catch turns
            // into a failed check.
            return passwordHash != null && !passwordHash.isEmpty() && BCrypt.checkpw(password, passwordHash);
        }
        catch (IllegalArgumentException e)
        {
            jamfLog.warn("The stored password hash is not a BCrypt hash");
            return false;
        }
    }

    public static void createLoginEvent(String username, LoginStatus status, String ipAddress, UserLoginType entryPoint)
    {
        // Null username, address or entry point are stored as empty strings so every attempt gets
        // a row; the status and entry point are stored as their enum constant names.
        DataSource.runQuery("INSERT INTO login_events (username, status, ip_address, entry_point, date_epoch) VALUES (?,?,?,?,?)", jamfLog,
            username == null ? "" : username, status.name(), ipAddress == null ? "" : ipAddress, entryPoint == null ? "" : entryPoint.name(), DateUtils.now());
    }

    /**
     * Reads the account's time zone, language and date format from its stored preferences; an
     * account without an ID (group-based) keeps the defaults.
     */
    public static void readPreferences(Account account)
    {
        // -1 is the ID a built group-based account keeps, so such accounts skip the lookups and
        // keep whatever values they already hold.
        if (account == null || account.getID() == -1)
        {
            return;
        }
        // The time zone falls back to an empty string when no preference is stored.
        account.setTimezoneRegionName(readPreference(account, "timezoneRegionName", ""));
        account.setLanguageLocale(readPreference(account, "languageLocale", DEFAULT_LANGUAGE_LOCALE));
        account.setDateFormatPattern(readPreference(account, "dateFormatPattern", DEFAULT_DATE_FORMAT_PATTERN));
    }

    private static String readPreference(Account account, String key, String defaultValue)
    {
        List<String> values = DefaultsCommand.defaultsReadArrayList(account, key);
        // Only the first stored value is used; no value, or a read error, gives the default.
        return values.isEmpty() ? defaultValue : values.get(0);
    }

    /**
     * A group-based account for a user who is no stored account: it carries the given group IDs
     * (each once) and the privileges of those groups. It is not stored and keeps the ID -1.
     */
    public static Account buildAccount(String username, List<Integer> accountGroupIds)
    {
        Account account = new Account();
        account.setName(username);
        account.setAccessLevel(Account.GROUP_BASED_ACCESS);
        List<AccountGroup> groups = new ArrayList<AccountGroup>();
        if (accountGroupIds != null)
        {
            for (Integer groupID : accountGroupIds)
            {
                // Null IDs and IDs already taken are skipped before any read, so input [4, 4, 9]
                // reads group 4 once and gives memberships [4, 9]; an ID whose group cannot be
                // read is dropped.
                AccountGroup group = groupID == null || account.getGroupMembershipIDs().contains(groupID) ? null : readAccountGroup(groupID);
                if (group != null)
                {
                    account.getGroupMembershipIDs().add(groupID);
                    groups.add(group);
                }
            }
        }
        // Only the groups actually read are passed on, so the account's privileges come from
        // exactly the memberships recorded above.
        account.addPrivilegesFromGroups(groups);
        // Called for uniform handling; with the ID left at -1, readPreferences returns without a
        // lookup.
        readPreferences(account);
        return account;
    }

    /**
     * IDs of the account groups tied to the LDAP server whose directory group of the same name
     * has the user as a member.
     */
    public static List<Integer> getLDAPGroupIDs(int ldapServerID, String username)
    {
        List<Integer> groupIDs = new ArrayList<Integer>();
        // Every group tied to the server is read and then checked by name with one directory
        // lookup each.
        for (Integer groupID : selectIDs("SELECT account_group_id FROM account_groups WHERE ldap_server_id=?", ldapServerID))
        {
            AccountGroup group = readAccountGroup(groupID);
            try
            {
                if (group != null && LDAPLookupHelper.isUserInGroup(ldapServerID, username, group.getName()))
                {
                    groupIDs.add(groupID);
                }
            }
            catch (NamingException e)
            {
                // A failed lookup for one group is logged and that group left out; the remaining
                // groups are still checked.
                jamfLog.warn("Unable to look up the membership of " + username + " in LDAP group " + group.getName() + ": " + e.getMessage());
            }
        }
        return groupIDs;
    }

    /**
     * Package-private so AccountGroupHelper can reach it. Reads the group row, then its
     * privileges, then its listed members; null when no row has the ID or a read throws.
     */
    static AccountGroup readAccountGroup(int groupID)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM account_groups WHERE account_group_id=?");
            ps.setInt(1, groupID);
            rs = DataSource.executeQuery(ps);
            if (!rs.next())
            {
                return null;
            }
            AccountGroup group = new AccountGroup(groupID, rs.getString("name"), rs.getInt("access_level"), rs.getString("privilege_level"), rs.getInt("site_id"));
            // The first result set is closed and rs cleared before ps is reused, so the finally
            // block does not close that result set again if the next step throws.
            DataSource.closeResultSet(ps, rs);
            rs = null;
            ps = DataSource.prepareStatementForExecuteQuery("SELECT privilege FROM account_group_privileges WHERE account_group_id=?");
            ps.setInt(1, groupID);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                group.getPrivileges().add(new Privilege(rs.getString("privilege")));
            }
            // Members come through selectIDs, so a failed membership read leaves the group with an
            // empty member list rather than failing the group.
            group.getMemberUserIDs().addAll(selectIDs("SELECT account_id FROM account_group_members WHERE account_group_id=?", groupID));
            return group;
        }
        catch (SQLException e)
        {
            jamfLog.error("Unable to read account group " + groupID, e);
            return null;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }

    /** The first column of the rows the select gives for its one parameter; empty on error. */
    private static List<Integer> selectIDs(String sql, Object parameter)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<Integer> ids = new ArrayList<Integer>();
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setObject(1, parameter);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                ids.add(rs.getInt(1));
            }
        }
        catch (SQLException e)
        {
            // Errors are logged, not thrown; IDs read before the failure stay in the returned
            // list.
            jamfLog.error("Unable to run " + sql, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return ids;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // One row per access level with the number of accounts holding it.
        return buildFrequencyDistributionList("SELECT access_level AS metricType, COUNT(*) AS cnt FROM accounts GROUP BY access_level");
    }
}
