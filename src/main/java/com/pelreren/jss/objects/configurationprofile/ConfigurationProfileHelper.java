package com.pelreren.jss.objects.configurationprofile;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.attachment.IconHelper;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Base of the configuration profile helpers: the tables a profile type lives in, its Self Service
 * details (icon, categories) and the Microsoft CA settings of its SCEP payloads, which are kept in
 * configuration_profile_ms_scep apart from the profile plist.
 */
public abstract class ConfigurationProfileHelper<T extends IOSConfigurationProfile> extends CRUDHelper<T>
{
    private static final Logger jamfLog = Logger.getLogger(ConfigurationProfileHelper.class);

    public ConfigurationProfileHelper(T object)
    {
        super(object);
    }

    public abstract List<T> getProfilesWithCategories(boolean includeScope);

    public abstract String getDeploymentTable();

    public abstract String getProfileTable();

    public abstract String getProfileTableKey();

    /** The profile row itself is written by the subclass; no shared rows are added on create. */
    @Override
    protected boolean create(T profile)
    {
        return true;
    }

    /** The profile row itself is written by the subclass; no shared rows change on update. */
    @Override
    protected boolean update(T profile)
    {
        return true;
    }

    /** The profile row itself is marked by the subclass; no shared rows are removed on delete. */
    @Override
    protected boolean delete(T profile)
    {
        return true;
    }

    protected void fillMsScepConfigurations(final T profile)
    {
        // Rows are keyed by the profile table and the profile id, so the same id under two profile
        // types stays apart.
        DataSource.runSelect("SELECT payload_uuid, challenge_url FROM configuration_profile_ms_scep WHERE profile_table=? AND profile_id=?", jamfLog, new RsFunction<Void>()
        {
            @Override
            public Void apply(ResultSet rs) throws SQLException
            {
                // Cleared first so URLs of payloads that are no longer stored do not linger. A
                // null result set leaves the map empty.
                profile.getMsScepChallengeUrls().clear();
                while (rs != null && rs.next())
                {
                    // If payload_uuid repeats, the last row's URL wins.
                    profile.getMsScepChallengeUrls().put(rs.getString("payload_uuid"), rs.getString("challenge_url"));
                }
                return null;
            }
        }, getProfileTable(), profile.getID());
    }

    protected void saveMsScepConfigurations(T profile)
    {
        // Deleting first makes the map the whole stored set: a payload dropped from the map loses
        // its row.
        deleteMsScepConfigurations(profile);
        for (Map.Entry<String, String> entry : profile.getMsScepChallengeUrls().entrySet())
        {
            // One row per map entry. An empty map leaves no rows for this profile.
            DataSource.runQuery("INSERT INTO configuration_profile_ms_scep (profile_table, profile_id, payload_uuid, challenge_url) VALUES (?,?,?,?)", jamfLog,
                    getProfileTable(), profile.getID(), entry.getKey(), entry.getValue());
        }
    }

    protected void deleteMsScepConfigurations(T profile)
    {
        // This uses the same table and id pair as the insert and the read, so a profile only
        // clears its own payloads.
        DataSource.runQuery("DELETE FROM configuration_profile_ms_scep WHERE profile_table=? AND profile_id=?", jamfLog, getProfileTable(), profile.getID());
    }

    /**
     * Reads what Self Service shows with the profile: its icon (-1 for none) and its categories.
     * Nothing is read for a profile that was not found.
     */
    protected void readSelfServiceDependencies(T profile, int iconId)
    {
        if (profile == null)
        {
            return;
        }
        // -1 means no icon. Any other value, including 0, is looked up.
        if (iconId != -1)
        {
            profile.setIcon(new IconHelper().read(iconId, null));
        }
        // Categories are read whether or not there is an icon.
        CategoryHelper.readCategoriesForObject(profile);
    }
}
