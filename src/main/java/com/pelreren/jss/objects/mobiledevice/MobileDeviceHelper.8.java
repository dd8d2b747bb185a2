package com.pelreren.jss.objects.mobiledevice;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.eventnotifications.events.MobileDeviceUnEnrolled;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.frontend.iosselfservice.AvailableSelfServiceObjects;
import com.pelreren.jss.objectmanagement.CRUDObjectHashCriteria;
import com.pelreren.jss.objectmanagement.CRUDObjectRequest;
import com.pelreren.jss.objectmanagement.CRUDObjectSelector;
import com.pelreren.jss.objectmanagement.ObjectManager;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.DeployableTarget;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.android.AndroidHelper;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.LocationInformationHelper;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMAccessRightsHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfServiceHelper;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Initialization depends on the Android, iOS and Apple TV helpers, which supply the concrete
 * subclasses chosen through MobileDeviceTypes.
 */
@DependsOn({
        AndroidHelper.class,
        MobileIOSDeviceHelper.class,
        AppleTVHelper.class
})
public abstract class MobileDeviceHelper<T extends MobileDevice> extends CRUDHelper<T>
{
    private static final Logger jamfLog = Logger.getLogger(MobileDeviceHelper.class);

    // One shared cache for every device type, built when the class loads. getHashMaps runs inside
    // this initializer, so it must not read any instance state.
    protected static final ObjectManager<MobileDevice> objectManager = new ObjectManager<>(0, getHashMaps());

    protected static Map<String, String> modelNamesByCode = null;

    // Loads the model-code to display-name table once, then keeps serving it. The map is assigned
    // before parsing, so if the file cannot be read the empty or half-filled map stays cached and
    // is never reloaded.
    public static Map<String, String> getModelNamesByCode()
    {
        if (modelNamesByCode == null)
        {
            modelNamesByCode = new HashMap<String, String>();
            try
            {
                File f = new File(ServerUtils.getPathOfFile("WEB-INF/xml/mobileDeviceModels.xml"));
                SAXBuilder builder = new SAXBuilder();
                Document doc = builder.build(new FileInputStream(f));
                Element defs = doc.getRootElement();
                List<Element> nodes = defs.getChildren("mobile_device_model");
                for (Element def : nodes)
                {
                    // A model entry without model_name or display_name keeps "" for that value.
                    // Entries missing a code all share the "" key, and for a repeated code the
                    // last entry wins.
                    List<Element> nodeDefs = def.getChildren();
                    String modelName = "";
                    String displayName = "";
                    for (Element nodeDef : nodeDefs)
                    {
                        if (nodeDef.getName().equals("model_name"))
                        {
                            modelName = nodeDef.getValue();
                        }
                        else if (nodeDef.getName().equals("display_name"))
                        {
                            displayName = nodeDef.getValue();
                        }
                    }
                    modelNamesByCode.put(modelName, displayName);
                }
            }
            catch (Exception e)
            {
                jamfLog.error("Error reading computer models: " + e);
            }
        }

        return modelNamesByCode;
    }

    public static String getModelDisplay(String model)
    {
        // Returns null for any model code not in the table, and for every code if loading failed.
        return getModelNamesByCode().get(model);
    }

