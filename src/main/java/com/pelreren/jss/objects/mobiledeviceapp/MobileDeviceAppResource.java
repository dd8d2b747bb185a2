/*
 * Serves the mobile device application API resource: it finds an app from URI variables, renders
 * it as nested XMLObjectPair lists, parses posted XML back into XMLObjectPair lists, and validates
 * apps that are created or updated. On reads, getObject picks the app by name, numeric id or
 * bundle id plus version. mapObjectToXML then reads the app held in crudObject and uses the subset
 * bit flags filled by determineSubsets to decide which sections to emit. On writes, mapXMLToObject
 * walks the DOM through the parse_ helpers, and createObject or updateObject apply the result to
 * an app. They then run checkRequiredFields before storing any icon.
 */
package com.pelreren.jss.objects.mobiledeviceapp;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIScopeUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.frontend.selfservice.ITunesStoreObjectHTMLResponse;
import com.pelreren.jss.frontend.selfservice.SelfServiceObject;
import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.attachment.IconHelper;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfServiceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.objects.provisioningprofiles.ProvisioningProfile;
import com.pelreren.jss.objects.provisioningprofiles.ProvisioningProfileHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.volumepurchasecode.VolumePurchaseCode;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicenseHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.Pair;
import com.thoughtworks.xstream.core.util.Base64Encoder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.restlet.data.Status;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each subset constant below is a distinct power of two, so the constants can be ORed into the
 * subset bit mask and tested with a bitwise AND. Adding a new section needs the next free bit (64)
 * plus a matching check in both determineSubsets and mapObjectToXML.
 */
public class MobileDeviceAppResource extends APIResource<MobileDeviceApp> {
    private static final int GENERAL = 1;
    private static final int SCOPE = 2;
    private static final int SELFSERVICE = 4;
    private static final int VPPCODES = 8;
    /**
     * VPP is also set whenever VPP codes are requested, so license data always accompanies the
     * codes.
     */
    private static final int VPP = 16;
    private static final int APPCONFIGURATION = 32;

    /**
     * Hands the base class a blank MobileDeviceApp and a helper instance; the lookups in this
     * class go through MobileDeviceAppHelper's static methods instead.
     */
    public MobileDeviceAppResource() {
        super(new MobileDeviceApp(), new MobileDeviceAppHelper());
    }

    /**
     * Resolves the target app with a fixed precedence: name first, then id (only if it is all
     * digits), then bundle id. Later keys are ignored once an earlier one is non-blank. Returns
     * null when nothing matches, for example id "abc", or a bundle id shared by several apps with
     * no matching version.
     */
    @Override
    protected MobileDeviceApp getObject(Map<String, Object> uriVariables) {
        MobileDeviceApp o = null;
        String name = (String) uriVariables.get("name"),
                id = (String) uriVariables.get("id"),
                bundleid = (String) uriVariables.get("bundleid"),
                version = (String) uriVariables.get("version");

        if (StringUtils.isNotBlank(name)) {
            try {
                // If decoding throws, the undecoded name is still used for the lookup below rather
                // than aborting the request.
                name = URLDecoder.decode(name, "UTF-8").trim();    // Handle the special characters (+, $, #, &, @, etc)
            } catch (UnsupportedEncodingException e) {
                jamfLog.debug("UnsupportedEncodingException for app name: " + e);
            }
            o = MobileDeviceAppHelper.getMobileDeviceAppByName(name);
        } else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
            o = MobileDeviceAppHelper.getMobileDeviceAppByID(id);
        } else if (StringUtils.isNotBlank(bundleid)) {
            // A null or empty list leaves o null. A single match is returned whatever its version;
            // the version only matters when several apps share the bundle id.
            List<MobileDeviceApp> apps = MobileDeviceAppHelper.getMobileDeviceAppsByBundleID(bundleid);
            if (apps != null) {
                if (apps.size() == 1) {
                    o = apps.get(0);
                } else if (apps.size() > 1) {
                    if (StringUtils.isNotBlank(version)) {
                        // The first app whose version equals the requested one exactly wins; if
                        // none matches, o stays null and no conflict status is set.
                        for (MobileDeviceApp app : apps) {
                            if (version.equals(app.getVersion())) {
                                o = app;
                                break;
                            }
                        }
                    } else {
                        // Without a version the ambiguity is reported as 409 Conflict, and null is
                        // returned.
                        setStatus(Status.CLIENT_ERROR_CONFLICT, "bundle id is not unique");
                    }
                }
            }
        }

        // We have to return the iTunesID. If it is blank, just give it a -1.
        if (o != null) {
            // The replacement is written into the returned object itself, so a null or empty
            // iTunes ID reaches every later reader of this instance as "-1".
            if (StringUtils.isBlank(o.getiTunesID())) {
                o.setiTunesID("-1");
            }
        }

