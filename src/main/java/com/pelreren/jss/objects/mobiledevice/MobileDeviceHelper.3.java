package com.pelreren.jss.objects.mobiledevice;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.edu.EducationLookupServiceImpl;
import com.pelreren.jss.edu.EducationProfileMonitor;
import com.pelreren.jss.edu.EducationProfileMonitorImpl;
import com.pelreren.jss.edu.settings.EduFeatureSettingsHelper;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objectmanagement.ObjectManager;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.android.Android;
import com.pelreren.jss.objects.android.AndroidHelper;
import com.pelreren.jss.objects.app.AppDeployment;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.byoprofile.BYOProfile;
import com.pelreren.jss.objects.byoprofile.BYOProfileHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.LocationInformationHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledeviceinventorycollection.MobileDeviceInventoryCollectionHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.BYOProfileSubcommandCommandHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.RemoveProfileCommand;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.objects.report.ReportHelper;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.PushNotificationUtility;
import com.pelreren.jss.utils.Selector;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.apache.log4j.Logger;

@DependsOn({AndroidHelper.class, MobileIOSDeviceHelper.class, AppleTVHelper.class})
public abstract class MobileDeviceHelper<T extends MobileDevice> extends CRUDHelper<T>
{

    private static final Logger jamfLog = Logger.getLogger(MobileDeviceHelper.class);
    protected static final ObjectManager<MobileDevice> objectManager = new ObjectManager(0, MobileDeviceHelper.getHashMaps());
    protected EducationProfileMonitor educationProfileMonitor = EducationProfileMonitorImpl.getInstance();