    // Groups whose id no longer resolves are skipped. A database error is logged and the groups
    // found up to that point are returned.
    public static List<MobileDeviceGroup> lookupMobileDeviceGroupMemberships(int id)
    {
        List<MobileDeviceGroup> groups = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            String SQL_SELECT = "SELECT mobile_device_group_id FROM mobile_device_group_memberships WHERE mobile_device_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_SELECT);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                MobileDeviceGroup group = MobileDeviceGroupHelper.getMobileDeviceGroupByID(rs.getInt("mobile_device_group_id"));

                if (group != null)
                {
                    groups.add(group);
                }
            }
        }
        catch (Exception e)
        {
            jamfLog.error("lookupMobileDeviceGroupMemberships", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return groups;
    }

    // Adds each location_history row to the device's map, keyed by its assignment date.
    public static void lookupLocationHistory(MobileDevice mobileDevice)
    {
        int buildingId = -1;
        int departmentId = -1;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String SQL_STRING = "SELECT * FROM location_history "
                    + "INNER JOIN locations USING(location_id) "
                    + "WHERE mobile_device_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, mobileDevice.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                mobileDevice.getLocationHistory().put(
                        DateUtils.getGCFromEpoch(rs.getLong("date_assigned_epoch")),
                        new LocationInformation(rs));
                // These are overwritten on each row, so the building and department applied below
                // come from the last row read. Both stay -1 when there are no rows.
                buildingId = getBuildingIdFromResultSet(rs);
                departmentId = getDepartmentIdFromResultSet(rs);
            }
        }
        catch (Exception t)
        {
            jamfLog.error("Error looking up Font Reports: ", t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        // Runs after the finally block, so it is applied even when the query failed.
        populateBuildingAndDepartment(mobileDevice, buildingId, departmentId);
    }

    // Two-step lookup: first the device's last location id, then that location row. Returns null
    // if either step finds nothing.
    public static LocationInformation getMobileDeviceLocationInformation(int mobileDeviceID)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        LocationInformation li = null;
        int buildingId = -1;
        int departmentId = -1;
        // If the device has no denormalized row, this stays 0 and the second query looks up
        // location 0.
        int locationID = 0;

        try
        {
            String SQL_STRING = "SELECT last_location_id FROM mobile_devices_denormalized WHERE mobile_device_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, mobileDeviceID);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                locationID = rs.getInt(1);
            }

            // Closed here so that ps and rs can be reused for the second query. The finally block
            // closes whatever is open at the end.
            DataSource.closeResultSet(ps, rs);

            SQL_STRING = "SELECT * FROM locations WHERE location_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, locationID);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                li = new LocationInformation(rs);
                buildingId = getBuildingIdFromResultSet(rs);
                departmentId = getDepartmentIdFromResultSet(rs);
            }

            DataSource.closeResultSet(ps, rs);
        }
        catch (Exception e)
        {
            jamfLog.error("Error looking up detailed mobile device - " + e.toString(), e);
            jamfLog.debug("Exception", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        // Called even when li is null or the lookup failed.
        LocationInformationHelper.populateLocationInformationBuildingAndDepartment(li, buildingId, departmentId);

        return li;
    }

    public static void requestInventoryUpdate(Account user, MobileDevice mobileDevice)
    {
        // Devices that are not MDM-capable are skipped without any message.
        if (mobileDevice.isMDMCapable())
        {
            requestInventoryUpdate(user, mobileDevice.getId());
        }
    }

    public static void requestInventoryUpdate(Account user, int id)
    {
        // The command is always built as the iPhone MDM type, whatever the device's actual model.
        CommandFactory.insertCommand(CommandFactory.createCommand(MDMCapableType.iPhone, MDMCommand.UpdateInventory, id), user);
    }

    // Strips management data from the device behind the shell. Returns false only when the shell
    // is null; an already-unmanaged device also counts as success.
    public boolean deleteManagementInformation(MobileDeviceShell shell, boolean userUnmanaged)
    {
        boolean success;
        if(shell != null)
        {
            MobileDevice md = this.getDevice(shell.getID());
            if(md.isManaged())
            {
                md.setManaged(false);
                md.setPushMagic("");
                md.setApnToken("");
                md.setUnlockToken("");
                md.deleteCertificate(ManagementShell.CertificateType.DEVICE);
                md.setUserRemovedMDMProfile(userUnmanaged);
                // The cleared device is saved before its group memberships and pending commands
                // are removed.
                md.update(null);

                PreparedStatement ps = null;
                try
                {
                    String SQL_STRING = "DELETE FROM mobile_device_group_memberships WHERE mobile_device_id=?";
                    ps = DataSource.prepareStatementForExecute(SQL_STRING);
                    ps.setInt(1, md.getID());
                    DataSource.execute(ps);
                }
                catch (Exception t)
                {
                    jamfLog.error("Error deleting md group memberships.", t);
                }
                finally
                {
                    DataSource.closeStatement(ps);
                }

                MDMHelper.deletePendingForDevice(md);
                DeployableObject.deleteObjectFromScope(md);

                success = true;

                // The event is built only when a monitor is listening, which skips constructing
                // the event object otherwise.
                if (JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.MobileDeviceUnEnrolled))
                {
                    JAMFEventNotificationCenter.getInstance().eventOccurred(new MobileDeviceUnEnrolled(md.getEventObject()));
                }
            }
            else
            {
                jamfLog.debug("This device(" + md.getID() + ") was already unmanaged.");
                success = true;
            }
        }
        else
        {
            jamfLog.debug("MobileDeviceShell was null");
            success = false;
        }
        return success;
    }

    /**
     * Builds the list of hash criteria used by the object manager.
     */
    private static List<CRUDObjectHashCriteria<MobileDevice>> getHashMaps()
    {
        // Each criterion becomes an index the ObjectManager maintains, so a lookup selector must
        // return one of these.
        List<CRUDObjectHashCriteria<MobileDevice>> list = new ArrayList<>();
        list.add(MobileDeviceHashCriteria.HASH_BY_ID);
        list.add(MobileDeviceHashCriteria.HASH_BY_NAME);
        list.add(MobileDeviceHashCriteria.HASH_BY_UUID);
        list.add(MobileDeviceHashCriteria.HASH_BY_APNS_TOKEN);
        list.add(MobileDeviceHashCriteria.HASH_BY_WIFI_MAC);
        list.add(MobileDeviceHashCriteria.HASH_BY_BLUETOOTH_MAC);
        list.add(MobileDeviceHashCriteria.HASH_BY_SERIAL_NUMBER);

        return list;
    }


    public MobileDevice getDeviceByUUID(String uuid)
    {
        return objectManager.getItem(getUUIDSelector(uuid), getUUIDRequest(uuid));
    }

    private CRUDObjectSelector<MobileDevice> getUUIDSelector(String uuid)
    {
        final String finalUUID = uuid;
        CRUDObjectSelector<MobileDevice> output = new CRUDObjectSelector<MobileDevice>()
        {
            @Override
            public boolean matches(MobileDevice object)
            {
                // Matching ignores case, but the hash key below is taken from the string exactly
                // as the caller gave it.
                return object.getUDID().equalsIgnoreCase(finalUUID);
            }

            @Override
            public CRUDObjectHashCriteria<MobileDevice> getHashCriteria()
            {
                return MobileDeviceHashCriteria.HASH_BY_UUID;
            }

            @Override
            public int getHashKey()
            {
                return finalUUID.hashCode();
            }
        };

        return output;
    }

    private CRUDObjectRequest<MobileDevice> getUUIDRequest(String uuid)
    {
        final String finalUUID = uuid;
        CRUDObjectRequest<MobileDevice> output = new CRUDObjectRequest<MobileDevice>()
        {
            @Override
            public MobileDevice requestObject()
            {
                PreparedStatement ps = null;
                ResultSet rs = null;
                MobileDevice device = null;

                int buildingId = -1;
                int departmentId = -1;

                try
                {
                    String sqlString = getMobileDeviceJoinedQuery() + " WHERE mobile_devices.udid = ?";
                    ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                    ps.setString(1, finalUUID);
                    rs = DataSource.executeQuery(ps);

                    if (rs.next())
                    {
                        device = createDevice(rs);
                        device.addDetails(rs);

                        buildingId = getBuildingIdFromResultSet(rs);
                        departmentId = getDepartmentIdFromResultSet(rs);
                    }
                }
                catch (Exception e)
                {
                    jamfLog.error("Error looking up mobile device by udid \"" + finalUUID + "\"", e);
                }
                finally
                {
                    DataSource.closeResultSet(ps, rs);
                }

                // Called even when no row matched, so it receives a null device in that case.
                populateBuildingAndDepartment(device, buildingId, departmentId);

                return device;
            }
        };

        return output;
    }

    // Lists the apps, eBooks and configuration profiles in scope for this device and user, each
    // with a self-service status. A failed lookup for one category is logged and leaves that
    // category empty.
    public AvailableSelfServiceObjects getSelfServiceObjects(MobileDevice md, String username)
    {
        // create the object
        AvailableSelfServiceObjects availableObject = new AvailableSelfServiceObjects();

        // get in scope objects
        DeployableTarget target = new DeployableTarget();
        target.setMobileDevice(md);
        User user = UserHelper.getUserByUsername(username);
        if(user == null)
        {
            // if the user isn't found then it is possible that this device has never checked in, so
            // no JSS user has been created. In this case, just make a new user with only a username
            user = new User();
            user.setUsername(username);
        }
        target.setUser(user);

        // iterate through apps
        try
        {
            List<MobileDeviceApp> inScopeApps = DeployableObject.getInScope(target, MobileDeviceAppHelper.getMobileDeviceApps(), true);
            for(MobileDeviceApp app : inScopeApps)
            {
                AvailableSelfServiceObjects.SSDeployableStatus status = getAppStatus(md, app);
                availableObject.getIosApps().add(new AvailableSelfServiceObjects.DeployableWithStatus(app, status));
            }
        }
        // something went horribly wrong
        catch(NamingException e)
        {
            jamfLog.error("Error looking up mobile device apps for mobile device: " + md.getId() + ". Reason: " + e.getMessage());
        }

        // iterate through ebooks
        try
        {
            List<EBook> inScopeEBooks = DeployableObject.getInScope(target, EBookHelper.getEBooks(), true);
            for(EBook ebook : inScopeEBooks)
            {
                // An eBook is shown unless it installs automatically as managed on this device. An
                // in-house eBook is also hidden when its file is unavailable to the device.
                boolean avail = true;

                // Don't show ebooks that get installed automatically as managed
                if(ebook.isInstalledAutomatically() && ebook.canInstallAsManaged(md))
                {
                    avail = false;
                }

                //Don't show inhouse books that don't have file available
                if(ebook.isInHouse())
                {
                    avail &= ebook.isFileAvailable(md);
                }

                // add the objects here if they are available
                if(avail)
                {
                    AvailableSelfServiceObjects.SSDeployableStatus status;
                    // Only managed eBooks report an install state. All others are listed as
                    // AVAILABLE.
                    if(ebook.isDeployAsManagedEbook())
                    {
                        if(md.isEBookInstalled(ebook))
                        {
                            status = md.isEBookUpdateNeeded(ebook) ? AvailableSelfServiceObjects.SSDeployableStatus.UPDATE_NEEDED : AvailableSelfServiceObjects.SSDeployableStatus.INSTALLED;
                        }
                        else
                        {
                            status = AvailableSelfServiceObjects.SSDeployableStatus.NOT_INSTALLED;
                        }
                    }
                    else
                    {
                        status = AvailableSelfServiceObjects.SSDeployableStatus.AVAILABLE;
                    }
                    availableObject.getEbooks().add(new AvailableSelfServiceObjects.DeployableWithStatus(ebook, status));
                }
            }
        }
        // something went horribly wrong
        catch(NamingException e)
        {
            jamfLog.error("Error looking up eBooks for mobile device: " + md.getId() + ". Reason: " + e.getMessage());
        }

        // iterate through config profiles
        try
        {
            // populate the config profiles and pending profiles
            List<IOSConfigurationProfile> inScopeProfiles = DeployableObject.getInScope(target, IOSConfigurationProfileHelper.getProfiles(), true);
            for(IOSConfigurationProfile profile : inScopeProfiles)
            {
                // Only profiles with deployment method 1 are listed. All others in scope are left
                // out.
                if (profile.getDeploymentMethod() == 1)
                {
                    // The checks run in order pending, update needed, installed, not installed. A
                    // profile gets the first status that applies, and only pending ones go into
                    // the pending list.
                    if (md.isProfilePending(profile))
                    {
                        // if they're pending, this is easy. They'll be added to the pending profiles list and skip the rest of the lists
                        availableObject.getPendingProfiles().add(profile);
                        availableObject.getProfiles().add(new AvailableSelfServiceObjects.DeployableWithStatus(profile, AvailableSelfServiceObjects.SSDeployableStatus.PENDING));
                    }
                    else if (md.isProfileUpdateNeeded(profile))
                    {
                        availableObject.getAvailableProfiles().add(profile);
                        availableObject.getProfiles().add(new AvailableSelfServiceObjects.DeployableWithStatus(profile, AvailableSelfServiceObjects.SSDeployableStatus.UPDATE_NEEDED));
                    }
                    else if (md.isProfileInstalled(profile))
                    {
                        availableObject.getProfiles().add(new AvailableSelfServiceObjects.DeployableWithStatus(profile, AvailableSelfServiceObjects.SSDeployableStatus.INSTALLED));
                    }
                    else
                    {
                        availableObject.getAvailableProfiles().add(profile);
                        availableObject.getProfiles().add(new AvailableSelfServiceObjects.DeployableWithStatus(profile, AvailableSelfServiceObjects.SSDeployableStatus.NOT_INSTALLED));
                    }
                }
            }
        }
        catch(NamingException e)
        {
            jamfLog.error("Error looking up config profiles for mobile device: " + md.getId() + ". Reason: " + e.getMessage());
        }

        // An MDM profile update is flagged only when Self Service is set to prompt for it and this
        // device is eligible.
        availableObject.setMDMProfileUpdateNeeded(
                MobileDeviceSelfServiceHelper.getMobileDeviceSelfService().isPromptToUpdateMDMProfile() && MDMAccessRightsHelper.getMdmAccessRights().isDeviceEligibleForUpdate(md)
        );

        return availableObject;
    }

    // Precedence is pending, update needed, not installed, installed. For example, an app that is
    // installed but has an update waiting returns UPDATE_NEEDED.
    private AvailableSelfServiceObjects.SSDeployableStatus getAppStatus(MobileDevice md, MobileDeviceApp app)
    {
        if(md.isAppPending(app))
        {
            return AvailableSelfServiceObjects.SSDeployableStatus.PENDING;
        }
        else if(md.isAppUpdateNeeded(app))
        {
            return AvailableSelfServiceObjects.SSDeployableStatus.UPDATE_NEEDED;
        }
        else if (!md.isAppInstalled(app))
        {
            return AvailableSelfServiceObjects.SSDeployableStatus.NOT_INSTALLED;
        }
        else
        {
            return AvailableSelfServiceObjects.SSDeployableStatus.INSTALLED;
        }
    }

    public static void recalculateGroupMembership(MobileDevice mobileDevice)
    {
        MobileDeviceGroup.recalculateDeviceMembership(mobileDevice);
    }

    public static void recalculateGroupMembershipForDeviceSite(MobileDevice mobileDevice)
    {
        MobileDeviceGroup.recalculateDeviceMembership(mobileDevice, true);
    }

    // Replaces all extension attribute values stored for the device's current report: first every
    // row is deleted, then one row is inserted per attribute in a single batch.
    public static void updateExtensionAttributes(MobileDevice mobileDevice)
    {
        PreparedStatement ps = null;
        try
        {
            String DELETE_EAS = "DELETE FROM mobile_device_extension_attribute_values WHERE report_id=?";
            ps = DataSource.prepareStatementForExecute(DELETE_EAS);
            ps.setInt(1, mobileDevice.getReportID());

            // The delete runs before the inserts. If the insert step fails afterward, the report
            // is left with no values.
            DataSource.execute(ps);

            String INSERT_EAS = "INSERT INTO mobile_device_extension_attribute_values "
                    + "(report_id, mobile_device_extension_attribute_id, value_on_client, date_value_epoch)  "
                    + "VALUES(?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(INSERT_EAS);
            List<MobileDeviceExtensionAttribute> eas = mobileDevice.getExtensionAttributes();
            for(MobileDeviceExtensionAttribute ea : eas)
            {
                ps.setInt(1, mobileDevice.getReportID());
                ps.setInt(2, ea.getID());
                ps.setString(3, ea.getValueOnClient());
                // The date column is filled by parsing the same raw value, so an attribute that is
                // not a date still gets whatever that parser returns.
                ps.setLong(4, DateUtils.getStandardDateInMillis(ea.getValueOnClient()));
                ps.addBatch();
            }

            DataSource.executeBatch(ps);
        }
        catch(Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    // Creates an empty device of the given type through that type's own helper.
    public static MobileDevice createDevice(final MobileDeviceTypes type)
    {
        return getInstance(type.getHelperClass()).createNewObject();
    }

    // Rows can hold any device kind, so creation is passed to the helper for the row's model
    // identifier and not to this instance.
    private T createDevice(ResultSet rs) throws SQLException
    {
        final MobileDeviceTypes type = getDeviceType(rs);
        final MobileDeviceHelper<T> helper = getInstance(type.getHelperClass());

        return helper.createNewObject(rs);
    }

    public static MobileDevice createDevice(final MobileDeviceShell shell)
    {
        final MobileDeviceTypes type = MobileDeviceTypes.findByModelId(shell.getModelIdentifier());
        final MobileDevice device = getInstance(type.getHelperClass()).createNewObject();
        // The new device takes its fields from the shell after the type is chosen from the shell's
        // model identifier.
        device.inflate(shell);
        return device;
    }

    public static MobileDeviceTypes getDeviceType(ResultSet rs)
    {
        String modelId = "";
        try
        {
            // If the column cannot be read, the error is ignored and the type is resolved from "".
            modelId = rs.getString("model_identifier");
        }
        catch(SQLException e)
        {
            //Ignore
        }
        return getDeviceType(modelId);
    }

    public static MobileDeviceTypes getDeviceType(String modelId)
    {
        return MobileDeviceTypes.findByModelId(modelId);
    }
}
