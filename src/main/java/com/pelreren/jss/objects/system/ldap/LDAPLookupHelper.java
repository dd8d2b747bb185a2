/*
 * Finds directory users across all stored LDAP servers and answers group-membership questions.
 * Lookups walk the servers in the order LDAPServerHelper.getLDAPServers() returns them, run one
 * subtree search per server through search(), and turn the first matching entry into an LDAPObject
 * through toObject() and value(). A server whose search fails is logged and skipped, so the next
 * one is tried. isUserInGroup instead throws on failure, and it keeps each answer in the static
 * groupCache, shared by all threads, until clearGroupCache() empties it.
 */
package com.pelreren.jss.objects.system.ldap;

import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceExtensionAttribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

/**
 * Looks users and group memberships up in the configured directory servers. Group memberships are
 * cached until clearGroupCache().
 */
public class LDAPLookupHelper
{
    private static final Logger jamfLog = Logger.getLogger(LDAPLookupHelper.class);
    /**
     * Keys look like "3/Staff/jdoe" (server ID, group, username). True and false answers are both
     * kept, so a user added to a group is still reported as outside it until the cache is cleared.
     */
    private static final Map<String, Boolean> groupCache = new ConcurrentHashMap<String, Boolean>();

    public static void clearGroupCache()
    {
        groupCache.clear();
    }

