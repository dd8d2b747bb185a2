/*
 * Runs the admin web page for mobile device apps. It builds the app list with version, source and
 * VPP columns, reads and checks form edits into one MobileDeviceApp, and answers AJAX calls that
 * push app updates or list VPP codes as JSON. The superclass holds the object in targetObject, and
 * castObject copies it into the typed mobileDeviceApp field. The view, request-reading and AJAX
 * methods all read and change that one instance, so they rely on castObject having run first. New
 * App Store apps are built from a store lookup by adam ID, either through a VPP admin account or
 * by country.
 */
package com.pelreren.jss.objects.mobiledeviceapp;

import com.pelreren.jss.appmaintenance.updater.IOSAppProxy;
import com.pelreren.jss.appmaintenance.updater.app.AppUpdaterFactory;
import com.pelreren.jss.appmaintenance.updater.app.ios.IOSAppUpdater;
import com.pelreren.jss.frontend.InternalAJAXResponse;
import com.pelreren.jss.frontend.VppAppDisplayHelper;
import com.pelreren.jss.frontend.selfservice.ITunesStoreObjectHTMLResponse;
import com.pelreren.jss.mdm.actions.responses.ManagedAppConfigurationResponse;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;
import com.pelreren.jss.objects.itunes.AppStoreSearchResult;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.migration.UserMigrationHelper;
import com.pelreren.jss.objects.volumepurchasecode.VolumePurchaseCode;
import com.pelreren.jss.objects.vppservice.contentlookup.ContentMetadataLookup;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.JAXBPlistParser;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.HTMLEncoding;
import com.pelreren.jss.utils.NumberUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The superclass's generic type ties its shared create, list and edit flow to MobileDeviceApp.
 */
public class MobileDeviceAppHTMLResponse extends ITunesStoreObjectHTMLResponse<MobileDeviceApp>
{
    private static Logger jamfLog = Logger.getLogger(MobileDeviceAppHTMLResponse.class);

    /**
     * Tab labels and request parameter names for the form. readObjectChangesFromRequest reads
     * these keys, and addErrorToRequest uses them to tie an error to a field and, where given, a
     * tab.
     */
    public static final String TAB_GENERAL = "General";
    /**
     * App Store and in-house apps post name, version and bundle ID under separate keys, and the
     * app's type decides which key is read.
     */
    public static final String FIELD_DISPLAY_NAME_FOR_APP_STORE = "FIELD_DISPLAY_NAME_FOR_APP_STORE";
    public static final String FIELD_DISPLAY_NAME_FOR_IN_HOUSE = "FIELD_DISPLAY_NAME_FOR_IN_HOUSE";
    public static final String FIELD_SITE = "site";
    public static final String FIELD_VERSION_FOR_APP_STORE = "FIELD_VERSION_FOR_APP_STORE";
    public static final String FIELD_VERSION_FOR_IN_HOUSE = "FIELD_VERSION_FOR_IN_HOUSE";
    public static final String FIELD_BUNDLE_ID_FOR_APP_STORE = "FIELD_BUNDLE_ID_FOR_APP_STORE";
    public static final String FIELD_BUNDLE_ID_FOR_IN_HOUSE = "FIELD_BUNDLE_ID_FOR_IN_HOUSE";
    public static final String FIELD_DEPLOYMENT = "deployment";
    public static final String FIELD_DEPLOY_AS_MANAGED = "deployAsManaged";
    public static final String FIELD_REMOVE_APP = "removeApp";
    public static final String FIELD_PREVENT_BACKUP = "preventBackup";
    public static final String FIELD_AUTOUPDATE_APP = "autoUpdateApp";
    public static final String FIELD_ITUNES_DEFAULT_REGION = "FIELD_ITUNES_DEFAULT_REGION";
    public static final String FIELD_ITUNES_SYNC_TIME = "FIELD_ITUNES_SYNC_TIME";
    public static final String FIELD_TAKE_OVER_MANAGEMENT = "FIELD_TAKE_OVER_MANAGEMENT";
    public static final String FIELD_HOSTING_LOCATION = "hostingLocation";
    /**
     * Read instead of FIELD_HOSTING_LOCATION when distribution servers or cloud distribution
     * points are the master distribution technology.
     */
    public static final String FIELD_HOSTING_LOCATION_FOR_DIST_POINTS = "FIELD_HOSTING_LOCATION_FOR_DIST_POINTS";
    public static final String FIELD_EXTERNAL_URL = "externalURL";
    public static final String FIELD_APP_ARCHIVE_FILE = "App";
    public static final String FIELD_PROVISIONING_PROFILE = "provisioningProfile";
    public static final String FIELD_IS_FREE = "isFree";
    public static final String FIELD_APP_URL = "appUrl";
    /**
     * Posted as a UUID and a display name joined by an underscore; readObjectChangesFromRequest
     * splits it.
     */
    public static final String FIELD_PER_APP_VPN = "FIELD_PER_APP_VPN";

