/*
 * Models a mobile device app row and moves its data between the database, API XML and copies.
 * readRow and columnValues map the base App columns first and then this class's own COLUMNS, in
 * the same order MobileDeviceAppHelper uses to build its column list.
 * set_mobile_device_application walks a parsed XML tree section by section, and setGeneral and
 * setIpaFromApi handle the nested fields. Create, read, update and delete are each passed to the
 * shared MobileDeviceAppHelper instance, and the constructor runs init so the privilege names are
 * set before any of those calls.
 */
package com.pelreren.jss.objects.mobiledeviceapp;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.MethodSelector;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

/**
 * An app for mobile devices (a row of mobile_device_apps; its scope is in
 * mobile_device_app_deployment): an App Store app, or an in-house app hosted by the server
 * (hosting location 2, its IPA uploaded) or elsewhere (1, an external URL).
 */
public class MobileDeviceApp extends App
{
    /**
     * Returns each app's getID so code that takes a MethodSelector can key or look up apps by ID.
     */
    public static final MethodSelector<MobileDeviceApp, Integer> ID_SELECTOR = new MethodSelector<MobileDeviceApp, Integer>()
    {
        @Override
        public Integer performMethod(MobileDeviceApp o)
        {
            return o.getID();
        }
    };

    /** The columns of mobile_device_apps besides App.COLUMNS. */
    static final String[] COLUMNS = { "hosting_location", "ipa_name", "provisioning_profile_id", "external_url", "make_available_after_install", "deploy_as_managed",
        "remove_app_when_mdm_removed", "prevent_backup", "take_over_management", "configuration_plist", "per_app_vpn_uuid", "per_app_vpn_name", "deleted" };

    /**
     * Starts at 0, the App Store location in the getHostingLocation comment; setIpaFromApi moves
     * it to 2 once IPA data arrives.
     */
    private int hostingLocation = 0;
    private String ipaName = "";
    private byte[] ipaContents;
    /**
     * -1 until a row or a provisioning_profile id sets it; an id that fails to parse in setGeneral
     * also gives -1.
     */
    private int provisioningProfileID = -1;
    private String externalURL = "";
    private boolean makeAvailableAfterInstall;
    private boolean deployAsManagedApp = true;
    private boolean removeAppWhenMDMProfileIsRemoved;
    private boolean preventBackupOfAppData;
    private boolean takeOverManagement;
    private ManagedAppConfiguration managedAppConfiguration = new ManagedAppConfiguration();
    /**
     * "-1" with the name "None" is the no-VPN state a new app starts in.
     */
    private String perAppVpnUUID = "-1";
    private String perAppVpnName = "None";
    private boolean perAppStatusChanged;
    private boolean deleted;

    public MobileDeviceApp()
    {
        init();
    }

    @Override
    protected void init()
    {
        // super.init runs first so the mobile-app privilege and display names assigned next
        // replace whatever the base class set.
        super.init();
        privilegeCreate = "Create Mobile Device Apps";
        privilegeRead = "Read Mobile Device Apps";
        privilegeUpdate = "Update Mobile Device Apps";
        privilegeDelete = "Delete Mobile Device Apps";
        humanReadableName = "Mobile Device App";
        humanReadableNamePlural = "Mobile Device Apps";
    }

    /** Reads App.COLUMNS and COLUMNS. */
    @Override
    public void readRow(ResultSet rs) throws SQLException
    {
        // The base class reads App.COLUMNS first; the reads below cover only this class's own
        // columns.
        super.readRow(rs);
        hostingLocation = rs.getInt("hosting_location");
        ipaName = rs.getString("ipa_name");
        provisioningProfileID = rs.getInt("provisioning_profile_id");
        externalURL = rs.getString("external_url");
        // Flags are stored as integers, and only 1 reads as true, so a stored 2 or 0 both give
        // false.
        makeAvailableAfterInstall = rs.getInt("make_available_after_install") == 1;
        deployAsManagedApp = rs.getInt("deploy_as_managed") == 1;
        removeAppWhenMDMProfileIsRemoved = rs.getInt("remove_app_when_mdm_removed") == 1;
        preventBackupOfAppData = rs.getInt("prevent_backup") == 1;
        takeOverManagement = rs.getInt("take_over_management") == 1;
        // Writes into the existing configuration object instead of replacing it, so its changed
        // flag is left as it was.
        managedAppConfiguration.setConfigurationPlist(rs.getString("configuration_plist"));
        perAppVpnUUID = rs.getString("per_app_vpn_uuid");
        perAppVpnName = rs.getString("per_app_vpn_name");
        deleted = rs.getInt("deleted") == 1;
    }

