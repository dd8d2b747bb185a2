/*
 * Stores users in user_object and their links to other objects in user_objects, reading every user
 * query through one column list and row reader. Lookups by username, ID and linked object return
 * the first match or null, and the two list lookups return empty lists rather than null. Linking
 * an object first removes its existing rows and creates the user if it has no ID yet. Deleting a
 * user removes its links before its row.
 */
package com.pelreren.jss.objects.users;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.google.common.base.Function;

import org.apache.log4j.Logger;

/**
 * Stores users in user_object and the assignment of a user to a device or other object in
 * user_objects (user_object_id, object_type, object_id).
 */
public class UserHelper extends CRUDHelper<User>
{
    private static final Logger jamfLog = Logger.getLogger(UserHelper.class);
    private static final UserHelper INSTANCE = new UserHelper();
    /**
     * The seven columns READER reads, so any query passed to READER must select from this string.
     */
    private static final String SELECT = "SELECT user_object_id, username, realname, email, phone, position, ldap_server_id FROM user_object";

    private static final RsFunction<List<User>> READER = new RsFunction<List<User>>()
    {
        @Override
        public List<User> apply(ResultSet rs) throws SQLException
        {
            List<User> users = new ArrayList<User>();
            // A null result set gives an empty list, and a NULL ldap_server_id becomes 0 through
            // getInt.
            while (rs != null && rs.next())
            {
                User u = new User();
                u.setID(rs.getInt("user_object_id"));
                u.setUsername(rs.getString("username"));
                u.setRealname(rs.getString("realname"));
                u.setEmail(rs.getString("email"));
                u.setPhone(rs.getString("phone"));
                u.setPosition(rs.getString("position"));
                u.setLdapServerId(rs.getInt("ldap_server_id"));
                users.add(u);
            }
            return users;
        }
    };

    public UserHelper()
    {
        super(new User());
    }

    public static UserHelper getInstance()
    {
        return INSTANCE;
    }

    private static User first(List<User> users)
    {
        // Turns a null or empty result into null; otherwise returns the first row in result order.
        return users == null || users.isEmpty() ? null : users.get(0);
    }

    public static User getUserByUsername(String username)
    {
        return first(DataSource.runSelect(SELECT + " WHERE username=?", jamfLog, READER, username));
    }

    public static User getUserById(int id)
    {
        return first(DataSource.runSelect(SELECT + " WHERE user_object_id=?", jamfLog, READER, id));
    }

    /** The IDs of the objects of a type (21 mobile devices, ...) the user is assigned to. */
    public static List<Integer> getObjectsForUser(User user, int objectType)
    {
        List<Integer> ids = DataSource.runSelect("SELECT object_id FROM user_objects WHERE user_object_id=? AND object_type=?", jamfLog, new RsFunction<List<Integer>>()
        {
            @Override
            public List<Integer> apply(ResultSet rs) throws SQLException
            {
                List<Integer> found = new ArrayList<Integer>();
                while (rs != null && rs.next())
                {
                    found.add(rs.getInt("object_id"));
                }
                return found;
            }
        }, user.getID(), objectType);
        return ids == null ? new ArrayList<Integer>() : ids;
    }

    /** The user assigned to the object, or null. */
    public static User getUserForObject(CRUDObject object)
    {
        // The subquery finds every user linked to this object's type and ID. If there are several,
        // the first row the database returns is taken, because the outer query has no ORDER BY.
        return first(DataSource.runSelect(SELECT + " WHERE user_object_id IN (SELECT user_object_id FROM user_objects WHERE object_type=? AND object_id=?)",
            jamfLog, READER, object.getObjectID(), object.getID()));
    }

    /** Assigns the user to the object in place of any other; a null user only removes the assignment. */
    public static void updateUserForObject(CRUDObject object, User user)
    {
        // Removing the object's existing links first means this method leaves at most one link for
        // the object. The null-user case relies on this step alone to clear the assignment.
        DataSource.runQuery("DELETE FROM user_objects WHERE object_type=? AND object_id=?", jamfLog, object.getObjectID(), object.getID());
        if (user == null)
        {
            return;
        }
        if (user.getID() == -1)
        {
            // An unsaved user is inserted first with a null account, so its generated ID is set
            // before the link row uses it.
            getInstance().create(user, null);
        }
        DataSource.runQuery("INSERT INTO user_objects (user_object_id, object_type, object_id) VALUES (?,?,?)", jamfLog, user.getID(), object.getObjectID(), object.getID());
    }

    /**
     * Users whose username, real name or email matches any term; "*" in a term matches any text.
     * With a site, only the users of that site are returned.
     */
    public static List<User> getUsersBySimpleSearch(Site site, List<String> searchTerms, Account account)
    {
        List<User> users = new ArrayList<User>();
        for (String term : searchTerms)
        {
            // Backslash is escaped first so that the backslashes added for % and _ are not
            // doubled; then * becomes the LIKE wildcard. For example, a_b* becomes a\_b% and
            // matches a_bc but not axbc.
            String like = term.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace('*', '%');
            List<User> found = DataSource.runSelect(SELECT + " WHERE username LIKE ? OR realname LIKE ? OR email LIKE ? ORDER BY username", jamfLog, READER, like, like, like);
            for (User u : found == null ? new ArrayList<User>() : found)
            {
                // Each later term's results are appended after earlier ones, skipping users the
                // list already contains as judged by equals.
                if (!users.contains(u))
                {
                    users.add(u);
                }
            }
        }
        if (site != null)
        {
            // The site filter runs once, on the combined list, after all terms are merged.
            site.filterArrayList(users);
        }
        return users;
    }

    @Override
    protected boolean create(final User user)
    {
        return DataSource.runInsert("INSERT INTO user_object (username, realname, email, phone, position, ldap_server_id) VALUES (?,?,?,?,?,?)", jamfLog, new Function<Integer, Void>()
        {
            @Override
            public Void apply(Integer id)
            {
                // Writes the generated key into the caller's User so it can be linked right away,
                // as updateUserForObject does.
                user.setID(id);
                return null;
            }
        }, user.getUsername(), user.getRealname(), user.getEmail(), user.getPhone(), user.getPosition(), user.getLdapServerId());
    }

    @Override
    protected User read(int id)
    {
        return first(DataSource.runSelect(SELECT + " WHERE user_object_id=?", jamfLog, READER, id));
    }

    @Override
    protected boolean update(User user)
    {
        return DataSource.runQuery("UPDATE user_object SET username=?, realname=?, email=?, phone=?, position=?, ldap_server_id=? WHERE user_object_id=?", jamfLog,
            user.getUsername(), user.getRealname(), user.getEmail(), user.getPhone(), user.getPosition(), user.getLdapServerId(), user.getID());
    }

    @Override
    protected boolean delete(User user)
    {
        // Links are removed first, and because of &&, the user row is deleted only if removing its
        // links succeeded.
        return DataSource.runQuery("DELETE FROM user_objects WHERE user_object_id=?", jamfLog, user.getID())
            && DataSource.runQuery("DELETE FROM user_object WHERE user_object_id=?", jamfLog, user.getID());
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // Counts links per object_type, so the metric measures assignments rather than users.
        return buildFrequencyDistributionList("SELECT object_type AS metricType, COUNT(*) AS cnt FROM user_objects GROUP BY object_type");
    }
}
