/*
 * Gives deployable objects a scope: a list of ScopeTarget rows kept in memory and stored in a
 * per-type deployment table. lookupScope reads the rows, enterScope rewrites them, and deleteScope
 * removes them. Each query takes its table and key column from the subclass. isInScope asks each
 * row whether it matches a device or user, and any matching exclusion wins. The static helpers
 * apply this to lists of objects. They also purge a deleted device or group from the tables of
 * every registered deployable type.
 */
package com.pelreren.jss.objects;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.users.User;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * An object deployed to the devices and users in its scope. The scope is a list of targets, each
 * one row of the type's deployment table: (key column, target_type, target_id,
 * target_ldap_server_id, target_name, exclusion). A target is in scope when an included row
 * matches it and no excluded row does.
 */
public abstract class DeployableObject extends CRUDObject
{
    /**
     * Passed to every DataSource call here, which uses it for its own logging.
     */
    private static final Logger jamfLog = Logger.getLogger(DeployableObject.class);

    /**
     * The target_type strings stored in the deployment table; ScopeTarget.matches compares its
     * type against each of them.
     */
    public static final String TARGET_ALL_MOBILE_DEVICES = "all_mobile_devices";
    public static final String TARGET_MOBILE_DEVICE = "mobile_device";
    public static final String TARGET_MOBILE_DEVICE_GROUP = "mobile_device_group";
    public static final String TARGET_BUILDING = "building";
    public static final String TARGET_DEPARTMENT = "department";
    public static final String TARGET_USER = "user";
    public static final String TARGET_LDAP_USER_GROUP = "ldap_user_group";

    /** One row of the scope. */
    public static class ScopeTarget
    {
        private final String type;
        private final int id;
        private final int ldapServerID;
        private final String name;
        private final boolean exclusion;

        public ScopeTarget(String type, int id, int ldapServerID, String name, boolean exclusion)
        {
            this.type = type;
            this.id = id;
            this.ldapServerID = ldapServerID;
            this.name = name;
            this.exclusion = exclusion;
        }

        public String getType()
        {
            return type;
        }

        public int getId()
        {
            return id;
        }

        public int getLdapServerID()
        {
            return ldapServerID;
        }

        public String getName()
        {
            return name;
        }

        public boolean isExclusion()
        {
            return exclusion;
        }

        /**
         * Device-based types are tested first and return at once. Only user and LDAP group rows
         * reach the username check. For example, a mobile_device row with id 5 matches a target
         * whose device has ID 5, and never matches a target with no device.
         */
        boolean matches(DeployableTarget target) throws NamingException
        {
            MobileDevice device = target.getMobileDevice();
            User user = target.getUser();
            LocationInformation location = device == null ? null : device.getLocationInformation();
            if (TARGET_ALL_MOBILE_DEVICES.equals(type))
            {
                return device != null;
            }
            if (TARGET_MOBILE_DEVICE.equals(type))
            {
                return device != null && device.getID() == id;
            }
            if (TARGET_MOBILE_DEVICE_GROUP.equals(type))
            {
                // The group is looked up by ID on every call, and a group that no longer exists
                // matches nothing.
                MobileDeviceGroup group = MobileDeviceGroupHelper.getMobileDeviceGroupByID(id);
                return device != null && group != null && group.getObjectIDs().contains(device.getID());
            }
            if (TARGET_BUILDING.equals(type))
            {
                // Building and department rows need a device with location information; without
                // one they do not match.
                return location != null && location.getBuilding() != null && location.getBuilding().getID() == id;
            }
            if (TARGET_DEPARTMENT.equals(type))
            {
                return location != null && location.getDepartment() != null && location.getDepartment().getID() == id;
            }
            // A target with no user, or with an empty username, fails every row type that remains.
            String username = user == null ? null : user.getUsername();
            if (username == null || username.isEmpty())
            {
                return false;
            }
            if (TARGET_USER.equals(type))
            {
                // Usernames match regardless of case.
                return username.equalsIgnoreCase(name);
            }
            if (TARGET_LDAP_USER_GROUP.equals(type))
            {
                return LDAPLookupHelper.isUserInGroup(ldapServerID, username, name);
            }
            // A target_type that is none of the constants never matches.
            return false;
        }
    }

    /**
     * Starts empty, and an empty scope puts no target in scope until setScope or lookupScope fills
     * it.
     */
    private List<ScopeTarget> scope = new ArrayList<ScopeTarget>();

    /** The table that holds the scope rows of this type. */
    public abstract String getDeploymentTable();

    /** The column of the deployment table that holds this object's ID. */
    public abstract String getDeploymentTableKey();

    public List<ScopeTarget> getScope()
    {
        return scope;
    }