        return o;
    }

    /**
     * Adds flags to the subset mask by plain substring search, so separators and order in the
     * request do not matter. For example, "General&Scope" lowercases to "general&scope" and sets
     * GENERAL|SCOPE = 3. Bits are only ORed in here, never cleared.
     */
    private void determineSubsets(String subsets) {

        if (StringUtils.isBlank(subsets)) {
            // Requesting no subset means everything: 0xfff covers the low twelve bits, which
            // include all six flags (1 through 32).
            subset |= 0xfff;
        } else {
            // Lowercasing makes matching case-insensitive; both underscore and joined spellings
            // are accepted for the multi-word sections below.
            subsets = subsets.toLowerCase();

            if (subsets.indexOf("general") != -1) {
                subset |= GENERAL;
            }
            if (subsets.indexOf("scope") != -1) {
                subset |= SCOPE;
            }
            if (subsets.indexOf("app_configuration") != -1 || subsets.indexOf("appconfiguration") != -1) {
                subset |= APPCONFIGURATION;
            }
            if (subsets.indexOf("selfservice") != -1 || subsets.indexOf("self_service") != -1) {
                subset |= SELFSERVICE;
            }
            if (subsets.indexOf("vppcodes") != -1 || subsets.indexOf("vpp_codes") != -1) {
                subset |= VPPCODES | VPP; //When doing vpp stuff, we'll want to know the account info.
            }

            // Any text containing "vpp", including "vppcodes", adds the VPP flag.
            if (subsets.indexOf("vpp") != -1) {
                // So "vpp_codes" yields VPPCODES|VPP = 24, while "vpp" alone yields only VPP = 16.
                subset |= VPP;
            }
        }
    }

    /**
     * Builds the single-app response. Each section is emitted only if its bit is set in subset,
     * always in the fixed order general, scope, self_service, vpp_codes, vpp, app_configuration,
     * whatever order the request named them in.
     */
    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
        MobileDeviceApp o = crudObject;
        String subsets = (String) uriVariables.get("subset");

        determineSubsets(subsets);

        List<XMLObjectPair> mdAppXML = new ArrayList<>();

        // The first entry pairs the root element name with this same list, so every section added
        // afterwards lands inside mobile_device_application.
        mdAppXML.add(new XMLObjectPair("mobile_device_application", mdAppXML));

        if ((subset & GENERAL) != 0) {
            List<XMLObjectPair> generalXML = new ArrayList<>();

            mdAppXML.add(new XMLObjectPair("general", generalXML));

            generalXML.add(new XMLObjectPair("id", o.getID()));

            generalXML.add(new XMLObjectPair("name", o.getName()));

            // display_name repeats the app name; no separate display-name value is read here.
            generalXML.add(new XMLObjectPair("display_name", o.getName()));

            generalXML.add(new XMLObjectPair("description", o.getDescription()));

            generalXML.add(new XMLObjectPair("bundle_id", o.getBundleID()));

            generalXML.add(new XMLObjectPair("version", o.getVersion()));

            // A hosting location of 0 is reported as internal_app true; any other value gives
            // false.
            generalXML.add(new XMLObjectPair("internal_app", o.getHostingLocation() == 0));

            List<XMLObjectPair> categoryXML = new ArrayList<>();

            generalXML.add(new XMLObjectPair("category", categoryXML));

            // A category that cannot be found is reported as id -1 and name Unknown instead of
            // omitting the element.
            Category c = CategoryHelper.getCategoryByID(o.getCategoryID());

            if (c == null) {
                categoryXML.add(new XMLObjectPair("id", -1));

                categoryXML.add(new XMLObjectPair("name", "Unknown"));
            } else {
                categoryXML.add(new XMLObjectPair("id", c.getID()));

                categoryXML.add(new XMLObjectPair("name", c.getName()));
            }

            List<XMLObjectPair> ipaXML = new ArrayList<>();

            generalXML.add(new XMLObjectPair("ipa", ipaXML));

            ipaXML.add(new XMLObjectPair("name", o.getIpaName()));

            // The uri element is always emitted empty. The package travels only as Base64 in data,
            // which stays an empty string when there are no contents.
            ipaXML.add(new XMLObjectPair("uri", ""));

            String ipaData = "";

            if (o.getIpaContents() != null)
                ipaData = new Base64Encoder().encode(o.getIpaContents());

            ipaXML.add(new XMLObjectPair("data", ipaData));

            List<XMLObjectPair> selfServiceIconXML = new ArrayList<>();

            generalXML.add(new XMLObjectPair("icon", selfServiceIconXML));

            // An icon ID of -1 means no icon and leaves an empty icon element. Otherwise data is
            // added only when the icon bytes are present.
            if (o.getIconID() != -1) {
                selfServiceIconXML.add(new XMLObjectPair("id", o.getIconID()));

                selfServiceIconXML.add(new XMLObjectPair("name", o.getIconName()));

                selfServiceIconXML.add(new XMLObjectPair("uri", o.getIconURL()));

                if (o.getIconContents() != null) {
                    String iconData = new Base64Encoder().encode(o.getIconContents());

                    selfServiceIconXML.add(new XMLObjectPair("data", iconData));
                }
            }

            List<XMLObjectPair> provisioningProfileXML = new ArrayList<>();

            generalXML.add(new XMLObjectPair("provisioning_profile", provisioningProfileXML));

            // The provisioning_profile element is always present, but it stays empty when the ID
            // is 0 or less or when the profile can no longer be found.
            if (o.getProvisioningProfileID() > 0) {
                ProvisioningProfile pp = ProvisioningProfileHelper.getProvisioningProfileByID(o.getProvisioningProfileID());

                if (pp != null) {
                    provisioningProfileXML.add(new XMLObjectPair("id", pp.getID()));

                    provisioningProfileXML.add(new XMLObjectPair("display_name", pp.getName()));

                    provisioningProfileXML.add(new XMLObjectPair("uuid", pp.getUUID()));
                }
            }

            // url is tagged with the DEPRECATED attribute and value 9.4; itunes_store_url on the
            // next element carries the same value untagged.
            generalXML.add(new XMLObjectPair("url", o.getiTunesStoreURL(),
                    new Pair<XMLObjectPair.XMLAttribute, String>(XMLObjectPair.XMLAttribute.DEPRECATED, "9.4")));

            generalXML.add(new XMLObjectPair("itunes_store_url", o.getiTunesStoreURL()));

            generalXML.add(new XMLObjectPair("make_available_after_install", o.isMakeAvailableAfterInstall()));

            generalXML.add(new XMLObjectPair("itunes_country_region", o.getITunesRegion()));

            generalXML.add(new XMLObjectPair("itunes_sync_time", o.getITunesSyncTime()));

            // deployment_type and deploy_automatically both come from isDeployedViaSelfService and
            // always disagree: self service gives SELFSERVICE and false, otherwise PROMPT and
            // true.
            generalXML.add(new XMLObjectPair("deployment_type", o.isDeployedViaSelfService() ? SelfServiceObject.DeploymentOptions.SELFSERVICE.toString() : SelfServiceObject.DeploymentOptions.PROMPT.toString()));

            generalXML.add(new XMLObjectPair("deploy_automatically", !o.isDeployedViaSelfService()));

            generalXML.add(new XMLObjectPair("deploy_as_managed_app", o.isDeployAsManagedApp()));

            generalXML.add(new XMLObjectPair("remove_app_when_mdm_profile_is_removed", o.isRemoveAppWhenMDMProfileIsRemoved()));

            generalXML.add(new XMLObjectPair("prevent_backup_of_app_data", o.isPreventBackupOfAppData()));

            generalXML.add(new XMLObjectPair("keep_description_and_icon_up_to_date", o.keepDescriptionAndIconUpToDate()));

            generalXML.add(new XMLObjectPair("free", o.isFree()));

            generalXML.add(new XMLObjectPair("take_over_management", o.doTakeOverManagement()));

            // The app is hosted externally if it has an external URL, falling back to the iTunes Store URL.
            String url = o.getExternalURL();
            // Example: a blank external URL with a store URL set gives host_externally true and
            // external_url equal to the store URL; if both are blank, host_externally is false and
            // external_url is blank.
            if (StringUtils.isBlank(url)) {
                url = o.getiTunesStoreURL();
            }

            generalXML.add(new XMLObjectPair("host_externally", StringUtils.isNotBlank(url)));

            generalXML.add(new XMLObjectPair("external_url", url));

            generalXML.add(new XMLObjectPair("site", APIScopeSiteUtils.getSiteXML(o.getSite())));
        }

        if ((subset & SCOPE) != 0) {
            // Scope is built from getMobileDeviceApp(), which returns crudObject, the same object
            // as o.
            mdAppXML.add(new XMLObjectPair("scope", APIScopeUtils.getScopeXml(getMobileDeviceApp())));
        }

        if ((subset & SELFSERVICE) != 0) {
            List<XMLObjectPair> selfServiceXML = new ArrayList<>();

            mdAppXML.add(new XMLObjectPair("self_service", selfServiceXML));

            selfServiceXML.add(new XMLObjectPair("self_service_description", o.getDescription()));

            List<XMLObjectPair> selfServiceIconXML = new ArrayList<>();

            selfServiceXML.add(new XMLObjectPair("self_service_icon", selfServiceIconXML));

            // This is the same icon as in general, but the name goes under filename. data is
            // dropped when the Base64 text is blank, which includes empty contents.
            if (o.getIconID() != -1) {
                selfServiceIconXML.add(new XMLObjectPair("id", o.getIconID()));

                selfServiceIconXML.add(new XMLObjectPair("filename", o.getIconName()));

                selfServiceIconXML.add(new XMLObjectPair("uri", o.getIconURL()));

                String data = o.getIconContents() != null ? new Base64Encoder().encode(o.getIconContents()) : null;

                if (StringUtils.isNotBlank(data)) {
                    selfServiceIconXML.add(new XMLObjectPair("data", data));
                }
            }

            selfServiceXML.add(new XMLObjectPair("feature_on_main_page", o.isFeatureOnMainPage()));

            List<XMLObjectPair> categoriesXML = new ArrayList<>();   // All matching categories are shown

            selfServiceXML.add(new XMLObjectPair("self_service_categories", categoriesXML));

            // Output follows the order of CategoryHelper.getCategories, not the app's own list.
            // Category IDs with no existing category are left out, and display_in is always true.
            for (Category category : CategoryHelper.getCategories()) {
                if (o.getCategoryIDs().contains(category.getID())) {
                    List<XMLObjectPair> categoryXML = new ArrayList<>();

                    categoriesXML.add(new XMLObjectPair("category", categoryXML));

                    categoryXML.add(new XMLObjectPair("id", category.getID()));

                    categoryXML.add(new XMLObjectPair("name", category.getName()));

                    categoryXML.add(new XMLObjectPair("display_in", true));
                }
            }

            // The three notification elements appear only when notifications are switched on in
            // the global self service settings; otherwise the app's own notification values are
            // not shown.
            if (SelfServiceHelper.getSelfService().isNotificationsEnabled()) {
                selfServiceXML.add(new XMLObjectPair("notification", o.getNotification().isEnabled()));

                selfServiceXML.add(new XMLObjectPair("notification_subject", o.getNotification().getSubject()));

                selfServiceXML.add(new XMLObjectPair("notification_message", o.getNotification().getMessage()));
            }
        }

        if ((subset & VPPCODES) != 0) {
            // Requesting VPP codes also set the VPP bit in determineSubsets, so the vpp section
            // follows this one.
            mdAppXML.add(new XMLObjectPair("vpp_codes", buildVppCodeSubset()));
        }

        if ((subset & VPP) != 0) {
            mdAppXML.add(new XMLObjectPair("vpp", buildVppSubset()));
        }

        if ((subset & APPCONFIGURATION) != 0) {
            List<XMLObjectPair> appConfigXML = new ArrayList<>();

            mdAppXML.add(new XMLObjectPair("app_configuration", appConfigXML));
            // The managed app configuration plist is emitted as a single preferences value.
            appConfigXML.add(new XMLObjectPair("preferences", o.getManagedAppConfiguration().getConfigurationPlist()));
        }

        return mdAppXML;
    }

    /**
     * Loads the app's VPP codes through the helper and wraps each code's own API XML in a vpp_code
     * element. The lookup is given the same app whose getVppCodes the loop reads, so it has to run
     * first.
     */
    private List<XMLObjectPair> buildVppCodeSubset() {
        List<XMLObjectPair> vppCodesXml = new ArrayList<>();
        MobileDeviceAppHelper.lookupVPPCodes(getMobileDeviceApp());

        for (VolumePurchaseCode code : getMobileDeviceApp().getVppCodes()) {
            vppCodesXml.add(new XMLObjectPair("vpp_code", code.buildApiXml()));
        }

        return vppCodesXml;
    }

    /**
     * License counts come from the joined program license matched by the app's Adam ID and its VPP
     * admin account ID. When none is found, only the two settings elements are returned.
     */
    private List<XMLObjectPair> buildVppSubset() {
        List<XMLObjectPair> vppXml = new ArrayList<>();

        vppXml.add(new XMLObjectPair("assign_vpp_device_based_licenses", getMobileDeviceApp().isAssignVppDeviceBasedLicenses()));
        vppXml.add(new XMLObjectPair("vpp_admin_account_id", getMobileDeviceApp().getVppAdminAccountId()));

        //We have to build all the license counts.
        VPPProgramLicense vpl = VPPProgramLicenseHelper.getJoinedProgramLicenseByAdamIdAndAdminAccount(getMobileDeviceApp().getAdamId(),
                getMobileDeviceApp().getVppAdminAccountId());

        if (vpl != null) {
            vppXml.add(new XMLObjectPair("total_vpp_licenses", vpl.getLicenseCount()));
            vppXml.add(new XMLObjectPair("remaining_vpp_licenses", vpl.getUnusedLicenseCount()));
            // The used count is derived rather than read: 50 total with 12 unused reports 38 used.
            vppXml.add(new XMLObjectPair("used_vpp_licenses", vpl.getLicenseCount() - vpl.getUnusedLicenseCount()));
        }

        return vppXml;
    }

    /**
     * Returns crudObject, the same app that mapObjectToXML reads as o.
     */
    private MobileDeviceApp getMobileDeviceApp() {
        return crudObject;
    }

    /**
     * Builds the summary list of all apps, using the same self-referencing root pair as
     * mapObjectToXML. Each entry carries only id, names, bundle id, version and internal_app.
     */
    @Override
    protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables) {
        List<XMLObjectPair> objectListXML = new ArrayList<>();

        try {
            List<MobileDeviceApp> results = MobileDeviceAppHelper.getMobileDeviceApps();

            objectListXML.add(new XMLObjectPair("mobile_device_applications", objectListXML));

            // size is computed from the full result list with the current user passed in,
            // separately from the loop that writes the entries.
            objectListXML.add(new XMLObjectPair("size", APIUtils.objectCount(results, user)));

            // The loop variable is declared as Object, so each item is cast back to
            // MobileDeviceApp.
            for (Object obj : new SiteIterable<MobileDeviceApp>(results, user)) {
                MobileDeviceApp o = (MobileDeviceApp) obj;
                List<XMLObjectPair> objectXML = new ArrayList<>();

                objectListXML.add(new XMLObjectPair("mobile_device_application", objectXML));

                objectXML.add(new XMLObjectPair("id", o.getID()));

                objectXML.add(new XMLObjectPair("name", o.getName()));

                objectXML.add(new XMLObjectPair("display_name", o.getName()));

                objectXML.add(new XMLObjectPair("bundle_id", o.getBundleID()));

                objectXML.add(new XMLObjectPair("version", o.getVersion()));

                objectXML.add(new XMLObjectPair("internal_app", o.getHostingLocation() == 0));
            }
        } catch (Exception e) {
            // Any exception is only logged at debug level. The caller then gets whatever entries
            // were built before the failure, possibly just the root and size pairs.
            jamfLog.debug("Exception in mobile device apps mapXMLObjectsToList" + e, e);
        }

        return objectListXML;
    }

    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root) {
        // Entry point for parsing a request body: the root element's children go straight to
        // parse_mobile_device_application.
        return parse_mobile_device_application(root.getChildNodes());
    }

    /**
     * Turns the top-level children into name/value pairs. Known sections get their own parser; any
     * other element becomes "" when it has no children, or its trimmed text when it has exactly
     * one child. Elements with two or more children that are not a known section are dropped, as
     * are text nodes between elements.
     */
    protected List<XMLObjectPair> parse_mobile_device_application(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        Node n;
        NodeList x;
        String nodeName;
        for (int i = 0; i < nl.getLength(); i++) {
            n = nl.item(i);
            x = n.getChildNodes();
            nodeName = n.getNodeName();

            // skip the formatting text from our beautified display, it wouldn't happen in normal usage
            if ("#text".equals(nodeName)) continue;

            if ("general".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_general(x)));
            } else if ("scope".equals(nodeName)) {
                // scope and self_service reuse the shared parsers in APIScopeSiteUtils, so the
                // elements they accept are defined there.
                arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_scope(x)));
            } else if ("self_service".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_self_service(x)));
            } else if ("vpp".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_vpp(x)));
            } else if ("app_configuration".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_app_configuration(x)));
            }
            else if(x.getLength()==0) {  // no child nodes, the value is empty
                arguments.add(new XMLObjectPair(nodeName, ""));
            }
            else if (x.getLength() == 1) {  // single child, the value is just text
                // With exactly one child, that child's text is used, so an element whose only
                // child is another element yields the inner element's text.
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    /**
     * Applies the same rules as the top level, with ipa, icon, deployment, category, free and site
     * handled specially. free is passed the element itself rather than its children, so parse_free
     * reads the whole text.
     */
    protected List<XMLObjectPair> parse_general(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        Node n;
        NodeList x;
        String nodeName;
        for (int i = 0; i < nl.getLength(); i++) {
            n = nl.item(i);
            x = n.getChildNodes();
            nodeName = n.getNodeName();

            // skip the formatting text from our beautified display, it wouldn't happen in normal usage
            if ("#text".equals(nodeName)) continue;

            if ("ipa".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_ipa(x)));
            } else if ("icon".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_icon(x)));
            } else if ("deployment".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_deployment(x)));
            } else if ("category".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_general_category(x)));
            } else if ("free".equals(nodeName)) {
                // free is normalised by parse_free before it becomes a pair value.
                arguments.add(new XMLObjectPair(nodeName, parse_free(n)));
            } else if ("site".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_site(x)));
            }
            else if(x.getLength()==0) {  // no child nodes, the value is empty
                arguments.add(new XMLObjectPair(nodeName, ""));
            }
            else if (x.getLength() == 1) {  // single child, the value is just text
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    /**
     * Flat parser for the vpp section: each element becomes its trimmed single-child text, or ""
     * when empty. Nested elements are not descended into.
     */
    protected List<XMLObjectPair> parse_vpp(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        Node n;
        NodeList x;
        String nodeName;
        for (int i = 0; i < nl.getLength(); i++) {
            n = nl.item(i);
            x = n.getChildNodes();
            nodeName = n.getNodeName();

            // skip the formatting text from our beautified display, it wouldn't happen in normal usage
            if ("#text".equals(nodeName)) continue;

            if (x.getLength() == 0) {  // no child nodes, the value is empty
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {  // single child, the value is just text
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    protected List<XMLObjectPair> parse_app_configuration(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        Node n;
        NodeList x;
        String nodeName;
        for (int i = 0; i < nl.getLength(); i++) {
            n = nl.item(i);
            x = n.getChildNodes();
            nodeName = n.getNodeName();

            // skip the formatting text from our beautified display, it wouldn't happen in normal usage
            if ("#text".equals(nodeName)) continue;

            if ("preferences".equals(nodeName)) {
                // preferences takes the text content of the whole element however many child nodes
                // it has, so a value split into several text or CDATA nodes is kept rather than
                // dropped by the one-child rule below.
                arguments.add(new XMLObjectPair(nodeName, n.getTextContent().trim()));
            } else if (x.getLength() == 0) {  // no child nodes, the value is empty
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {  // single child, the value is just text
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    /**
     * Flat parser for the ipa element with the same empty and one-child rules, so data must arrive
     * as a single text node to be kept.
     */
    protected List<XMLObjectPair> parse_ipa(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        Node n;
        NodeList x;
        String nodeName;
        for (int i = 0; i < nl.getLength(); i++) {
            n = nl.item(i);
            x = n.getChildNodes();
            nodeName = n.getNodeName();

            // skip the formatting text from our beautified display, it wouldn't happen in normal usage
            if ("#text".equals(nodeName)) continue;

            if (x.getLength() == 0) {  // no child nodes, the value is empty
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {  // single child, the value is just text
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    /**
     * Flat parser for the icon element; each child becomes a pair under the same empty and
     * one-child rules.
     */
    protected List<XMLObjectPair> parse_icon(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        Node n;
        NodeList x;
        String nodeName;
        for (int i = 0; i < nl.getLength(); i++) {
            n = nl.item(i);
            x = n.getChildNodes();
            nodeName = n.getNodeName();

            // skip the formatting text from our beautified display, it wouldn't happen in normal usage
            if ("#text".equals(nodeName)) continue;

            if (x.getLength() == 0) {  // no child nodes, the value is empty
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {  // single child, the value is just text
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    /*
     * Normalizes the free element: numeric values are kept as they are,
     * "true" and "false" are mapped to "0" and "1", anything else becomes "0".
     */
    protected String parse_free(Node n) {
        // "0" is the default and is also returned for unrecognised text such as "yes". Example:
        // "1.5" fails parseInt, passes parseDouble and is kept as "1.5"; "false" fails both and
        // becomes "1".
        String freeValue = "0";
        String textContent = n.getTextContent().trim();
        try {
            // Keep integer values as they are.
            Integer.parseInt(textContent);
            freeValue = textContent;
        } catch (NumberFormatException integerNFE) {
            try {
                // Same as last catch statement, but floats
                Double.parseDouble(textContent);
                freeValue = textContent;
            } catch (NumberFormatException doubleNFE) {
                // If it wasn't numeric, map the boolean values.
                if ("true".equals(textContent)) {
                    freeValue = "0";
                } else if ("false".equals(textContent)) {
                    freeValue = "1";
                }
            } catch (NullPointerException e) {
                freeValue = "0";
            }
        }

        return freeValue;
    }

    /**
     * Flat parser for the general category element; each child becomes a pair under the same empty
     * and one-child rules.
     */
    protected List<XMLObjectPair> parse_general_category(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        Node n;
        NodeList x;
        String nodeName;
        for (int i = 0; i < nl.getLength(); i++) {
            n = nl.item(i);
            x = n.getChildNodes();
            nodeName = n.getNodeName();

            // skip the formatting text from our beautified display, it wouldn't happen in normal usage
            if ("#text".equals(nodeName)) continue;

            if (x.getLength() == 0) {  // no child nodes, the value is empty
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {  // single child, the value is just text
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    /**
     * Flat parser for the deployment element under general, with the same empty and one-child
     * rules.
     */
    protected List<XMLObjectPair> parse_deployment(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        Node n;
        NodeList x;
        String nodeName;
        for (int i = 0; i < nl.getLength(); i++) {
            n = nl.item(i);
            x = n.getChildNodes();
            nodeName = n.getNodeName();

            // skip the formatting text from our beautified display, it wouldn't happen in normal usage
            if ("#text".equals(nodeName)) continue;

            if (x.getLength() == 0) {  // no child nodes, the value is empty
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {  // single child, the value is just text
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }


    /**
     * Builds a new app from the parsed pairs. set_mobile_device_application returns a blank string
     * on success, or an error message that becomes the failed status message. Only after
     * validation passes is the primary category copied from the category ID and any supplied icon
     * stored.
     */
    @Override
    protected CRUDStatus<MobileDeviceApp> createObject(List<XMLObjectPair> elements) {
        MobileDeviceApp o = new MobileDeviceApp();
        CRUDStatus<MobileDeviceApp> status = new CRUDStatus<>(true, o);

        String worked = o.set_mobile_device_application(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);

            if (status.isSuccessful()) {
                o.setPrimaryCategoryID(o.getCategoryID());

                Icon icon = o.getIcon();

                if (icon != null) {
                    // The app keeps the icon ID returned by replaceIcon, not icon.getID().
                    int iconId = IconHelper.replaceIcon(icon.getID(), icon.getName(), icon.getContents());
                    o.setIconID(iconId);
                }
            }
        } else {
            status.setSuccessful(false);

            status.setMessage(worked);
        }

        return status;
    }

    /**
     * Follows the same flow as createObject, but the request is applied to the object returned by
     * crudObject.getCopy(). That object, not the argument, is what the returned status carries.
     */
    @Override
    protected CRUDStatus<MobileDeviceApp> updateObject(MobileDeviceApp crudObject, List<XMLObjectPair> elements) {
        MobileDeviceApp o = crudObject.getCopy();
        CRUDStatus<MobileDeviceApp> status = new CRUDStatus<>(true, o);

        String worked = o.set_mobile_device_application(getObjectDefinition(elements));

        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);

            if (status.isSuccessful()) {
                o.setPrimaryCategoryID(o.getCategoryID());

                Icon icon = o.getIcon();

                if (icon != null) {
                    int iconId = IconHelper.replaceIcon(icon.getID(), icon.getName(), icon.getContents());
                    o.setIconID(iconId);
                }
            }
        } else {
            status.setSuccessful(false);

            status.setMessage(worked);
        }
        return status;
    }

    /**
     * Runs the checks in a fixed order and returns at the first failure, so a request with several
     * problems reports only the first. The order is: name, version, bundle ID, bundle/version
     * uniqueness, no computer scope, mobile device and group site rules, then VPP device
     * licensing.
     */
    private CRUDStatus<MobileDeviceApp> checkRequiredFields(CRUDStatus<MobileDeviceApp> status) {
        MobileDeviceApp o = status.getCrudObject();

        if (StringUtils.isBlank(o.getName())) {
            status.setSuccessful(false);

            status.setMessage("MobileDeviceApp name is required");

            return status;
        }

        if (StringUtils.isBlank(o.getVersion())) {
            status.setSuccessful(false);

            status.setMessage("App version is required");

            return status;
        }

        if (StringUtils.isBlank(o.getBundleID())) {
            status.setSuccessful(false);

            status.setMessage("App bundle ID is required");

            return status;
        }

        // An app with the same bundle ID and version but a different ID is a duplicate; comparing
        // IDs lets an update keep its own pair. Example: updating app 7 to com.x/2.0 passes if
        // only app 7 has that pair, and fails if app 9 also does.
        List<MobileDeviceApp> apps = MobileDeviceAppHelper.getMobileDeviceAppsByBundleID(o.getBundleID());
        for (MobileDeviceApp app : apps) {
            if ((o.getBundleID().equals(app.getBundleID()) && o.getVersion().equals(app.getVersion())) && (o.getID() != app.getID())) {
                status.setSuccessful(false);

                status.setMessage("Bundle identifier and version combination must be unique");

                return status;
            }
        }

        // Apps may only scope mobile devices, so any computer or computer group among targets or
        // exclusions is rejected.
        if (!o.getComputers().isEmpty()) {
            status.setSuccessful(false);

            status.setMessage("Computers cannot be assigned to an iOS profile");

            return status;
        }

        if (!o.getExcludedComputers().isEmpty()) {
            status.setSuccessful(false);

            status.setMessage("Computers cannot be excluded from an iOS profile");

            return status;
        }

        if (!o.getComputerGroups().isEmpty()) {
            status.setSuccessful(false);

            status.setMessage("Computer groups cannot be assigned to an iOS profile");

            return status;
        }

        if (!o.getExcludedComputerGroups().isEmpty()) {
            status.setSuccessful(false);

            status.setMessage("Computer groups cannot be excluded from an iOS profile");

            return status;
        }

        // The same site rules apply to targeted devices, targeted groups, excluded devices and
        // excluded groups. If the app has a site, each member must belong to that site, and the
        // user needs full access or a current site equal to it. If the app has no site, each
        // member must be unassigned and the user needs full access.
        if (o.getMobileDeviceIDs() != null) {
            for (Integer id : o.getMobileDeviceIDs()) {
                MobileDeviceShell mds = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(id);
                Site mdsSite = SiteHelper.getSiteForObject(mds);

                // Example: the app is in site 3 and the device is in site 3, but the user has site
                // access with current site 5, so the check fails as not site-enabled for this
                // user. A device in site 4 fails as not site-enabled for this site.
                if (o.getSite().isAssigned()) {
                    if (mdsSite.isAssigned() && mdsSite.getID() == o.getSite().getID()) {
                        if (user.getAccessLevel() == Account.FULL_ACCESS || user.getCurrentSiteID() == mdsSite.getID())
                            continue;

                        status.setSuccessful(false);

                        status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is not site-enabled for this user");

                        return status;
                    }

                    status.setSuccessful(false);

                    status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is not site-enabled for this site");

                    return status;
                }

                // The app has no site at this point, so a device that belongs to any site is
                // rejected.
                if (mdsSite.isAssigned()) {
                    status.setSuccessful(false);

                    status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is enabled for a site.");

                    return status;
                }

                // Devices without a site can only be scoped by full-access users.
                if (user.getAccessLevel() != Account.FULL_ACCESS) {
                    status.setSuccessful(false);

                    status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is not site-enabled for this user");

                    return status;
                }
            }
        }

        // Targeted groups follow the same site rules as the devices above, using the group's own
        // site.
        if (o.getMobileDeviceGroupIDs() != null) {
            for (Integer id : o.getMobileDeviceGroupIDs()) {
                MobileDeviceGroup mdg = MobileDeviceGroupHelper.getMobileDeviceGroupByID(id);
                Site mdgSite = SiteHelper.getSiteForObject(mdg);

                if (o.getSite().isAssigned()) {
                    if (mdgSite.isAssigned() && mdgSite.getID() == o.getSite().getID()) {
                        if (user.getAccessLevel() == Account.FULL_ACCESS || user.getCurrentSiteID() == mdgSite.getID())
                            continue;

                        status.setSuccessful(false);

                        status.setMessage("MobileDeviceGroup (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is not site-enabled for this user");

                        return status;
                    }

                    status.setSuccessful(false);

                    status.setMessage("MobileDeviceGroup (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is not site-enabled for this site");

                    return status;
                }

                if (mdgSite.isAssigned()) {
                    status.setSuccessful(false);

                    status.setMessage("MobileDeviceGroup (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is enabled for a site.");

                    return status;
                }

                if (user.getAccessLevel() != Account.FULL_ACCESS) {
                    status.setSuccessful(false);

                    status.setMessage("MobileDeviceGroup (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is not site-enabled for this user");

                    return status;
                }
            }
        }

        // Exclusions are checked with the same rules as targets, so excluding a device also
        // requires site access to it.
        if (o.getExcludedMobileDeviceIDs() != null) {
            for (Integer id : o.getExcludedMobileDeviceIDs()) {
                MobileDeviceShell mds = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(id);
                Site mdsSite = SiteHelper.getSiteForObject(mds);

                if (o.getSite().isAssigned()) {
                    if (mdsSite.isAssigned() && mdsSite.getID() == o.getSite().getID()) {
                        if (user.getAccessLevel() == Account.FULL_ACCESS || user.getCurrentSiteID() == mdsSite.getID())
                            continue;

                        status.setSuccessful(false);

                        status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is not site-enabled for this user");

                        return status;
                    }

                    status.setSuccessful(false);

                    status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is not site-enabled for this site");

                    return status;
                }

                if (mdsSite.isAssigned()) {
                    status.setSuccessful(false);

                    status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is enabled for a site.");

                    return status;
                }

                if (user.getAccessLevel() != Account.FULL_ACCESS) {
                    status.setSuccessful(false);

                    status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is not site-enabled for this user");

                    return status;
                }
            }
        }

        // Excluded groups follow the same site rules as targeted groups.
        if (o.getExcludedMobileDeviceGroupIDs() != null) {
            for (Integer id : o.getExcludedMobileDeviceGroupIDs()) {
                MobileDeviceGroup mdg = MobileDeviceGroupHelper.getMobileDeviceGroupByID(id);
                Site mdgSite = SiteHelper.getSiteForObject(mdg);

                if (o.getSite().isAssigned()) {
                    if (mdgSite.isAssigned() && mdgSite.getID() == o.getSite().getID()) {
                        if (user.getAccessLevel() == Account.FULL_ACCESS || user.getCurrentSiteID() == mdgSite.getID())
                            continue;

                        status.setSuccessful(false);

                        status.setMessage("MobileDeviceGroup (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is not site-enabled for this user");

                        return status;
                    }

                    status.setSuccessful(false);

                    status.setMessage("MobileDeviceGroup (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is not site-enabled for this site");

                    return status;
                }

                if (mdgSite.isAssigned()) {
                    status.setSuccessful(false);

                    status.setMessage("MobileDeviceGroup (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is enabled for a site.");

                    return status;
                }

                if (user.getAccessLevel() != Account.FULL_ACCESS) {
                    status.setSuccessful(false);

                    status.setMessage("MobileDeviceGroup (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is not site-enabled for this user");

                    return status;
                }
            }
        }

        // Device-based VPP assignment needs two things: the app must be available for device
        // assignment, and a VPP admin account with an ID above 0 must hold a single program
        // license for the app's Adam ID. Either failure sets its message, and the status is
        // returned as is because this is the last check.
        if (o.isAssignVppDeviceBasedLicenses()) {
            ITunesStoreObjectHTMLResponse.DeviceAssignmentAvailability availability = ITunesStoreObjectHTMLResponse.isDeviceBasedAssignmentAvailable(o);

            if (availability != ITunesStoreObjectHTMLResponse.DeviceAssignmentAvailability.Available) {
                status.setSuccessful(false);

                status.setMessage("App is not available for device assignment");
            } else {
                // Validate the vppAdminAccountID specified (if any)
                VPPAdminAccount account = SpringBridge.beans().getVppAdminAccountHelper().getVppAdminAccount(o.getVppAdminAccountId());
                VPPProgramLicense license = null;
                if(account != null && account.getID() > 0) {
                    license = VPPProgramLicenseHelper.getSingleProgramLicenseByAdamIdAndAdminAccount(o.getAdamId(), account.getID());
                }

                if(license == null) {
                    status.setSuccessful(false);

                    status.setMessage("Invalid VPP Account id");
                }
            }
        }

        return status;
    }
}