    /**
     * The first entry with this username in any server, or null. The extension attributes that map
     * an LDAP attribute get that attribute's value.
     */
    public static LDAPObject lookupUserByUsername(String username, List<MobileDeviceExtensionAttribute> extensionAttributes)
    {
        for (LDAPServer server : LDAPServerHelper.getLDAPServers())
        {
            try
            {
                // The username is passed as filter argument {0}, which the directory call fills in
                // with escaping. With a username attribute of uid, the filter is (uid={0}).
                List<SearchResult> results = search(server, "(" + server.getUsernameAttribute() + "={0})", username, 1);
                if (!results.isEmpty())
                {
                    Attributes attributes = results.get(0).getAttributes();
                    for (MobileDeviceExtensionAttribute ea : extensionAttributes)
                    {
                        // Only LDAP-type attributes are filled, and only once a user is found. The
                        // objects in the caller's list are changed in place.
                        if (ea.getType() == MobileDeviceExtensionAttribute.TYPE_LDAP)
                        {
                            ea.setValueOnClient(value(attributes, ea.getLDAPAttributeMapping()));
                        }
                    }
                    return toObject(server, attributes);
                }
            }
            catch (NamingException e)
            {
                // A failing server does not end the lookup. Null comes back only if no server
                // finds the user.
                jamfLog.warn("LDAP lookup of " + username + " on " + server.getName() + " failed: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * The first entry whose uid attribute is this value in any server, or null.
     */
    public static LDAPObject lookupUserByUID(String uid)
    {
        for (LDAPServer server : LDAPServerHelper.getLDAPServers())
        {
            try
            {
                List<SearchResult> results = search(server, "(uid={0})", uid, 1);
                if (!results.isEmpty())
                {
                    LDAPObject user = toObject(server, results.get(0).getAttributes());
                    // toObject reads only the mapped fields, so the uid that was searched for is
                    // set on the result here.
                    user.setUid(uid);
                    return user;
                }
            }
            catch (NamingException e)
            {
                jamfLog.warn("LDAP lookup of uid " + uid + " on " + server.getName() + " failed: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * The locations of the users whose username matches, from every server; with partialMatch the
     * username may stand anywhere in the attribute, and with stopAtFirstMatch the search ends at
     * the first server that finds any.
     */
    public static List<LocationInformation> searchForUserLocationInAllServers(String username, boolean partialMatch, boolean stopAtFirstMatch)
    {
        List<LocationInformation> locations = new ArrayList<LocationInformation>();
        for (LDAPServer server : LDAPServerHelper.getLDAPServers())
        {
            try
            {
                // With partialMatch, attribute uid and username jdoe, the filter is (uid=*{0}*)
                // and matches xjdoey. Without it, the filter is (uid={0}). Each server gives at
                // most 100 entries.
                String filter = "(" + server.getUsernameAttribute() + (partialMatch ? "=*{0}*)" : "={0})");
                for (SearchResult result : search(server, filter, username, 100))
                {
                    locations.add(toObject(server, result.getAttributes()).toLocationInformation());
                }
            }
            catch (NamingException e)
            {
                jamfLog.warn("LDAP search for " + username + " on " + server.getName() + " failed: " + e.getMessage());
            }
            // This check runs after the catch. With servers A (no hits), B (two hits) and C,
            // stopping returns B's two locations, and C is never queried. Entries read before a
            // failure stay in the list.
            if (stopAtFirstMatch && !locations.isEmpty())
            {
                break;
            }
        }
        return locations;
    }

    /**
     * Whether the user is a member of the named group on the server, through member (the user's
     * DN) or memberUid (the username).
     */
    public static boolean isUserInGroup(int ldapServerID, String username, String groupName) throws NamingException
    {
        String cacheKey = ldapServerID + "/" + groupName + "/" + username;
        Boolean cached = groupCache.get(cacheKey);
        // A cached answer returns before the server is read or contacted. An unknown server ID
        // gives false and is not cached.
        if (cached != null)
        {
            return cached;
        }
        LDAPServer server = LDAPServerHelper.getInstance().read(ldapServerID, null);
        if (server == null)
        {
            return false;
        }
        List<SearchResult> users = search(server, "(" + server.getUsernameAttribute() + "={0})", username, 1);
        // The DN comes from a separate search on its own connection, before the group search opens
        // a second one. If no user is found, the DN argument is the empty string.
        String userDN = users.isEmpty() ? "" : users.get(0).getNameInNamespace();
        DirContext ctx = server.connect();
        try
        {
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setCountLimit(1);
            // Arguments 0, 1 and 2 are the group name, the user DN and the username. One hit
            // settles it, so the count limit is 1 and hasMore() is called once.
            NamingEnumeration<SearchResult> groups = ctx.search(server.getSearchBase(), "(&(cn={0})(|(member={1})(memberUid={2})))", new Object[] { groupName, userDN, username }, controls);
            boolean member = groups.hasMore();
            groups.close();
            // Reached only when both searches succeed. A NamingException goes to the caller and
            // leaves the cache unchanged.
            groupCache.put(cacheKey, member);
            return member;
        }
        finally
        {
            ctx.close();
        }
    }

    /**
     * Each call opens and closes its own connection and returns up to limit entries found under
     * the search base.
     */
    private static List<SearchResult> search(LDAPServer server, String filter, String value, int limit) throws NamingException
    {
        DirContext ctx = server.connect();
        try
        {
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setCountLimit(limit);
            List<SearchResult> results = new ArrayList<SearchResult>();
            NamingEnumeration<SearchResult> e = ctx.search(server.getSearchBase(), filter, new Object[] { value }, controls);
            // The size test comes first, so hasMore() is not called once limit entries are held.
            // Enumerating past the count limit raises SizeLimitExceededException.
            while (results.size() < limit && e.hasMore())
            {
                results.add(e.next());
            }
            e.close();
            return results;
        }
        finally
        {
            ctx.close();
        }
    }

    private static LDAPObject toObject(LDAPServer server, Attributes a) throws NamingException
    {
        // Fields are read through this server's attribute names, so the same entry maps
        // differently on servers with other mappings.
        return new LDAPObject(server.getID(), value(a, server.getUsernameAttribute()), value(a, server.getRealnameAttribute()), value(a, server.getEmailAttribute()),
            value(a, server.getPhoneAttribute()), value(a, server.getPositionAttribute()));
    }

    private static String value(Attributes attributes, String name) throws NamingException
    {
        // A null or empty name, a missing attribute or a null value all give an empty string. For
        // a multi-valued attribute, get() returns only its first value.
        Attribute attribute = name == null || name.isEmpty() ? null : attributes.get(name);
        return attribute == null || attribute.get() == null ? "" : attribute.get().toString();
    }
}