    /** The values of App.COLUMNS and COLUMNS, in that order. */
    @Override
    public Object[] columnValues()
    {
        Object[] common = super.columnValues();
        // Must hold exactly one value per COLUMNS entry, in the same order (13 of each): if
        // App.COLUMNS has n names, hosting_location lands at index n and deleted at n + 12. Adding
        // a column means adding it at the same position in both arrays.
        Object[] own = { hostingLocation, ipaName, provisioningProfileID, externalURL, makeAvailableAfterInstall ? 1 : 0, deployAsManagedApp ? 1 : 0,
            removeAppWhenMDMProfileIsRemoved ? 1 : 0, preventBackupOfAppData ? 1 : 0, takeOverManagement ? 1 : 0, managedAppConfiguration.getConfigurationPlist(),
            perAppVpnUUID, perAppVpnName, deleted ? 1 : 0 };
        // The copies put the base values first, matching the helper's App.COLUMNS-then-COLUMNS
        // order.
        Object[] all = new Object[common.length + own.length];
        System.arraycopy(common, 0, all, 0, common.length);
        System.arraycopy(own, 0, all, common.length, own.length);
        return all;
    }

    @Override
    protected boolean isMacApp()
    {
        return false;
    }

    @Override
    public String getDeploymentTable()
    {
        return "mobile_device_app_deployment";
    }

    @Override
    public String getDeploymentTableKey()
    {
        return "mobile_device_app_id";
    }

    @Override
    public MobileDeviceApp getCopy()
    {
        MobileDeviceApp copy = (MobileDeviceApp) copyApp();
        // Gives the copy its own configuration object so editing the copy's plist leaves the
        // original unchanged; the copy's changed flag starts false.
        copy.managedAppConfiguration = new ManagedAppConfiguration();
        copy.managedAppConfiguration.setConfigurationPlist(managedAppConfiguration.getConfigurationPlist());
        return copy;
    }

    /**
     * Applies the sections of a mobile_device_application posted to the API (general, scope,
     * self_service, vpp, app_configuration); returns "" when they were applied, otherwise the
     * problem.
     */
    @SuppressWarnings("unchecked")
    public String set_mobile_device_application(List<XMLObjectPair> fields)
    {
        // Sections are applied in document order, and a section whose value is not a nested list,
        // or whose name is not matched below, is skipped.
        for (XMLObjectPair section : fields)
        {
            if (!(section.getSecond() instanceof List))
            {
                continue;
            }
            List<XMLObjectPair> values = (List<XMLObjectPair>) section.getSecond();
            if ("general".equals(section.getFirst()))
            {
                String worked = setGeneral(values);
                // An error in general returns at once, so sections before it stay applied and
                // later ones are never read.
                if (!worked.isEmpty())
                {
                    return worked;
                }
            }
            else if ("scope".equals(section.getFirst()))
            {
                setScopeFromApi(values);
            }
            else if ("self_service".equals(section.getFirst()))
            {
                setSelfServiceFromApi(values);
                // Because this also calls setDescription, the section that comes later wins: a
                // general description followed by a self_service_description leaves the
                // self-service text.
                for (XMLObjectPair f : values)
                {
                    if ("self_service_description".equals(f.getFirst()))
                    {
                        setDescription(text(f));
                    }
                }
            }
            else if ("vpp".equals(section.getFirst()))
            {
                setVppFromApi(values);
            }
            else if ("app_configuration".equals(section.getFirst()))
            {
                for (XMLObjectPair f : values)
                {
                    if ("preferences".equals(f.getFirst()))
                    {
                        // Replaces the plist text whole with each preferences field; a second
                        // preferences field overrides the first.
                        managedAppConfiguration.setConfigurationPlist(text(f));
                    }
                }
            }
        }
        return "";
    }