    public static final String TAB_SCOPE = "Scope";

    public static final String TAB_SELF_SERVICE = "Self Service Web Clip";
    public static final String FIELD_DESCRIPTION_ICON_SYNC = "FIELD_DESCRIPTION_ICON_SYNC";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_UPLOAD_ICON = "Icon";

    public static final String TAB_VPP_CODES = "VPP Codes";
    public static final String TAB_VPP_COMBINED = "VPP";
    public static final String TAB_VPP_DEVICE = "Device";
    public static final String FIELD_UPLOAD_VPP_SPREADSHEET = "Spreadsheet";
    public static final String FIELD_VPP_DEVICE_BASED_HEADER = "FIELD_VPP_DEVICE_BASED_HEADER";
    /**
     * A checkbox: its presence turns on device-based license assignment, and
     * FIELD_VPP_ADMIN_ACCOUNT then supplies the account ID.
     */
    public static final String FIELD_ASSIGN_DEVICE_LICENSES = "FIELD_ASSIGN_DEVICE_LICENSES";
    public static final String FIELD_VPP_ADMIN_ACCOUNT = "FIELD_VPP_ADMIN_ACCOUNT";
    public static final String FIELD_VPP_DEVICE_BASED_NO_LICENSES = "FIELD_VPP_DEVICE_BASED_NO_LICENSES";
    public static final String FIELD_VPP_DEVICE_BASED_INELIGIBLE = "FIELD_VPP_DEVICE_BASED_INELIGIBLE";

    // USED FOR LOADING VPP CODES UP ON SHOWING THE VPP TAB
    public static final String VPP_CODES = "VPP_CODES";

    public static final String TAB_MANAGED_APP_CONFIGURATION = "App Configuration";
    /**
     * Raw plist text for the app configuration. It is parsed only to check the format and is
     * stored as the text that was posted.
     */
    public static final String FIELD_CONFIGURATION_PLIST = "FIELD_CONFIGURATION_PLIST";

    /*******************************************************************************************************************************************/
    /** SPECIAL FUNCTIONS
     /******************************************************************************************************************************************/

    public static final String AJAX_ACTION_SEND_UPDATES = "AJAX_ACTION_SEND_UPDATES";

    /**
     * When this parameter comes with a create request, the store lookup goes through that VPP
     * admin account instead of by country.
     */
    public static final String PARAM_VPP_ADMIN_ID = "vppAdminId";

    /**
     * Typed alias of targetObject, set by castObject and null until then.
     */
    MobileDeviceApp mobileDeviceApp;

    /**
     * Sets the page URIs, the JSPs to include and an empty MobileDeviceApp as the target before
     * any request is handled.
     */
    public MobileDeviceAppHTMLResponse()
    {
        respondToURI = "mobileDeviceApps.html";
        redirectParentURI = "mobileDeviceApps.html";
        includePageListObjects = "selfservice/categorizedSelfServiceObjects.jsp";
        includePageCRUDForObject = "mobileDeviceApp.jsp";
        targetObject = new MobileDeviceApp();
        parentTabURI = "mobileDevices.html";
        uploadURL = getDefaultUploadURL();
    }