    public void updateInstalledProfiles(T device)
    {
        // get current profiles
        List<String> profileUuids = new ArrayList<String>();

        boolean hasEduProfile = false;

        PreparedStatement ps = null;
        // Old rows for this report are deleted first, so the inserts below replace the
        // installed-profile list rather than adding to it.
        ReportHelper.deleteReports("mobile_device_installed_profiles", device.getReportID());

        try
        {
            String UPDATE_ROW = "INSERT INTO mobile_device_installed_profiles (report_id, display_name, payload_uuid, payload_identifier, payload_version, last_install_epoch, removal_disallowed) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);

            for (MobileDeviceInstalledProfile profile : device.getInstalledConfigurationProfiles())
            {
                // An identifier that is null here throws, which is caught below after the batch
                // was built only partly and before it ran.
                if(profile.getIdentifier().equals("com.pelreren.education.Profile"))
                    hasEduProfile = true;
                // add profiles to sql
                int i =1;
                ps.setInt(i++, device.getReportID());
                ps.setString(i++, profile.getDisplayName());
                ps.setString(i++, profile.getUuid());
                ps.setString(i++, profile.getIdentifier());
                ps.setString(i++, profile.getVersion());
                ps.setLong(i++, profile.getLastInstallEpoch());
                ps.setInt(i, profile.isPayloadRemovalDisallowed() ? 1 : 0);

                ps.addBatch();

                profileUuids.add(profile.getUuid());
            }

            DataSource.executeBatch(ps);

            // The cached device is refreshed only after the batch ran; if the insert fails, the
            // cache keeps the old object.
            getObjectManager().updateItem(device);
        }
        catch (Exception e)
        {
            jamfLog.error("updateConfigurationProfiles", e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        // When an iOS device reports no education profile, its stored hash is dropped; when it has
        // one but the feature is off, a removal command is queued instead.
        if(device.getManageableType() == DeviceType.IOS && !hasEduProfile)
        {
            EducationLookupServiceImpl.getInstance().deleteHashForDevice(device.getId());
        }
        else if(device.getManageableType() == DeviceType.IOS && hasEduProfile && !EduFeatureSettingsHelper.getInstance().getSettings().isEnableEducationProfile())
        {
            final RemoveProfileCommand removeProfileCommand = new RemoveProfileCommand(MDMCapableType.iPhone);
            removeProfileCommand.setProfileID(-8);
            removeProfileCommand.setProfileUDID("com.pelreren.education");
            MDMHelper.addToQueue(removeProfileCommand, Collections.<AppleMDMCapable>singletonList(device), 0);
        }

        if (device.isPersonal())
        {
            // populate expected configuration uuids
            final BYOProfile profile = SpringBridge.beans().getBYOProfileHelper().getBYOProfileBySiteID(device.getSite().getID());
            if (profile != null)
            {
                // The configurations are picked per platform, since an Android device gets a
                // different configuration set from the same profile.
                final Collection<String> requiredUuids = CollectionUtils.getCollectionFromCollection(profile.getConfigurations(device instanceof Android), Configuration.UUID_SELECTOR);
                // The profile counts as current only when both lists match in content and size; an
                // extra installed profile, or a duplicate UUID in the list, makes it not current.
                device.setByoProfileCurrent(profileUuids.containsAll(requiredUuids) && profileUuids.size() == requiredUuids.size());
            }

        }


    }

    public static void createReport(MobileDevice mobileDevice)
    {
        createReport(mobileDevice, true);
    }

    public static void createReport(MobileDevice mobileDevice, boolean clearSupervision)
    {
        String sql = "INSERT INTO reports (mobile_device_id, total_seconds, date_entered_epoch) VALUES (?, 1, ?)";

        // The old report ID is kept so that supervision and extension attributes are reset only
        // when a new report row was actually created.
        int previousReport = mobileDevice.getReportID();

        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForAutoID(sql);
            ps.setInt(1, mobileDevice.getID());
            ps.setLong(2, DateUtils.now());

            mobileDevice.setReportID(DataSource.executeInsertAndReturnAutoID(ps));
        }
        catch (Exception t)
        {
            jamfLog.error("Error creating report", t);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        int newReport = mobileDevice.getReportID();

        // If the insert failed, the report ID is unchanged and the device is left as it was.
        if (previousReport != newReport)
        {
            if (clearSupervision)
            {
                mobileDevice.setSupervised(false);
            }
            mobileDevice.update(null, CRUDHelper.UpdateCriteria.EXTENSION_ATTRIBUTES);
        }
    }

    public static <T extends MobileDevice, U extends MobileDeviceHelper<T>> void closeReport(T device)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        long dateEntered = -1;
        int reportID = device.getReportID();

        try
        {
            String SQL_STRING = "SELECT date_entered_epoch FROM reports WHERE report_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, reportID);
            rs = DataSource.executeQuery(ps);

            // With no matching report row, dateEntered stays -1 and the duration update is
            // skipped.
            while (rs.next())
            {
                dateEntered = rs.getLong("date_entered_epoch");
            }
        }
        catch (Exception t)
        {
            jamfLog.error("Error closing report for mobile device", t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        if (dateEntered != -1)
        {
            long now = DateUtils.now();
            // Elapsed milliseconds become whole seconds, for example 90500 ms gives 90 seconds,
            // and the value is then cast to int.
            long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(now - dateEntered);
            try
            {
                // date_entered_epoch is reset to now, so the next close measures from this close
                // rather than from when the report was created.
                String SQL_STRING = "UPDATE reports SET total_seconds = ?, date_entered_epoch = ? WHERE report_id = ?";
                ps = DataSource.prepareStatementForExecute(SQL_STRING);
                ps.setInt(1, (int) totalSeconds);
                ps.setLong(2, now);
                ps.setInt(3, reportID);
                DataSource.execute(ps);
            }
            catch (Exception t)
            {
                jamfLog.error("Error updating report for mobile device", t);
            }
            finally
            {
                DataSource.closeStatement(ps);
            }
        }

        // Location and LDAP extension attributes are refreshed only when the inventory collection
        // setting asks for LDAP updates on submission.
        if (MobileDeviceInventoryCollectionHelper.getInventoryCollection().isUpdateLDAPInfoOnMobileDeviceInventorySubmissions())
        {
            getInstance(device).updateLocation(device, lookupLocationInformation(device));
            if (MobileDeviceExtensionAttributeHelper.isHaveLDAPMobileDeviceExtensionAttributes())
            {
                updateExtensionAttributes(device);
            }
        }
    }

    /**
     * Looks up the LocationInformation for a MobileDevice object.
     * When LDAP info is updated on inventory submissions, the user is looked up in LDAP,
     * the matching JSS user is updated and the LDAP location is returned instead.
     * @return The mobile device location information
     */
    public static LocationInformation lookupLocationInformation(MobileDevice device)
    {
        LocationInformation locationInformation = MobileDeviceHelper.getMobileDeviceLocationInformation(device.getID());

        if(MobileDeviceInventoryCollectionHelper.getMobileDeviceInventoryCollection().isUpdateLDAPInfoOnMobileDeviceInventorySubmissions())
        {
            LDAPObject userObject = null;

            // An LDAP lookup runs only for a non-empty username; otherwise the stored location is
            // returned as it is.
            if(locationInformation != null && locationInformation.getUsername() != null && !locationInformation.getUsername().isEmpty())
            {
                userObject = LDAPLookupHelper.lookupUserByUsername(locationInformation.getUsername(), device.getExtensionAttributes());
                jamfLog.debug("Lookup for user: " + locationInformation.getUsername() + " (needed location lookup)");
            }

            if (userObject != null)
            {
                LocationInformation li = userObject.toLocationInformation();

                User u = UserHelper.getUserByUsername(locationInformation.getUsername());
                if (u != null)
                {
                    // The local user is saved only when the LDAP data changed a field, which
                    // avoids a write on every submission.
                    boolean changed = u.updateUserFromLocationInfo(li);
                    if (changed)
                    {
                        u.update(null);
                    }
                }
                // The LDAP location is returned instead of the stored one, so the caller writes
                // the directory values to the device.
                return li;
            }
        }

        return locationInformation;
    }

    public void recalculate(T mobileDevice)
    {
        recalculate(mobileDevice, false);
    }

    // Personal devices only get their BYO profile recalculated; group membership is recalculated
    // just for institutional devices.
    public void recalculate(T mobileDevice, boolean onlyDeviceSite)
    {
        if (mobileDevice.isPersonal())
        {
            recalculateBYOProfile(mobileDevice);
        }
        else if (onlyDeviceSite)
        {
            recalculateGroupMembershipForDeviceSite(mobileDevice);
        }
        else
        {
            recalculateGroupMembership(mobileDevice);
        }
    }

    public void recalculateBYOProfile(T device)
    {
        recalculateBYOProfile(device, SpringBridge.beans().getBYOProfileHelper().getBYOProfileBySiteID(device.getSite().getID()));
    }

    public void recalculateBYOProfile(T device, BYOProfile profile)
    {
        // wrong type check
        if (!device.isPersonal() || !device.isMDMCapable())
        {
            return;
        }

        // A disabled empty profile lets a device whose site has no BYO profile still be diffed, so
        // configurations and apps from other profiles get removed.
        if (profile == null)
        {
            // create a empty byo profile for comparison
            profile = new BYOProfile(true);
            profile.setEnabled(false);
        }

        // This asks whether the runtime class is Android or a superclass of it, not whether it is
        // a subclass, so the result depends on the exact class of the device object.
        boolean isAndroid = device.getClass().isAssignableFrom(Android.class);
        Set<String> installedProfileUuids = getInstalledProfileUuids(device);
        Collection<String> profileConfigUuids = CollectionUtils.getCollectionFromCollection(profile.getConfigurations(isAndroid), Configuration.UUID_SELECTOR);

        Collection<String> otherProfileConfigUuids = new HashSet<String>(SpringBridge.beans().getBYOProfileHelper().getAllByoProfileConfigUuids());
        capitalize(installedProfileUuids);
        capitalize(profileConfigUuids);
        capitalize(otherProfileConfigUuids);
        // After this step the set holds only configurations that belong to some other BYO profile,
        // so a configuration shared with this profile is never queued for removal.
        otherProfileConfigUuids.removeAll(profileConfigUuids);

        Set<String> toAdd = new HashSet<String>(profileConfigUuids);
        // the uuids of profiles which have to be installed
        toAdd.removeAll(installedProfileUuids);

        Set<String> toRemove = new HashSet<String>(otherProfileConfigUuids);
        // Only configurations actually present on the device are removed; those from other
        // profiles that are not installed are left out of the command.
        toRemove.retainAll(installedProfileUuids);

        BYOProfileHelper byoProfileHelper = SpringBridge.beans().getBYOProfileHelper();
        Set<Integer> idsToAdd = byoProfileHelper.getByoConfigurationIds(toAdd);
        Set<Integer> idsToRemove = byoProfileHelper.getByoConfigurationIds(toRemove);

        Collection<Integer> appIdsToAdd = new LinkedList<Integer>();
        Collection<Integer> appIdsToRemove = new LinkedList<Integer>();
        // apps need to be managed
        if (!isAndroid)
        {
            List<MobileDeviceApp> installedApps = MobileDeviceAppHelper.getMobileDeviceApps();

            // calculate apps which are installed on the device
            final Collection<String> installedBundleIds = CollectionUtils.getCollectionFromCollection(device.getApplications(), InstalledApplication.BUNDLE_SELECTOR);
            // The selector marks for removal every catalogue app whose bundle ID is not on the
            // device, leaving installedApps as the managed apps present on the device.
            CollectionUtils.remove(installedApps, new Selector<MobileDeviceApp>()
            {
                @Override
                public boolean matches(MobileDeviceApp o)
                {
                    return !installedBundleIds.contains(o.getBundleID());
                }
            });

            // retain apps which have to be installed
            Set<MobileDeviceApp> appsToAdd = new HashSet<MobileDeviceApp>(profile.getAppsForDeployment(BYOProfile.ApplicationType.getTypeForDevice(device)));
            appsToAdd.removeAll(installedApps);

            // Apps with a deployment already pending or managed are dropped here so the BYO
            // subcommands do not queue a second install for them.
            CollectionUtils.remove(appsToAdd, new Selector<MobileDeviceApp>()
            {
                @Override
                public boolean matches(MobileDeviceApp o)
                {
                    if (AppDeployment.isAppDeploymentPendingOrManaged(device, o.getID()))
                    {
                        return true;
                    }

                    return false;
                }
            });

            // ... retain only app's extra installed
            Set<MobileDeviceApp> appsToRemove = new HashSet<MobileDeviceApp>(installedApps);
            appsToRemove.removeAll(profile.getApplications(BYOProfile.ApplicationType.getTypeForDevice(device)));

            appIdsToAdd = CollectionUtils.getCollectionFromCollection(appsToAdd, MobileDeviceApp.ID_SELECTOR);
            appIdsToRemove = CollectionUtils.getCollectionFromCollection(appsToRemove, MobileDeviceApp.ID_SELECTOR);
        }

        // check if the profile has to be send to the device
        if (!idsToAdd.isEmpty() || !idsToRemove.isEmpty() || !appIdsToAdd.isEmpty() || !appIdsToRemove.isEmpty())
        {
            // need to send out profile
            device.setByoProfileCurrent(false);

            MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(device.getMDMCapableType());
            mdmc.setCommand(MDMCommand.InstallBYOProfile);
            mdmc.setProfileID(profile.getID());

            List<AppleMDMCapable> devices = new LinkedList<AppleMDMCapable>();
            devices.add(device);
            Map<AppleMDMCapable, String> insertMap = MDMHelper.addToQueue(mdmc, devices, 0);
            // The queue may return an empty map when nothing was inserted; subcommands are created
            // only when a command UUID came back, since they hang off that command's ID.
            if (!insertMap.isEmpty())
            {
                String commandUuid = insertMap.get(device);
                int commandId = MDMHelper.lookupCommandIdForUuid(commandUuid);
                BYOProfileSubcommandCommandHelper.createSubcommands(commandId, device.getId(), idsToAdd, idsToRemove, appIdsToAdd, appIdsToRemove);
            }

            // The push is sent even if no command was inserted, so the device checks in either
            // way.
            PushNotificationUtility.sendCheckInNotification(device);
        }
    }

    // Each element is rebound to an upper-cased copy only inside the loop variable, so the
    // collection passed in keeps its original strings; callers compare the sets exactly as they
    // were built.
    private static void capitalize(Collection<String> strings)
    {
        for (String string : strings)
        {
            string = string.toUpperCase();
        }
    }

    public static Set<String> getInstalledProfileUuids(MobileDevice mobileDevice)
    {
        Set<String> installedProfileUuid = new HashSet<String>();

        for (MobileDeviceInstalledProfile cp : mobileDevice.getInstalledConfigurationProfiles())
        {
            installedProfileUuid.add(cp.getIdentifier());
        }
        return installedProfileUuid;
    }

    public void updateUser(T device, User user, LocationInformation location)
    {
        UserHelper.updateUserForObject(device, user);


        // A missing location is replaced by an empty one so the user fields below always have a
        // target.
        if (location == null)
        {
            location = new LocationInformation();
        }
        if (user != null)
        {
            location.setUsername(user.getUsername());
            location.setRealname(user.getRealname());
            location.setEmail(user.getEmail());
            location.setPhone(user.getPhone());
            location.setPosition(user.getPosition());
            location.setLDAPServerID(user.getLdapServerId());
        }
        MobileDeviceHelper.getInstance(device).updateLocation(device, location);

        // add the device's site to the user
        if (user != null && device.getSite() != null && device.getSite().getID() != -1)
        {
            SiteHelper.addSiteToObject(user, device.getSite().getID());
        }

        // The education monitor is told after the location write, so it sees the new user and
        // location.
        educationProfileMonitor.updateDevice(device.getId());
    }

    public void updateLocation(T device, LocationInformation location)
    {

        // An equal location ends the method early: no location row, no denormalized update and no
        // recalculation.
        if (device.getLocationInformation() != null && device.getLocationInformation().equals(location))
        {
            jamfLog.debug("Locations are identical.");
            return;
        }

        // store this new location in db
        LocationInformationHelper.enterLocation(location, device);

        // update locations for easy filters, sorts, and search
        PreparedStatement ps = null;
        try
        {
            String UPDATE_ROW = "UPDATE mobile_devices_denormalized SET " +
                    "last_location_id=?, " +
                    "username=?, " +
                    "realname=?, " +
                    "email=?, " +
                    "department_id=?, " +
                    "building_id=?, " +
                    "department_name=?, " +
                    "building_name=?, " +
                    "room=?, " +
                    "phone=?, " +
                    "position=? " +
                    "WHERE mobile_device_id=?";

            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);

            int i = 1;
            ps.setInt(i++, location.getID());
            ps.setString(i++, location.getUsername());
            ps.setString(i++, location.getRealname());
            ps.setString(i++, location.getEmail());
            // getDepartment and getBuilding are dereferenced without a null check, so a location
            // has to carry both objects, even unset ones.
            ps.setInt(i++, location.getDepartment().getID());
            ps.setInt(i++, location.getBuilding().getID());
            ps.setString(i++, location.getDepartment().getName());
            ps.setString(i++, location.getBuilding().getName());
            ps.setString(i++, location.getRoom());
            ps.setString(i++, location.getPhone());
            ps.setString(i++, location.getPosition());
            ps.setInt(i, device.getID());
            DataSource.execute(ps);

            // The cache is refreshed only after the denormalized row was written; on failure it
            // keeps the old object.
            MobileDeviceHelper.objectManager.updateItem(device);
        }
        catch (Exception e)
        {
            jamfLog.error("Error updating denormalized record", e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        // Recalculation runs even when the denormalized update failed, because the location row
        // itself was already stored.
        recalculate(device);
    }

    public List<MobileDevice> lookupMobileDeviceOverviews(Collection<Integer> ids)
    {
        final Map<Integer, Integer> mobileDeviceBuildingIds = new HashMap<Integer, Integer>();
        final Map<Integer, Integer> mobileDeviceDepartmentIds = new HashMap<Integer, Integer>();

        // Building and department IDs are collected per device while rows are read and resolved in
        // one pass afterwards, instead of one lookup per row.
        List<MobileDevice> mobileDevices = DataSource.batchSelect("SELECT * FROM mobile_devices_denormalized WHERE mobile_device_id IN %batch%", ids, new DataSource.BatchSelector<MobileDevice>()
        {
            public MobileDevice process(ResultSet rs) throws SQLException
            {

                mobileDeviceBuildingIds.put(getMobileDeviceIdFromResultSet(rs), getBuildingIdFromResultSet(rs));
                mobileDeviceDepartmentIds.put(getMobileDeviceIdFromResultSet(rs), getDepartmentIdFromResultSet(rs));

                return createMobileDeviceFromDenormalizedRecord(rs);
            }
        });

        populateBuildingAndDepartment(mobileDevices, mobileDeviceBuildingIds, mobileDeviceDepartmentIds);

        return mobileDevices;
    }

    private static Integer getMobileDeviceIdFromResultSet(ResultSet rs) throws SQLException
    {
        return rs.getInt("mobile_device_id");
    }


    public MobileDevice lookupMobileDeviceOverview(int id)
    {
        MobileDevice mobileDevice = null;
        int buildingId = -1;
        int departmentId = -1;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String SELECT = "SELECT * FROM mobile_devices_denormalized WHERE mobile_device_id=?";

            ps = DataSource.prepareStatementForExecuteQuery(SELECT);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            // An unknown ID yields null, and the building and department IDs stay -1 for the
            // populate step.
            if (rs.next())
            {
                mobileDevice = createMobileDeviceFromDenormalizedRecord(rs);
                buildingId = getBuildingIdFromResultSet(rs);
                departmentId = getDepartmentIdFromResultSet(rs);
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error looking up mobile device overview", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        populateBuildingAndDepartment(mobileDevice, buildingId, departmentId);

        return mobileDevice;
    }


    public static void fillMDMCommands(MobileDevice mobileDevice)
    {
        fillMDMDeviceCommands(mobileDevice);
        fillMDMUserCommands(mobileDevice);

        // The sort is by completion date, newest first; a command with a null completion date
        // would throw from compareTo.
        Comparator comparator = new Comparator<MobileDeviceManagementCommand>()
        {
            @Override
            public int compare(MobileDeviceManagementCommand o1, MobileDeviceManagementCommand o2)
            {
                return o2.getDateCompleted().compareTo(o1.getDateCompleted());
            }
        };

        // Device and user commands are filled into the same lists first, so each list is sorted
        // once across both sources.
        Collections.sort(mobileDevice.getCommandHistory(), comparator);
        Collections.sort(mobileDevice.getPendingCommands(), comparator);
        Collections.sort(mobileDevice.getFailedCommands(), comparator);

    }
}