    @SuppressWarnings("unchecked")
    private String setGeneral(List<XMLObjectPair> fields)
    {
        for (XMLObjectPair f : fields)
        {
            String n = f.getFirst();
            // Taken before the list check, but only used for leaf fields; nested lists are handled
            // by the branches below.
            String v = text(f);
            if (f.getSecond() instanceof List)
            {
                List<XMLObjectPair> values = (List<XMLObjectPair>) f.getSecond();
                if ("category".equals(n))
                {
                    setCategoryFromApi(values);
                }
                else if ("site".equals(n))
                {
                    setSiteFromApi(values);
                }
                else if ("icon".equals(n))
                {
                    setIconFromApi(values);
                }
                else if ("ipa".equals(n))
                {
                    setIpaFromApi(values);
                }
                else if ("provisioning_profile".equals(n))
                {
                    for (XMLObjectPair p : values)
                    {
                        // Only the id child changes the ID; other children keep the current value,
                        // and with several ids the last one wins.
                        provisioningProfileID = "id".equals(p.getFirst()) ? parseInt(text(p), -1) : provisioningProfileID;
                    }
                }
            }
            else if ("name".equals(n))
            {
                setName(v);
            }
            else if ("description".equals(n))
            {
                setDescription(v);
            }
            else if ("bundle_id".equals(n))
            {
                setBundleID(v);
            }
            else if ("version".equals(n))
            {
                setVersion(v);
            }
            else if ("url".equals(n) || "itunes_store_url".equals(n))
            {
                // Both names set the same store URL, so when both are present the later one wins.
                setiTunesStoreURL(v);
            }
            else if ("free".equals(n))
            {
                // The resource reads "free" as a price: 0 (or true) is free.
                try
                {
                    // "0" or "0.00" makes the app free and "2.99" makes it not free; text that is
                    // not a number, such as "abc", returns the error. That stops the rest of
                    // general and every later section.
                    setFree(Double.parseDouble(v) == 0);
                }
                catch (NumberFormatException e)
                {
                    return "Invalid free: " + v;
                }
            }
            else if ("external_url".equals(n))
            {
                externalURL = v;
            }
            else if ("make_available_after_install".equals(n))
            {
                // Boolean.parseBoolean gives true only for "true" in any letter case; every other
                // text, including "1" or "yes", gives false.
                makeAvailableAfterInstall = Boolean.parseBoolean(v);
            }
            else if ("itunes_country_region".equals(n))
            {
                setITunesRegion(v);
            }
            else if ("itunes_sync_time".equals(n))
            {
                setITunesSyncTime(parseInt(v, 0));
            }
            else if ("deployment_type".equals(n))
            {
                setDeploymentMethod(DeploymentOptions.getByValue(v));
            }
            else if ("deploy_automatically".equals(n))
            {
                // Inverted: deploy_automatically true maps to PROMPT, and false maps to
                // SELFSERVICE.
                setDeployedViaSelfService(!Boolean.parseBoolean(v));
            }
            else if ("deploy_as_managed_app".equals(n))
            {
                deployAsManagedApp = Boolean.parseBoolean(v);
            }
            else if ("remove_app_when_mdm_profile_is_removed".equals(n))
            {
                removeAppWhenMDMProfileIsRemoved = Boolean.parseBoolean(v);
            }
            else if ("prevent_backup_of_app_data".equals(n))
            {
                preventBackupOfAppData = Boolean.parseBoolean(v);
            }
            else if ("keep_description_and_icon_up_to_date".equals(n))
            {
                setKeepDescriptionAndIconUpToDate(Boolean.parseBoolean(v));
            }
            else if ("take_over_management".equals(n))
            {
                takeOverManagement = Boolean.parseBoolean(v);
            }
        }
        return "";
    }

    /** An ipa section: the archive's name and contents (Base64 data); the server then hosts it. */
    private void setIpaFromApi(List<XMLObjectPair> fields)
    {
        for (XMLObjectPair p : fields)
        {
            if ("name".equals(p.getFirst()))
            {
                // The name is applied whether or not data comes with it.
                ipaName = text(p);
            }
            else if ("data".equals(p.getFirst()) && !text(p).isEmpty())
            {
                ipaContents = Base64.decodeBase64(text(p));
                // Decoding IPA data makes the app hosted by the server and in-house, whatever
                // hosting location or type it had before.
                hostingLocation = 2;
                setType(AppType.InHouse);
            }
        }
    }