    /**
     * Builds an unsaved app from store metadata for the adam ID. It returns 307 after redirecting
     * to the app assistant when no app could be built, and -1 otherwise, leaving the new app in
     * targetObject on success.
     */
    @Override
    protected int initailizeCreateObjectFromITunes(String country, String adamId)
    {
        MobileDeviceAppHelper mdh = new MobileDeviceAppHelper();
        MobileDeviceApp app = null;
        if(request.getParameter(PARAM_VPP_ADMIN_ID) != null){
            int vppAdminId = NumberUtils.toInt(request.getParameter(PARAM_VPP_ADMIN_ID));
            // The admin account is fetched from the Spring-managed helper by the parsed ID and
            // passed to the content lookup.
            AppStoreSearchResult result = ContentMetadataLookup.lookup(adamId, SpringBridge.beans().getVppAdminAccountHelper().getVppAdminAccount(vppAdminId));
            // A null lookup result leaves app null, which leads to the redirect below.
            if (result != null) {
                app = mdh.buildFromAppStoreSearchResult(result);
            }
        } else {
            // Without an admin account the lookup uses the country store.
            app = mdh.findFromAppStore(country, adamId);
        }

        if (app == null)
        {

            // Use the app assistant to handle this more robustly
            try {
                // The assistant handles creation when the store gave nothing usable, and 307 is
                // returned only when sendRedirect succeeds.
                response.sendRedirect(new MobileDeviceAppAssistant().getRespondToURI());
                return 307;
            }
            catch (IOException e)
            {
                // If the redirect itself fails, the error is logged and -1 is returned, the same
                // value the success path returns.
                jamfLog.error("Unable to send to mobile device app assistant");
                return -1;
            }
        } else {
            // store object in a 'targetObject'
            targetObject = app;
        }
        return -1;
    }

    @Override
    protected void castObject()
    {
        // Must run before the view and request methods, which all work through mobileDeviceApp.
        mobileDeviceApp = (MobileDeviceApp) targetObject;
    }

    /** LIST VIEW
     *
     */
    @Override
    protected int prepareListView()
    {
        // Each app is both added to listObjects and given its display values here.
        List<MobileDeviceApp> apps = MobileDeviceAppHelper.getMobileDeviceApps();

        // When adam ID filtering finds reason to redirect to a single read view, the list is not
        // built at all.
        if(handleAdamIdFilteringAndRedirectToReadIfNecessary(apps))
        {
            return 307;
        }

        pageTitle = "Apps";
        createURL = new MobileDeviceAppAssistant().getRespondToURI();
        // Name comes from the app itself. buildDisplayFields appends version, then source, then
        // the VPP columns, following the heading order after Name.
        listHeadings.add("Name");
        listHeadings.add("Version");
        listHeadings.add("Source");
        listHeadings.add("VPP Type");
        listHeadings.add("Total Purchased");
        listHeadings.add("In Use");
        listHeadings.add("Remaining");

        // get the total and free VPP code counts for every app
        Map<Integer, Pair<Integer, Integer>> codeCounts = MobileDeviceAppHelper.getAllTotalAndFreeCodeCountsForApps();

        // iterate to build the list of apps with their display fields.
        Pair<Integer, Integer> counts;
        // One query loads the counts for all apps, and each app's pair is then found by ID in the
        // loop.
        for (MobileDeviceApp app : apps)
        {
            // Apps with no entry in the map get 0 total and 0 remaining.
            counts = codeCounts.get(app.getID());

            listObjects.add(app);
            // Left is the total and right is passed as remainingCodes. For example, the pair (10,
            // 3) gives total 10 and remaining 3.
            buildDisplayFields(app, counts != null ? counts.getLeft() : 0, counts != null ? counts.getRight() : 0);
        }

        return 0;
    }