    public void setScope(List<ScopeTarget> scope)
    {
        // Stores the given list itself, so later changes the caller makes to it change this scope.
        this.scope = scope;
    }

    public boolean isInScope(DeployableTarget target) throws NamingException
    {
        boolean included = false;
        // Rows are checked in list order. matches runs for an exclusion row every time, but for an
        // inclusion row only until one has matched, because the || stops evaluating. Example: with
        // [include all_mobile_devices, exclude mobile_device 5], device 5 is included by the first
        // row and then rejected by the second, while device 6 is in scope.
        for (ScopeTarget t : scope)
        {
            if (t.isExclusion() && t.matches(target))
            {
                return false;
            }
            included = included || (!t.isExclusion() && t.matches(target));
        }
        // True only when some inclusion row matched and no exclusion row did.
        return included;
    }

    /** Reads the scope rows of this object. */
    public void lookupScope()
    {
        // The table and column names are concatenated from the subclass's values, and only the
        // object ID is bound as a parameter.
        List<ScopeTarget> read = DataSource.runSelect("SELECT * FROM " + getDeploymentTable() + " WHERE " + getDeploymentTableKey() + "=?", jamfLog, new RsFunction<List<ScopeTarget>>()
        {
            @Override
            public List<ScopeTarget> apply(ResultSet rs) throws SQLException
            {
                List<ScopeTarget> result = new ArrayList<ScopeTarget>();
                while (rs != null && rs.next())
                {
                    result.add(new ScopeTarget(rs.getString("target_type"), rs.getInt("target_id"), rs.getInt("target_ldap_server_id"), rs.getString("target_name"), rs.getBoolean("exclusion")));
                }
                return result;
            }
        }, getID());
        // When runSelect gives null, the scope already in memory is kept.
        if (read != null)
        {
            scope = read;
        }
    }

    /** Replaces the stored scope rows of this object with its current scope. */
    public void enterScope()
    {
        // Stored rows are removed before the current scope is inserted, so repeated calls do not
        // pile up duplicate rows. Each target is then inserted with its own query.
        deleteScope();
        for (ScopeTarget t : scope)
        {
            DataSource.runQuery("INSERT INTO " + getDeploymentTable() + " (" + getDeploymentTableKey() + ", target_type, target_id, target_ldap_server_id, target_name, exclusion) VALUES (?,?,?,?,?,?)", jamfLog,
                getID(), t.getType(), t.getId(), t.getLdapServerID(), t.getName(), t.isExclusion());
        }
    }

    public void deleteScope()
    {
        DataSource.runQuery("DELETE FROM " + getDeploymentTable() + " WHERE " + getDeploymentTableKey() + "=?", jamfLog, getID());
    }

    /**
     * Runs one select per object.
     */
    public static void lookupScope(List<? extends DeployableObject> objects)
    {
        for (DeployableObject o : objects)
        {
            o.lookupScope();
        }
    }

    public static <T extends DeployableObject> List<T> getInScope(DeployableTarget target, List<T> objects) throws NamingException
    {
        // Uses each object's scope as already held in memory, without reading it again.
        return getInScope(target, objects, false);
    }

    /**
     * The objects whose scope holds the target, in list order. With lookupScope the scope of each
     * object is read again first.
     */
    public static <T extends DeployableObject> List<T> getInScope(DeployableTarget target, List<T> objects, boolean lookupScope) throws NamingException
    {
        List<T> inScope = new ArrayList<T>();
        for (T o : objects)
        {
            if (lookupScope)
            {
                o.lookupScope();
            }
            if (o.isInScope(target))
            {
                inScope.add(o);
            }
        }
        return inScope;
    }

    /**
     * Removes a deleted device or group from the scope of every deployable type whose helper is
     * registered.
     */
    public static void deleteObjectFromScope(CRUDObject target)
    {
        // Only mobile devices and mobile device groups are purged; any other object returns
        // without a query.
        String type = target instanceof MobileDevice ? TARGET_MOBILE_DEVICE : target instanceof MobileDeviceGroup ? TARGET_MOBILE_DEVICE_GROUP : null;
        if (type == null)
        {
            return;
        }
        for (CRUDHelper<? extends CRUDObject> helper : CRUDHelper.getCRUDHelpers())
        {
            // A helper's parent object supplies the deployment table, and each such table loses
            // every row naming this target, both inclusions and exclusions.
            if (helper.getParentObject() instanceof DeployableObject)
            {
                DataSource.runQuery("DELETE FROM " + ((DeployableObject) helper.getParentObject()).getDeploymentTable() + " WHERE target_type=? AND target_id=?", jamfLog, type, target.getID());
            }
        }
    }
}
