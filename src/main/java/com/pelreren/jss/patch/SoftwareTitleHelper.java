/*
 * Persists patch software titles: the base row in patch_software_titles and, for a full
 * SoftwareTitle, its definition in the patches, extension attribute and requirement tables,
 * rewritten as a whole on each create or update. read assembles a SoftwareTitle from all four
 * tables, while READER and getBaseSoftwareTitles give only ID, name and name_id. Other queries
 * serve dashboard notices, inventory search fields, the feed's last-changed times and a title
 * count metric. Updates with RECALCULATE also add the title to the patch calculation queue.
 */
package com.pelreren.jss.patch;

import com.google.common.base.Function;
import com.pelreren.jss.core.objects.WebNotification;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.patch.calculations.PatchCalculationQueueHelper;
import com.pelreren.jss.patch.jamfnation.Patch;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.Instant;

/**
 * Stores patch software titles in patch_software_titles; their versions are rows of patches
 * (kept in the feed's order, newest first, so the lowest patch_id is the latest version), their
 * extension attributes and required applications in patch_software_title_extension_attributes and
 * patch_software_title_requirements. When the feed last changed each software is kept in
 * patch_software_title_last_updated.
 */
public class SoftwareTitleHelper extends CRUDHelper<BaseSoftwareTitle>
{
    private static final Logger jamfLog = Logger.getLogger(SoftwareTitleHelper.class);
    /**
     * Built once at class load and returned by getInstance.
     */
    private static final SoftwareTitleHelper INSTANCE = new SoftwareTitleHelper();
    /**
     * Shared start of the title queries; callers append their WHERE or ORDER BY clause.
     */
    private static final String SELECT = "SELECT * FROM patch_software_titles";
    /** Object type of software titles in the patch calculation queue. */
    private static final int CALCULATION_OBJECT_TYPE = 600;

    /**
     * Fills only ID, name and name_id into plain BaseSoftwareTitle objects, so titles read here
     * carry no publisher, version, patches or settings; no rows give an empty list.
     */
    private static final RsFunction<List<BaseSoftwareTitle>> READER = new RsFunction<List<BaseSoftwareTitle>>()
    {
        @Override
        public List<BaseSoftwareTitle> apply(ResultSet rs) throws SQLException
        {
            List<BaseSoftwareTitle> titles = new ArrayList<>();
            while (rs != null && rs.next())
            {
                BaseSoftwareTitle title = new BaseSoftwareTitle();
                title.setID(rs.getInt("software_title_id"));
                title.setName(rs.getString("name"));
                title.setNameId(rs.getString("name_id"));
                titles.add(title);
            }
            return titles;
        }
    };

    /**
     * Private, so other classes reach the helper only through getInstance; a blank
     * BaseSoftwareTitle is handed to CRUDHelper.
     */
    private SoftwareTitleHelper()
    {
        super(new BaseSoftwareTitle());
    }

    public static SoftwareTitleHelper getInstance()
    {
        return INSTANCE;
    }

    /**
     * The inventory field name under which a title's patch versions are searched.
     */
    public static String getPatchReconFieldName(String softwareTitleName)
    {
        // The title name is appended directly after ReconFieldHelper's prefix, with nothing added
        // between them.
        return ReconFieldHelper.PATCH_PREPEND_SPECIAL_WORD + softwareTitleName;
    }

    public List<BaseSoftwareTitle> getBaseSoftwareTitles()
    {
        // Sorted by name; a null from runSelect becomes an empty list, so callers can iterate
        // without a check.
        List<BaseSoftwareTitle> titles = DataSource.runSelect(SELECT + " ORDER BY name", jamfLog, READER);
        return titles == null ? new ArrayList<BaseSoftwareTitle>() : titles;
    }

    /**
     * For each title ID (as text), its versions mapped to their patch IDs (as text).
     */
    public Map<String, Map<String, String>> getPatchVersionsForReconFields()
    {
        // Builds a two-level map: title ID as text, then each version mapped to its patch ID as
        // text. Example: rows (3, "1.2", 10) and (3, "1.1", 11) give {"3": {"1.2": "10", "1.1":
        // "11"}}. The query has no ORDER BY, so if one title lists the same version twice, which
        // patch ID survives depends on row order.
        Map<String, Map<String, String>> versions = DataSource.runSelect("SELECT software_title_id, version, patch_id FROM patches", jamfLog, new RsFunction<Map<String, Map<String, String>>>()
        {
            @Override
            public Map<String, Map<String, String>> apply(ResultSet rs) throws SQLException
            {
                Map<String, Map<String, String>> result = new HashMap<>();
                while (rs != null && rs.next())
                {
                    String titleId = String.valueOf(rs.getInt("software_title_id"));
                    // Creates the inner map on a title's first row, so its later versions add to
                    // the same map.
                    if (!result.containsKey(titleId))
                    {
                        result.put(titleId, new HashMap<String, String>());
                    }
                    result.get(titleId).put(rs.getString("version"), String.valueOf(rs.getInt("patch_id")));
                }
                return result;
            }
        });
        return versions == null ? new HashMap<String, Map<String, String>>() : versions;
    }