    /**
     * Appends the per-app column values. App Store apps use one of three VPP layouts. Device-based
     * licensing is checked before the free flag, so a free app with device licenses still shows
     * license counts. In-house apps always get blank VPP fields.
     */
    private void buildDisplayFields(MobileDeviceApp app, int totalCodes, int remainingCodes)
    {

        app.getDisplayFieldValues().add(app.getVersion());

        // Any type other than AppStore falls to the in-house branch.
        if(app.getType() == App.AppType.AppStore){
            app.getDisplayFieldValues().add("App Store");

            if(app.isAssignVppDeviceBasedLicenses()){
                // Device Licensed
                VppAppDisplayHelper.addLicenseDisplayFields(app, totalCodes, remainingCodes);
            } else if (app.isFree()) {
                // Free App; No additional fields
                VppAppDisplayHelper.addBlankVppDisplayFields(app);
            } else {
                // VPP Codes
                VppAppDisplayHelper.addCodeDisplayFields(app, totalCodes, remainingCodes);
            }
        } else {
            app.getDisplayFieldValues().add("In-House");
            // VPP N/A
            VppAppDisplayHelper.addBlankVppDisplayFields(app);
        }
    }

    /** OBJECT VIEW
     *
     */
    @Override
    protected int prepareObjectView()
    {
        // Only managed apps get the delete warning, whose text says the app is removed from every
        // device in scope.
        if(mobileDeviceApp.isDeployAsManagedApp()){
            request.setAttribute("ACTION_DELETE_WARNING", mobileDeviceApp.getName() + " will be removed from all mobile devices in the scope.");
        }

        return 2;
    }