    @Override
    public boolean create(Account user)
    {
        return MobileDeviceAppHelper.getInstance().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        // Returns the app freshly loaded from the helper by this object's ID; this object's fields
        // are not refreshed.
        return MobileDeviceAppHelper.getInstance().read(getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        return MobileDeviceAppHelper.getInstance().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return MobileDeviceAppHelper.getInstance().delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        // Also the key passed by MobileDeviceAppHelper.getAllTotalAndFreeCodeCountsForApps to look
        // up VPP code counts.
        return 23;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        // The html flag is passed straight to the writer, which chooses how the name, version and
        // bundle ID are formatted.
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Name", getName(), false);
        desc.addAttribute("Version", getVersion(), false);
        desc.addAttribute("Bundle ID", getBundleID(), false);
        return desc.toString();
    }

    public boolean isDeployedViaSelfService()
    {
        // True only for SELFSERVICE; PROMPT and any other method set through setDeploymentMethod
        // read as not self service.
        return getDeploymentMethod() == DeploymentOptions.SELFSERVICE;
    }

    public void setDeployedViaSelfService(boolean deployedViaSelfService)
    {
        // false maps to PROMPT, so calling this with false also replaces any other method set
        // earlier.
        setDeploymentMethod(deployedViaSelfService ? DeploymentOptions.SELFSERVICE : DeploymentOptions.PROMPT);
    }

    /** 0 App Store, 1 external URL, 2 hosted by the server; -1 while a new in-house app has none. */
    public int getHostingLocation()
    {
        return hostingLocation;
    }

    public void setHostingLocation(int hostingLocation)
    {
        this.hostingLocation = hostingLocation;
    }

    public String getIpaName()
    {
        return ipaName;
    }

    public byte[] getIpaContents()
    {
        return ipaContents;
    }

    public int getProvisioningProfileID()
    {
        return provisioningProfileID;
    }

    public void setProvisioningProfileID(int provisioningProfileID)
    {
        this.provisioningProfileID = provisioningProfileID;
    }

    public String getExternalURL()
    {
        return externalURL;
    }

    public void setExternalURL(String externalURL)
    {
        // A null URL is kept as "" so callers can read the field without a null check.
        this.externalURL = externalURL == null ? "" : externalURL;
    }

    public boolean isMakeAvailableAfterInstall()
    {
        return makeAvailableAfterInstall;
    }

    public void setMakeAvailableAfterInstall(boolean makeAvailableAfterInstall)
    {
        this.makeAvailableAfterInstall = makeAvailableAfterInstall;
    }

    public boolean isDeployAsManagedApp()
    {
        return deployAsManagedApp;
    }

    public void setDeployAsManagedApp(boolean deployAsManagedApp)
    {
        this.deployAsManagedApp = deployAsManagedApp;
    }

    public boolean isRemoveAppWhenMDMProfileIsRemoved()
    {
        return removeAppWhenMDMProfileIsRemoved;
    }

    public void setRemoveAppWhenMDMProfileIsRemoved(boolean removeAppWhenMDMProfileIsRemoved)
    {
        this.removeAppWhenMDMProfileIsRemoved = removeAppWhenMDMProfileIsRemoved;
    }

    public boolean isPreventBackupOfAppData()
    {
        return preventBackupOfAppData;
    }

    public void setPreventBackupOfAppData(boolean preventBackupOfAppData)
    {
        this.preventBackupOfAppData = preventBackupOfAppData;
    }

    public boolean doTakeOverManagement()
    {
        return takeOverManagement;
    }

    public void setTakeOverManagement(boolean takeOverManagement)
    {
        this.takeOverManagement = takeOverManagement;
    }

    public ManagedAppConfiguration getManagedAppConfiguration()
    {
        return managedAppConfiguration;
    }

    public void setManagedAppConfiguration(ManagedAppConfiguration managedAppConfiguration)
    {
        // Keeps the passed object itself, so later changes made through that reference show up on
        // this app.
        this.managedAppConfiguration = managedAppConfiguration;
    }

    /** The per-app VPN the app uses; "-1" for none. */
    public String getPerAppVpnUUID()
    {
        return perAppVpnUUID;
    }

    public void setPerAppVpnUUID(String perAppVpnUUID)
    {
        this.perAppVpnUUID = perAppVpnUUID;
    }

    public void setPerAppVpnName(String perAppVpnName)
    {
        this.perAppVpnName = perAppVpnName;
    }

    public void setPerAppStatusChanged(boolean perAppStatusChanged)
    {
        this.perAppStatusChanged = perAppStatusChanged;
    }

    public boolean isDeleted()
    {
        // In the shown code this is set only from the deleted column in readRow.
        return deleted;
    }
}