    /**
     * When the feed last changed each software, by its feed id.
     */
    public static Map<String, Instant> getAllLastUpdatedBySoftwareId()
    {
        Map<String, Instant> lastUpdated = DataSource.runSelect("SELECT name_id, last_updated_epoch FROM patch_software_title_last_updated", jamfLog, new RsFunction<Map<String, Instant>>()
        {
            @Override
            public Map<String, Instant> apply(ResultSet rs) throws SQLException
            {
                Map<String, Instant> result = new HashMap<>();
                while (rs != null && rs.next())
                {
                    // Epoch milliseconds become Joda Instants; a repeated name_id keeps the last
                    // row read.
                    result.put(rs.getString("name_id"), new Instant(rs.getLong("last_updated_epoch")));
                }
                return result;
            }
        });
        return lastUpdated == null ? new HashMap<String, Instant>() : lastUpdated;
    }

    public static boolean saveLastUpdated(String softwareId, Instant lastUpdated)
    {
        // An upsert in MySQL's ON DUPLICATE KEY form: when name_id hits an existing key, the
        // stored time is replaced instead of a second row being added. The Instant is stored as
        // epoch milliseconds.
        return DataSource.runQuery("INSERT INTO patch_software_title_last_updated (name_id, last_updated_epoch) VALUES (?,?) ON DUPLICATE KEY UPDATE last_updated_epoch=VALUES(last_updated_epoch)",
            jamfLog, softwareId, lastUpdated.getMillis());
    }

    /**
     * One notice for each title whose definition brought extension attributes not yet
     * acknowledged (its patch reporting waits for them).
     */
    public static List<WebNotification> getPatchSoftwareTitleEANotifs()
    {
        // DISTINCT makes a title with several unacknowledged attributes yield a single notice;
        // titles with no attributes, or with all of them acknowledged, produce none.
        List<WebNotification> notifications = DataSource.runSelect("SELECT DISTINCT t.software_title_id, t.name FROM patch_software_titles t"
                + " JOIN patch_software_title_extension_attributes ea ON ea.software_title_id = t.software_title_id WHERE ea.is_acknowledged=0 ORDER BY t.name", jamfLog, new RsFunction<List<WebNotification>>()
        {
            @Override
            public List<WebNotification> apply(ResultSet rs) throws SQLException
            {
                List<WebNotification> result = new ArrayList<>();
                while (rs != null && rs.next())
                {
                    Map<String, Object> params = new HashMap<>();
                    // Columns are read by position, 1 for the title ID and 2 for its name,
                    // matching the SELECT list; the notice carries them under the keys id and
                    // softwareTitleName.
                    params.put("id", rs.getInt(1));
                    params.put("softwareTitleName", rs.getString(2));
                    result.add(new WebNotification(WebNotification.Type.PATCH_EXTENSION_ATTRIBUTE, params));
                }
                return result;
            }
        });
        return notifications == null ? new ArrayList<WebNotification>() : notifications;
    }

    /** The names of the titles that show new versions on the dashboard, by title ID. */
    public static Map<Integer, String> readSoftwareTitleIdToSoftwareTitleNameWithWebNotificationsEnabled()
    {
        // Only rows whose web_notification is exactly 1 are included.
        Map<Integer, String> names = DataSource.runSelect("SELECT software_title_id, name FROM patch_software_titles WHERE web_notification=1", jamfLog, new RsFunction<Map<Integer, String>>()
        {
            @Override
            public Map<Integer, String> apply(ResultSet rs) throws SQLException
            {
                Map<Integer, String> result = new HashMap<>();
                while (rs != null && rs.next())
                {
                    result.put(rs.getInt(1), rs.getString(2));
                }
                return result;
            }
        });
        return names == null ? new HashMap<Integer, String>() : names;
    }

    public List<SoftwareTitleExtensionAttribute> readExtensionAttributes(int softwareTitleId)
    {
        // Ordered by key; is_acknowledged counts as true only when it is 1, so any other stored
        // value reads as unacknowledged.
        List<SoftwareTitleExtensionAttribute> eas = DataSource.runSelect("SELECT ea_key, script_contents, is_acknowledged FROM patch_software_title_extension_attributes WHERE software_title_id=? ORDER BY ea_key", jamfLog, new RsFunction<List<SoftwareTitleExtensionAttribute>>()
        {
            @Override
            public List<SoftwareTitleExtensionAttribute> apply(ResultSet rs) throws SQLException
            {
                List<SoftwareTitleExtensionAttribute> result = new ArrayList<>();
                while (rs != null && rs.next())
                {
                    SoftwareTitleExtensionAttribute ea = new SoftwareTitleExtensionAttribute();
                    ea.setKey(rs.getString("ea_key"));
                    ea.setScriptContents(rs.getString("script_contents"));
                    ea.setAcknowledged(rs.getInt("is_acknowledged") == 1);
                    result.add(ea);
                }
                return result;
            }
        }, softwareTitleId);
        return eas == null ? new ArrayList<SoftwareTitleExtensionAttribute>() : eas;
    }