    /** CRUD VIEW
     *
     */
    @Override
    protected boolean readObjectChangesFromRequest()
    {
        // Copies form values onto mobileDeviceApp and returns false if any required field fails.
        // Each failure adds an error to the request but reading goes on, so every bad field is
        // reported in one pass and the valid values are still set.
        jamfLog.debug("Updating mobileDeviceApp from request...");

        // The superclass result seeds ok; later checks can only turn it false.
        boolean ok = super.readObjectChangesFromRequest();

        // Checkbox fields here count as on when the parameter is present at all.
        mobileDeviceApp.setFeatureOnMainPage(request.getParameter("FIELD_FEATURE_ON_SELF_SERVICE_MAIN_PAGE") != null);

        // get name
        String name;

        if(mobileDeviceApp.getType() == App.AppType.AppStore){
            name = request.getParameter(FIELD_DISPLAY_NAME_FOR_APP_STORE);
        } else {
            name = request.getParameter(FIELD_DISPLAY_NAME_FOR_IN_HOUSE);
        }

        // A blank name adds an error, and the existing name stays on the object.
        if (StringUtils.isBlank(name))
        {
            ok = false;
            addErrorToRequest(mobileDeviceApp.getType() == App.AppType.AppStore ? FIELD_DISPLAY_NAME_FOR_APP_STORE : FIELD_DISPLAY_NAME_FOR_IN_HOUSE, "", TAB_GENERAL, null, null, null);
        } else {
            mobileDeviceApp.setName(name.trim());
        }

        // The site can be changed only by full-access accounts on a site-aware server; otherwise
        // the stored site is kept.
        if (SiteHelper.isSiteAware() && user.getAccessLevel() == Account.FULL_ACCESS)
        {
            jamfLog.debug("Setting SiteID to :" + request.getParameter(FIELD_SITE));
            mobileDeviceApp.setSiteForEdit(request.getParameter(FIELD_SITE));
            jamfLog.debug("SiteID:" + mobileDeviceApp.getSite().getID());
        }

        // get bundle ID
        if(mobileDeviceApp.getType() == App.AppType.AppStore){
            String bundleID = request.getParameter(FIELD_BUNDLE_ID_FOR_APP_STORE);
            if (StringUtils.isBlank(bundleID))
            {
                ok = false;
                addErrorToRequest(FIELD_BUNDLE_ID_FOR_APP_STORE, "");
            }
            else
            {
                mobileDeviceApp.setBundleID(bundleID.trim());
            }
        }
        else
        {
            String bundleID = request.getParameter(FIELD_BUNDLE_ID_FOR_IN_HOUSE);
            if (StringUtils.isBlank(bundleID))
            {
                ok = false;
                addErrorToRequest(FIELD_BUNDLE_ID_FOR_IN_HOUSE, "");
            }
            else
            {
                mobileDeviceApp.setBundleID(bundleID.trim());
            }
        }
        // get version string
        String version = request.getParameter(mobileDeviceApp.getType() == App.AppType.AppStore ? FIELD_VERSION_FOR_APP_STORE : FIELD_VERSION_FOR_IN_HOUSE);
        // A blank version field keeps the version already on the object.
        if (StringUtils.isNotBlank(version))
        {
            mobileDeviceApp.setVersion(version.trim());
        }
        // Checked after the set above, so an error arises only when the field is blank and the app
        // had no version before.
        if(mobileDeviceApp.getVersion() == null || mobileDeviceApp.getVersion().isEmpty())
        {
            ok = false;
            addErrorToRequest(mobileDeviceApp.getType() == App.AppType.AppStore ? FIELD_VERSION_FOR_APP_STORE : FIELD_VERSION_FOR_IN_HOUSE, "", TAB_GENERAL, null, null, null);
        }
        // get deployment settings
        mobileDeviceApp.setDeployedViaSelfService("selfservice".equals(request.getParameter(FIELD_DEPLOYMENT)));
        mobileDeviceApp.setMakeAvailableAfterInstall(StringUtils.isNotBlank(request.getParameter("FIELD_SHOW_APP_AFTER_INSTALL")));
        // Only Self Service deployments may be unmanaged; every other deployment is forced to
        // managed.
        if (mobileDeviceApp.isDeployedViaSelfService())
        {
            mobileDeviceApp.setDeployAsManagedApp(StringUtils.isNotBlank(request.getParameter(FIELD_DEPLOY_AS_MANAGED)));
        }
        else
        { // if it is not sent using Self Service, it must have management properties
            mobileDeviceApp.setDeployAsManagedApp(true);
        }

        // Unmanaged apps have all three management flags cleared, so values from an earlier
        // managed setting do not persist.
        if (mobileDeviceApp.isDeployAsManagedApp())
        {
            mobileDeviceApp.setRemoveAppWhenMDMProfileIsRemoved(StringUtils.isNotBlank(request.getParameter(FIELD_REMOVE_APP)));
            mobileDeviceApp.setPreventBackupOfAppData(StringUtils.isNotBlank(request.getParameter(FIELD_PREVENT_BACKUP)));
            mobileDeviceApp.setTakeOverManagement(StringUtils.isNotBlank(request.getParameter(FIELD_TAKE_OVER_MANAGEMENT)));
        }
        else
        { // unmanaged apps get no management properties
            mobileDeviceApp.setRemoveAppWhenMDMProfileIsRemoved(false);
            mobileDeviceApp.setPreventBackupOfAppData(false);
            mobileDeviceApp.setTakeOverManagement(false);
        }

        // get the description/icon sync checkbox
        mobileDeviceApp.setKeepDescriptionAndIconUpToDate(StringUtils.isNotBlank(request.getParameter(FIELD_DESCRIPTION_ICON_SYNC)));

        // get the region & sync time
        String iTunesRegion = request.getParameter(FIELD_ITUNES_DEFAULT_REGION);
        // A blank region keeps the stored one.
        if (StringUtils.isNotBlank(iTunesRegion))
        {
            mobileDeviceApp.setITunesRegion(iTunesRegion);
        }

        // parse the sync time
        if(request.getParameter(FIELD_ITUNES_SYNC_TIME + "_hour") != null){
            // Read only when the hour part is posted; the helper combines the fields that share
            // the FIELD_ITUNES_SYNC_TIME prefix into seconds after midnight.
            int secondsAfterMidnight = DateUtils.getSecondsAfterMidnightFromRequest(request, FIELD_ITUNES_SYNC_TIME);
            mobileDeviceApp.setITunesSyncTime(secondsAfterMidnight);
        }

        // get the description
        String description = request.getParameter(FIELD_DESCRIPTION);
        // A blank description keeps the stored one.
        if (StringUtils.isNotBlank(description))
        {
            mobileDeviceApp.setDescription(description.trim());
        }

        // determine the location & filename
        if(mobileDeviceApp.getType() == App.AppType.InHouse){

            // The hosting location is chosen only while it is still -1. Once set, it is not read
            // from the form again.
            if(mobileDeviceApp.getHostingLocation() == -1) {

                // the hosting location comes from a different field when distribution points
                // are the master distribution technology

                int hostingLocationChosen;

                if(DistributionServerHelper.isMasterDistributionTechnology() || CloudDistributionPointHelper.isMasterDistributionTechnology()){
                    // The chosen parameter must be present and numeric, or Integer.parseInt
                    // throws.
                    hostingLocationChosen = Integer.parseInt(request.getParameter(FIELD_HOSTING_LOCATION_FOR_DIST_POINTS));
                } else {
                    hostingLocationChosen = Integer.parseInt(request.getParameter(FIELD_HOSTING_LOCATION));
                }

                // For value 2, no URL is needed, but an archive name must already be on the app,
                // and the hosting location itself is not set here.
                if(hostingLocationChosen == 2){
                    if (mobileDeviceApp.getIpaName() == null || mobileDeviceApp.getIpaName().isEmpty())
                    {
                        ok = false;
                        addErrorToRequest(FIELD_APP_ARCHIVE_FILE, "", TAB_GENERAL, null, null, null);
                    }
                }
                else if(hostingLocationChosen == 1){
                    // For value 1, an external URL is required, and the hosting location is set to
                    // 1 only when one is given.
                    if(request.getParameter(FIELD_EXTERNAL_URL) == null || request.getParameter(FIELD_EXTERNAL_URL).isEmpty()){
                        ok = false;
                        addErrorToRequest(FIELD_EXTERNAL_URL, "", TAB_GENERAL, null, null, null);
                    } else {
                        mobileDeviceApp.setHostingLocation(1);
                    }
                }
            }

            // Copied whatever hosting location was chosen, and may be null.
            mobileDeviceApp.setExternalURL(request.getParameter(FIELD_EXTERNAL_URL));

            // update the provisioning profile
            if (request.getParameter(FIELD_PROVISIONING_PROFILE) != null)
            {
                // Set only when posted; the value must then be numeric.
                mobileDeviceApp.setProvisioningProfileID(Integer.parseInt(request.getParameter(FIELD_PROVISIONING_PROFILE)));
            }

        } else {
            // App Store branch: the free flag follows the checkbox's presence.
            mobileDeviceApp.setFree(request.getParameter(FIELD_IS_FREE) != null);

            String appUrl = request.getParameter(FIELD_APP_URL);

            // A blank App Store URL adds an error and keeps the stored URL.
            if(StringUtils.isBlank(appUrl)){
                ok = false;
                addErrorToRequest(FIELD_APP_URL, "", TAB_GENERAL, null, null, null);
            } else {
                mobileDeviceApp.setiTunesStoreURL(appUrl.trim());
            }

            // VPP
            mobileDeviceApp.setAssignVppDeviceBasedLicenses(request.getParameter(FIELD_ASSIGN_DEVICE_LICENSES) != null);

            // When licenses are on, an ID that cannot be parsed is logged and stored as -1, the
            // same value used when licenses are off.
            if(mobileDeviceApp.isAssignVppDeviceBasedLicenses()){
                int vppAdminAccountId = -1;
                try {
                    vppAdminAccountId = Integer.parseInt(request.getParameter(FIELD_VPP_ADMIN_ACCOUNT));
                } catch (NumberFormatException e){
                    jamfLog.error("Error parsing VPP admin account ID");
                }
                mobileDeviceApp.setVppAdminAccountId(vppAdminAccountId);
            } else {
                mobileDeviceApp.setVppAdminAccountId(-1);
            }
        }

        // update app preference
        ManagedAppConfiguration appPref = mobileDeviceApp.getManagedAppConfiguration();
        String newConfiguration = request.getParameter(FIELD_CONFIGURATION_PLIST);

        Plist plist = null;
        try{
            // The parse only checks the text; the parsed plist is not stored.
            plist = JAXBPlistParser.load(ManagedAppConfigurationResponse.formatPlistString(newConfiguration));
        } catch (Exception e){
            jamfLog.error("Error parsing App Configuration plist",e);
        }

        // A parse exception also leaves plist null, so both failures give the same "Incorrect
        // format" error on the App Configuration tab.
        if(plist == null){
            ok = false;
            addErrorToRequest(FIELD_CONFIGURATION_PLIST, "Incorrect format", TAB_MANAGED_APP_CONFIGURATION,null,null,null);
        }

        // mark the configuration as changed when the plist differs from the stored one
        appPref.setChanged(!newConfiguration.equals(mobileDeviceApp.getManagedAppConfiguration().getConfigurationPlist()));
        // The changed flag above is computed from the stored plist before the new text is written.
        // The text is stored even when it failed to parse.
        appPref.setConfigurationPlist(newConfiguration);
        mobileDeviceApp.setManagedAppConfiguration(appPref);

        // VPN UUID
        String vpnUuid = request.getParameter(FIELD_PER_APP_VPN);
        String oldVpnUuid = mobileDeviceApp.getPerAppVpnUUID();
        // For example, "1234_Office" gives UUID "1234" and name "Office". The status counts as
        // changed when the UUID differs from the previous one.
        if(vpnUuid != null){
            String [] split = vpnUuid.split("_");
            mobileDeviceApp.setPerAppStatusChanged(!split[0].equals(oldVpnUuid));
            mobileDeviceApp.setPerAppVpnUUID(split[0]);
            mobileDeviceApp.setPerAppVpnName(split[1]);
        } else {
            // No parameter means no VPN: UUID "-1" and name "None", with the status marked changed
            // unless it was already "-1".
            mobileDeviceApp.setPerAppStatusChanged(!oldVpnUuid.equals("-1"));
            mobileDeviceApp.setPerAppVpnUUID("-1");
            mobileDeviceApp.setPerAppVpnName("None");
        }

        return ok;
    }

