/*
 * Assembles a BYOProfile for a site from three sources. These are the profile row found by site
 * id, the configuration rows linked to it by profile id, and the app rows read with plain SQL from
 * byo_profile_apps. Configurations keep only their payload UUID. Apps are resolved against the
 * full list from MobileDeviceAppHelper, and a row naming an id missing from that list is skipped.
 * The two UUID methods scan every configuration row regardless of profile, and every profile built
 * here is created enabled.
 */
package com.pelreren.jss.objects.byoprofile;

import com.pelreren.jss.dal.entity.BYOProfileConfigurationEntity;
import com.pelreren.jss.dal.entity.BYOProfileEntity;
import com.pelreren.jss.dal.repository.BYOProfileConfigurationRepository;
import com.pelreren.jss.dal.repository.BYOProfileRepository;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Example;
import org.springframework.stereotype.Component;

/**
 * Reads personal-device profiles through BYOProfileRepository and their configurations through
 * BYOProfileConfigurationRepository; a profile's apps are rows of byo_profile_apps.
 */
@Component
public class BYOProfileHelper
{
    private static final Logger jamfLog = Logger.getLogger(BYOProfileHelper.class);

    @Autowired
    private BYOProfileRepository byoProfileRepository;

    @Autowired
    private BYOProfileConfigurationRepository byoProfileConfigurationRepository;

    /**
     * Returns null when the site has no profile.
     */
    public BYOProfile getBYOProfileBySiteID(int siteId)
    {
        // The probe sets only the site id to match on.
        BYOProfileEntity probe = new BYOProfileEntity();
        probe.setSiteId(siteId);
        List<BYOProfileEntity> found = byoProfileRepository.findAll(Example.of(probe));
        if (found.isEmpty())
        {
            return null;
        }
        // When several profiles share the site, the first one the repository returns is used.
        BYOProfileEntity entity = found.get(0);
        BYOProfile profile = new BYOProfile(true);
        profile.setID(entity.getId());

        // Every configuration row is loaded and then filtered in memory by the profile's id.
        for (BYOProfileConfigurationEntity c : byoProfileConfigurationRepository.findAll())
        {
            if (c.getByoProfileId() != entity.getId())
            {
                continue;
            }
            // Only the payload UUID is copied; the isAndroid flag picks which of the profile's two
            // lists receives the configuration.
            Configuration configuration = new Configuration();
            configuration.setPayloadUUID(c.getUuid());
            profile.addConfiguration(configuration, c.isAndroid());
        }
        // This runs after setID because the app query selects rows by the profile's id.
        addApplications(profile);
        return profile;
    }

    /**
     * The UUIDs of the configurations of every profile.
     */
    public Collection<String> getAllByoProfileConfigUuids()
    {
        List<String> uuids = new ArrayList<>();
        for (BYOProfileConfigurationEntity c : byoProfileConfigurationRepository.findAll())
        {
            uuids.add(c.getUuid());
        }
        return uuids;
    }

    /**
     * The IDs of the stored configurations with the given UUIDs, compared without case.
     */
    public Set<Integer> getByoConfigurationIds(Set<String> uuids)
    {
        Set<String> wanted = new HashSet<>();
        for (String uuid : uuids)
        {
            // Both sides are upper-cased, so "ab-12" in the request matches a stored "AB-12".
            wanted.add(uuid.toUpperCase());
        }
        Set<Integer> ids = new HashSet<>();
        for (BYOProfileConfigurationEntity c : byoProfileConfigurationRepository.findAll())
        {
            // Rows with no UUID are skipped before upper-casing.
            if (c.getUuid() != null && wanted.contains(c.getUuid().toUpperCase()))
            {
                ids.add(c.getId());
            }
        }
        return ids;
    }

    private static void addApplications(BYOProfile profile)
    {
        // Every app is indexed by id once, so each profile row is resolved without a query of its
        // own.
        Map<Integer, MobileDeviceApp> apps = new HashMap<>();
        for (MobileDeviceApp app : MobileDeviceAppHelper.getMobileDeviceApps())
        {
            apps.put(app.getID(), app);
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT mobile_device_app_id, application_type, deploy_automatically FROM byo_profile_apps WHERE byo_profile_id = ?");
            ps.setInt(1, profile.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                // Rows whose app id is not in the map are skipped.
                MobileDeviceApp app = apps.get(rs.getInt("mobile_device_app_id"));
                if (app != null)
                {
                    // application_type must hold an enum constant name, IOS or ANDROID. Any other
                    // value makes valueOf throw; the catch below logs it and ends the read,
                    // keeping the apps added so far.
                    profile.addApplication(app, BYOProfile.ApplicationType.valueOf(rs.getString("application_type")), rs.getBoolean("deploy_automatically"));
                }
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error reading the apps of BYO profile " + profile.getID(), e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }
}