    @Override
    protected boolean create(final BaseSoftwareTitle title)
    {
        // runInsert hands the generated key to the callback, which writes it onto the title before
        // updateDetails runs; every child row is keyed by that ID.
        boolean created = DataSource.runInsert("INSERT INTO patch_software_titles (name, name_id) VALUES (?,?)", jamfLog, new Function<Integer, Void>()
        {
            @Override
            public Void apply(Integer id)
            {
                title.setID(id);
                return null;
            }
        }, title.getName(), title.getNameId());
        // && short-circuits, so details are written only when the base insert succeeded, and only
        // for a full SoftwareTitle; a plain BaseSoftwareTitle succeeds with the insert alone.
        // Publisher and latest version reach the base row through updateDetails, not through this
        // INSERT.
        return created && (!(title instanceof SoftwareTitle) || updateDetails((SoftwareTitle) title));
    }

    /**
     * The title with its full definition, or null.
     */
    @Override
    public SoftwareTitle read(int id)
    {
        // Takes only the first matching row; none gives null, and the method then returns before
        // querying the other tables.
        SoftwareTitle title = DataSource.runSelect(SELECT + " WHERE software_title_id=?", jamfLog, new RsFunction<SoftwareTitle>()
        {
            @Override
            public SoftwareTitle apply(ResultSet rs) throws SQLException
            {
                if (rs == null || !rs.next())
                {
                    return null;
                }
                SoftwareTitle t = new SoftwareTitle();
                t.setID(rs.getInt("software_title_id"));
                t.setName(rs.getString("name"));
                t.setNameId(rs.getString("name_id"));
                t.setPublisher(rs.getString("publisher"));
                t.setLatestVersion(rs.getString("latest_version"));
                // Both flags are set here, so SoftwareTitle's lazy getter does not query the
                // database again; only 1 counts as enabled.
                t.setEmailNotificationForUpdatedSoftware(rs.getInt("email_notification") == 1);
                t.setWebNotificationForUpdatedSoftware(rs.getInt("web_notification") == 1);
                return t;
            }
        }, id);
        if (title == null)
        {
            return null;
        }
        // Requirements come back in the database's order, since the query has no ORDER BY; a null
        // result becomes an empty list.
        List<String> requirements = DataSource.runSelect("SELECT application_name FROM patch_software_title_requirements WHERE software_title_id=?", jamfLog, new RsFunction<List<String>>()
        {
            @Override
            public List<String> apply(ResultSet rs) throws SQLException
            {
                List<String> result = new ArrayList<>();
                while (rs != null && rs.next())
                {
                    result.add(rs.getString(1));
                }
                return result;
            }
        }, id);
        // Setting the patches explicitly keeps getPatches from reading them a second time.
        title.setPatches(readPatches(id));
        title.setRequirements(requirements == null ? new ArrayList<String>() : requirements);
        title.setExtensionAttributes(readExtensionAttributes(id));
        return title;
    }

    @Override
    protected boolean update(BaseSoftwareTitle title)
    {
        // Touches only name and name_id; publisher, version and the child tables are left as they
        // are.
        return DataSource.runQuery("UPDATE patch_software_titles SET name=?, name_id=? WHERE software_title_id=?", jamfLog, title.getName(), title.getNameId(), title.getID());
    }

    /**
     * A full title also rewrites its definition (patches, extension attributes, requirements);
     * with RECALCULATE its patch queues are queued for recalculation.
     */
    @Override
    protected boolean update(BaseSoftwareTitle title, UpdateCriteria... criteria)
    {
        // The order matters: the base row comes first, then the definition of a full title, and
        // recalculation is queued only after both succeed. The || stops at the first failure, so a
        // failed base update skips the definition rewrite.
        if (!update(title) || (title instanceof SoftwareTitle && !updateDetails((SoftwareTitle) title)))
        {
            return false;
        }
        // Criteria arrive as varargs; with none given, the list is empty and nothing is queued.
        if (Arrays.asList(criteria).contains(UpdateCriteria.RECALCULATE))
        {
            PatchCalculationQueueHelper.getInstance().addCalculationToQueue(CALCULATION_OBJECT_TYPE, title.getID(), true);
        }
        return true;
    }