    /** If the user says clear VPP codes,  clear the vpp codes out of the object and show the display
     *
     */
    @Override
    protected int respondToCustomAction()
    {
        // Empties all three VPP code collections, flags them as cleared, then reads the form again
        // so the other edits on the page are kept on the object. Every action returns 2.
        if (userAction.equals("clearVPPCodes"))
        {
            mobileDeviceApp.getUploadedVPPCodes().clear();
            mobileDeviceApp.getVppCodes().clear();
            mobileDeviceApp.getVppCodesMap().clear();
            mobileDeviceApp.setVppCodesWereCleared(true);
            readObjectChangesFromRequest();
        }

        return 2;
    }


    /**
     * Mobile device apps cannot be cloned from this page.
     */
    @Override
    public boolean isCloneable()
    {
        return false;
    }

    /**
     * Gives the typed app to the superclass and to the VPP codes response below.
     */
    @Override
    public MobileDeviceApp getDeployableObject()
    {
        return mobileDeviceApp;
    }

    @Override
    public int respondToAJAXRequest(Document xmldoc, Element root)
    {
        // Wraps the app in an IOSAppProxy and passes a one-element list to the iOS updater. Any
        // other AJAX action returns 400.
        if (ajaxAction.equals(AJAX_ACTION_SEND_UPDATES))
        {
            IOSAppProxy proxy = new IOSAppProxy(mobileDeviceApp);

            // The cast needs the factory to return an IOSAppUpdater for MobileDeviceApp, or a
            // ClassCastException is thrown.
            IOSAppUpdater u = (IOSAppUpdater)AppUpdaterFactory.buildAppUpdaterFor(MobileDeviceApp.class);
            u.sendUpdates(Collections.singletonList(proxy));

            return 0;
        }

        return 400;
    }

    /* returns the JSON response for the VPP codes AJAX request; other requests go to the superclass
    */
    @Override
    public InternalAJAXResponse generateInternalAJAXResponse(String requestParameter)
    {
        // The match ignores case; every other request goes to the superclass.
        if (VPP_CODES.equalsIgnoreCase(requestParameter))
        {
            return new InternalAJAXResponse()
            {
                @Override
                public int process() throws IOException
                {
                    if (getDeployableObject() != null)
                    {
                        List<VolumePurchaseCode> vppCodes = getDeployableObject().getVppCodes();

                        // One pool task runs per code, and the latch counts them down. With zero
                        // codes, await returns at once and an empty list is written.
                        CountDownLatch latch = new CountDownLatch(vppCodes.size());
                        // A Vector is used because the tasks add rows at the same time; rows end
                        // up in completion order, not code order.
                        final Vector<JSONArray> vppResponse = new Vector<JSONArray>();

                        for (final VolumePurchaseCode code : vppCodes)
                        {
                            ThreadPool.submit(new PriorityRunnable()
                            {
                                @Override
                                public void run()
                                {
                                    try {
                                    JSONArray array = new JSONArray();
                                    // Each row holds the code, its status, the redemption date,
                                    // the user, and a device link or an empty cell. The text
                                    // fields are HTML-encoded.
                                    array.put(HTMLEncoding.encodeHTML(code.getCode()));
                                    array.put(code.isRedeemed() ? "Redeemed" : "Available");

                                    // The date is formatted using the outer page's request, which
                                    // is read here from pool threads.
                                    array.put(DateUtils.getDisplayDateTime(code.getDateRedeemed(), request));

                                    array.put(HTMLEncoding.encodeHTML(code.getUsedByUser()));
                                    // A link is built only when the device ID is positive and the
                                    // device object is loaded.
                                    if (code.getUsedByMobileDeviceID() > 0 && code.getMobileDevice() != null)
                                    {
                                        /* encode the device name to prevent XSS */
                                        array.put("<a href=\"mobileDevices.html?id=" + code.getUsedByMobileDeviceID() + "\">"
                                                + HTMLEncoding.encodeHTML(code.getMobileDevice().getNameForList()) + "</a>");
                                    }
                                    else
                                    {
                                        array.put("");
                                    }

                                    vppResponse.add(array);
                                    } finally {
                                    // countDown runs in finally, so an exception thrown earlier
                                    // in run still lets await return.
                                    latch.countDown();
                                    }
                                }
                            });
                        }

                        // wait for the codes to get enumerated before sending the result back.
                        try{
                            // The thread waits until every task has counted down. An interrupt is
                            // swallowed, and whatever rows have finished by then are written.
                            latch.await();
                        } catch (InterruptedException e){
                            // do nothing
                        }

                        // Writes the collected rows as the response, then returns 307.
                        writeAOData(vppResponse);
                        return 307;
                    }
                    else
                    {
                        // With no object loaded, nothing is written, and 307 is still returned.
                        jamfLog.error("Unable to process VPP_CODES InternalAJAXResponse. Deployable Object was null.");
                        return 307;
                    }
                }

            };
        }

        return super.generateInternalAJAXResponse(requestParameter);
    }

    @Override
    public boolean isWaitingOnUserMigration()
    {
        // True whenever the helper reports that a user migration has occurred.
        return UserMigrationHelper.hasUserMigrationOccurred();
    }

    @Override
    public boolean isEditable()
    {
        // Deleted apps are neither editable nor deletable, on top of the superclass rules.
        return super.isEditable() && !mobileDeviceApp.isDeleted();
    }

    @Override
    public boolean isDeleteable(){
        return super.isDeleteable() && !mobileDeviceApp.isDeleted();
    }
}