    /** The title's patches, newest first. */
    public List<Patch> readPatches(int softwareTitleId)
    {
        // Ascending patch_id gives newest first because updateDetails inserts the patches in feed
        // order, newest first. A NULL release date or package ID reads as 0 through getLong and
        // getInt.
        List<Patch> patches = DataSource.runSelect("SELECT * FROM patches WHERE software_title_id=? ORDER BY patch_id", jamfLog, new RsFunction<List<Patch>>()
        {
            @Override
            public List<Patch> apply(ResultSet rs) throws SQLException
            {
                List<Patch> result = new ArrayList<>();
                while (rs != null && rs.next())
                {
                    Patch patch = new Patch();
                    patch.setId(rs.getInt("patch_id"));
                    patch.setVersion(rs.getString("version"));
                    patch.setApplicationName(rs.getString("application_name"));
                    patch.setMinimumOperatingSystem(rs.getString("minimum_operating_system"));
                    patch.setReleaseDate(rs.getLong("release_date_epoch"));
                    patch.setPackageId(rs.getInt("package_id"));
                    result.add(patch);
                }
                return result;
            }
        }, softwareTitleId);
        return patches == null ? new ArrayList<Patch>() : patches;
    }

    /** The title's stored mail (email true) or web notification setting for new versions. */
    boolean isNotificationEnabled(int softwareTitleId, boolean email)
    {
        // The column name is picked by the flag from a fixed pair, not from input; no row, a
        // failed query or any value but 1 gives false.
        Boolean enabled = DataSource.runSelect("SELECT " + (email ? "email_notification" : "web_notification") + " FROM patch_software_titles WHERE software_title_id=?", jamfLog, new RsFunction<Boolean>()
        {
            @Override
            public Boolean apply(ResultSet rs) throws SQLException
            {
                return rs != null && rs.next() && rs.getInt(1) == 1;
            }
        }, softwareTitleId);
        return enabled != null && enabled;
    }

    /**
     * Replaces the title's definition as a whole: each child table is cleared for the title and
     * refilled from the object. ok &= still runs every step after one fails, so later tables are
     * still rewritten, and the result is false if any step failed. Each rewrite gives the patches
     * new IDs, which the insert callback writes back onto the Patch objects.
     */
    private static boolean updateDetails(SoftwareTitle title)
    {
        int id = title.getID();
        boolean ok = DataSource.runQuery("UPDATE patch_software_titles SET publisher=?, latest_version=? WHERE software_title_id=?", jamfLog,
            title.getPublisher(), title.getLatestVersion(), id);
        ok &= DataSource.runQuery("DELETE FROM patches WHERE software_title_id=?", jamfLog, id);
        for (final Patch patch : title.getPatches())
        {
            ok &= DataSource.runInsert("INSERT INTO patches (software_title_id, version, application_name, minimum_operating_system, release_date_epoch, package_id) VALUES (?,?,?,?,?,?)", jamfLog, new Function<Integer, Void>()
            {
                @Override
                public Void apply(Integer patchId)
                {
                    patch.setId(patchId);
                    return null;
                }
            }, id, patch.getVersion(), patch.getApplicationName(), patch.getMinimumOperatingSystem(), patch.getReleaseDate(), patch.getPackageId());
        }
        ok &= DataSource.runQuery("DELETE FROM patch_software_title_extension_attributes WHERE software_title_id=?", jamfLog, id);
        for (SoftwareTitleExtensionAttribute ea : title.getExtensionAttributes())
        {
            // Acknowledgement is stored as 1 or 0, the form readExtensionAttributes reads back.
            ok &= DataSource.runQuery("INSERT INTO patch_software_title_extension_attributes (software_title_id, ea_key, script_contents, is_acknowledged) VALUES (?,?,?,?)", jamfLog,
                id, ea.getKey(), ea.getScriptContents(), ea.isAcknowledged() ? 1 : 0);
        }
        ok &= DataSource.runQuery("DELETE FROM patch_software_title_requirements WHERE software_title_id=?", jamfLog, id);
        for (String application : title.getRequirements())
        {
            // One row per list entry; a name repeated in the list is inserted twice.
            ok &= DataSource.runQuery("INSERT INTO patch_software_title_requirements (software_title_id, application_name) VALUES (?,?)", jamfLog, id, application);
        }
        return ok;
    }

    @Override
    protected boolean delete(BaseSoftwareTitle title)
    {
        // Only the patch_software_titles row is removed here.
        return DataSource.runQuery("DELETE FROM patch_software_titles WHERE software_title_id=?", jamfLog, title.getID());
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // Returns one metric row, labelled 'Software Title', with the count of all stored titles.
        return buildFrequencyDistributionList("SELECT 'Software Title' AS metricType, COUNT(*) AS cnt FROM patch_software_titles");
    }
}
