/*
 * Builds a read-only XML view of what is scoped to one computer: identity fields, policies,
 * eBooks, Mac App Store apps, configuration and managed preference profiles, restricted software,
 * smart and static groups, and patch reporting titles. getObject finds the computer through
 * ComputerResource. mapObjectToXML turns the "subset" URI variable into bits in the inherited
 * subset field. It then asks ComputerHelper.lookupManagement for the scoped objects and emits one
 * nested XMLObjectPair list per selected section. A non-blank "filter" URI variable replaces all
 * of that with only the matching patch titles. Create, update, list and delete return empty
 * results, null or a bad request status.
 */
package com.pelreren.jss.objects.computer;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.ScopeCount;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.macapp.MacApp;
import com.pelreren.jss.objects.managedpreferenceprofile.ManagedPreferenceProfile;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.restrictedsoftware.RestrictedSoftware;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.patch.PatchQueueHelper;
import com.pelreren.jss.patch.PatchReportComputerInv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.w3c.dom.Element;

/**
 * Resource typed on Computer whose only real output is the management XML; it has no write path of
 * its own.
 */
public class ComputerManagementResource extends APIResource<Computer> {

    /**
     * Each section flag is a distinct power of two, so several can be OR-ed into the subset
     * bitmask and each tested alone with &. A new section needs the next unused power of two, and
     * the blank-subset default must still cover it.
     */
    private static final int POLICIES = 2;
    private static final int EBOOKS = 4;
    private static final int MACAPPSTOREAPPS = 8;
    private static final int CONFIGURATIONPROFILES = 16;
    private static final int GENERAL = 32;
    private static final int MANAGEDPREFERENCES = 64;
    private static final int RESTRICTEDSOFTWARE = 128;
    private static final int FILEVAULT2 = 256;
    private static final int SMARTCOMPUTERGROUPS = 512;
    private static final int STATICCOMPUTERGROUPS = 1024;
    private static final int PATCHSOFTWARETITLES = 2048;

    /**
     * Hands the base class a fresh Computer and ComputerHelper, the same pairing the other
     * computer resources use for the Computer type.
     */
    public ComputerManagementResource() {
        super(new Computer(), new ComputerHelper());
    }

    @Override
    protected Computer getObject(Map<String, Object> uriVariables) {
        // Delegates to ComputerResource so this endpoint finds a computer from the URI variables
        // exactly as the plain computer endpoint does, whether it is addressed by id, name or
        // another key.
        return new ComputerResource().getObject(uriVariables);
    }

    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
        // crudObject is the inherited field holding the computer found by getObject.
        Computer computer = crudObject;

        String username = (String) uriVariables.get("username");
        // A missing username becomes the empty string, so lookupManagement never receives null for
        // it.
        if (username == null) {
            username = "";
        }

        // Filter allows you to specify a string and only returns patch reports
        // that contain the string in either the title, max version or the
        // installed version.
        String filter = (String) uriVariables.get("filter");

        // The subset variable is matched by substring after lowercasing, so any separator or order
        // works. For example "General&Policies" becomes "general&policies" and sets GENERAL |
        // POLICIES = 32 | 2 = 34.
        String subsets = (String) uriVariables.get("subset");
        // A blank subset selects every section, since 0xFFF covers bits 1 through 2048. The
        // keywords are parsed only when no filter is given, because the filter branch below
        // ignores subset altogether.
        if (StringUtils.isBlank(subsets)) {
            // if we do not explicitly specify what subsets, return all subsets
            subset |= 0xFFF;
        } else if (StringUtils.isBlank(filter)) {
            // Only the subset text is lowercased; the filter keeps its case.
            subsets = subsets.toLowerCase();
            if (subsets.indexOf("general") != -1) {
                subset |= GENERAL;
            }
            if (subsets.indexOf("osxconfigurationprofiles") != -1
                    || subsets.indexOf("os_x_configuration_profiles") != -1) {
                subset |= CONFIGURATIONPROFILES;
            }
            if (subsets.indexOf("managedpreferences") != -1
                    || subsets.indexOf("managed_preferences") != -1
                    || subsets.indexOf("managedpreferenceprofiles") != -1
                    || subsets.indexOf("managed_preference_profiles") != -1) {
                subset |= MANAGEDPREFERENCES;
            }
            if (subsets.indexOf("policies") != -1) {
                subset |= POLICIES;
            }
            if (subsets.indexOf("ebooks") != -1) {
                subset |= EBOOKS;
            }
            if (subsets.indexOf("macappstoreapps") != -1
                    || subsets.indexOf("mac_app_store_apps") != -1) {
                subset |= MACAPPSTOREAPPS;
            }
            if (subsets.indexOf("restrictedsoftware") != -1
                    || subsets.indexOf("restricted_software") != -1) {
                subset |= RESTRICTEDSOFTWARE;
            }
            // "filevault" alone already matches the longer "filevault2" spelling, but
            // "file_vault2" needs its own check because of the underscore.
            if (subsets.indexOf("filevault") != -1
                    || subsets.indexOf("filevault2") != -1
                    || subsets.indexOf("file_vault2") != -1) {
                subset |= FILEVAULT2;
            }
            if (subsets.indexOf("smartgroups") != -1
                    || subsets.indexOf("smart_groups") != -1) {
                subset |= SMARTCOMPUTERGROUPS;
            }
            if (subsets.indexOf("staticgroups") != -1
                    || subsets.indexOf("static_groups") != -1) {
                subset |= STATICCOMPUTERGROUPS;
            }
            // "computergroups" or "computer_groups" selects both group sections at once, the same
            // as asking for "smartgroups" and "staticgroups" together.
            if (subsets.indexOf("computergroups") != -1
                    || subsets.indexOf("computer_groups") != -1) {
                subset |= SMARTCOMPUTERGROUPS;
                subset |= STATICCOMPUTERGROUPS;
            }
            if (subsets.indexOf("patchsoftwaretitles") != -1
                    || subsets.indexOf("patch_software_titles") != -1
                    || subsets.indexOf("patch_reporting_software_titles") != -1
                    || subsets.indexOf("patchreportingsoftwaretitles") != -1) {
                subset |= PATCHSOFTWARETITLES;
            }
        }

        Site currentSite;
        // Accounts without full access get the site they are currently working in, looked up by
        // id. Full-access accounts pass null, so lookupManagement receives no site for them.
        if (user.getAccessLevel() != Account.FULL_ACCESS) {
            currentSite = SiteHelper.getSiteByID(user.getCurrentSiteID());
        } else {
            currentSite = null;
        }

        // All scoped object lists come from this single call and are read back by string key
        // below. Each key used in the section blocks must match what lookupManagement puts in the
        // map, or the cast gets null.
        Map<String, Object> returnMap = new ComputerHelper().lookupManagement(computer, username, currentSite);

        List<XMLObjectPair> objectXML = new ArrayList<>();
        objectXML.add(new XMLObjectPair("computer_management", objectXML));

        // With a filter, the response holds only the patch reporting section, whatever subset was
        // asked for.
        if (StringUtils.isNotBlank(filter)) {
            List<PatchReportComputerInv> patchReporting = PatchQueueHelper
                    .getInstance().getComputerManagementPatchReporting(
                            computer.getID());
            List<XMLObjectPair> patchReportingXML = new ArrayList<>();
            objectXML.add(new XMLObjectPair("patch_reporting_software_titles", patchReportingXML));

            // The match is a case-sensitive String.contains against the title name, the latest
            // version or the installed version text. For example filter "10.1" keeps a title whose
            // max version is "10.15.7" even when its name does not match.
            for (PatchReportComputerInv title : patchReporting) {
                // In the API patches are referred to as titles. Filtered out
                // results take from the name, max version or the installed
                // version.
                if (title.getSoftwareTitleName().contains(filter)
                        || title.getMaxVersion().contains(filter)
                        || title.getHaveVersion().contains(filter)) {
                    List<XMLObjectPair> titleXML = new ArrayList<>();
                    patchReportingXML.add(new XMLObjectPair("title", titleXML));
                    titleXML.add(new XMLObjectPair("name", title.getSoftwareTitleName()));
                    titleXML.add(new XMLObjectPair("latest_version", title.getMaxVersion()));
                    // A have-patch id of -1 means no known patch is installed, so the fixed text
                    // PATCH_NOT_INSTALLED is written instead of the version string.
                    titleXML.add(new XMLObjectPair("installed_version", (title
                            .getHavePatchId() != -1) ? title.getHaveVersion()
                            : "PATCH_NOT_INSTALLED"));
                }
            }
        }else {
            // Identity fields come straight from the computer object; this section needs nothing
            // from returnMap.
            if ((subset & GENERAL) != 0) {
                List<XMLObjectPair> generalXML = new ArrayList<>();
                objectXML.add(new XMLObjectPair("general", generalXML));
                generalXML.add(new XMLObjectPair("id", computer.getID()));
                generalXML.add(new XMLObjectPair("name", computer.getName()));
                generalXML.add(new XMLObjectPair("udid", computer.getUdid()));
                generalXML.add(new XMLObjectPair("serial_number", computer.getSerialNumber()));
                generalXML.add(new XMLObjectPair("mac_address", computer.getMacAddress()));
            }

            if ((subset & POLICIES) != 0) {
                // lookupManagement stores a ScopeCount under "policies", and only its object list
                // is written out here. Each policy also lists its possible triggers.
                ScopeCount<Policy> policies = (ScopeCount<Policy>) returnMap
                        .get("policies");
                List<XMLObjectPair> policiesXML = new ArrayList<>();
                objectXML.add(new XMLObjectPair("policies", policiesXML));
                for (Policy policy : policies.getObjectList()) {
                    List<XMLObjectPair> policyXML = new ArrayList<>();
                    policiesXML.add(new XMLObjectPair("policy", policyXML));
                    policyXML.add(new XMLObjectPair("id", policy.getID()));
                    policyXML.add(new XMLObjectPair("name", policy.getName()));
                    policyXML.add(new XMLObjectPair("triggers", policy.getPossibleTriggers()));
                }
            }

            if ((subset & EBOOKS) != 0) {
                // The eBook list comes from a ScopeCount under "ebooks" and is written one ebook
                // element per entry, giving id and name.
                ScopeCount<EBook> eBooks = (ScopeCount<EBook>) returnMap
                        .get("ebooks");
                List<XMLObjectPair> ebooksXML = new ArrayList<>();
                objectXML.add(new XMLObjectPair("ebooks", ebooksXML));
                for (EBook ebook : eBooks.getObjectList()) {
                    List<XMLObjectPair> ebookXML = new ArrayList<>();
                    ebooksXML.add(new XMLObjectPair("ebook", ebookXML));
                    ebookXML.add(new XMLObjectPair("id", ebook.getID()));
                    ebookXML.add(new XMLObjectPair("name", ebook.getName()));
                }
            }

            if ((subset & MACAPPSTOREAPPS) != 0) {
                // Mac App Store apps are read under the key "macApps", which differs from the
                // output element name mac_app_store_apps.
                ScopeCount<MacApp> macApps = (ScopeCount<MacApp>) returnMap
                        .get("macApps");
                List<XMLObjectPair> macAppsXML = new ArrayList<>();
                objectXML.add(new XMLObjectPair("mac_app_store_apps", macAppsXML));
                for (MacApp macApp : macApps.getObjectList()) {
                    List<XMLObjectPair> macAppXML = new ArrayList<>();
                    macAppsXML.add(new XMLObjectPair("mac_app_store_app", macAppXML));
                    macAppXML.add(new XMLObjectPair("id", macApp.getID()));
                    macAppXML.add(new XMLObjectPair("name", macApp.getName()));
                }
            }

            if ((subset & CONFIGURATIONPROFILES) != 0) {
                // OS X configuration profiles come from the "configProfiles" key and are emitted
                // as profile elements.
                ScopeCount<OSXConfigurationProfile> configProfiles = (ScopeCount<OSXConfigurationProfile>) returnMap
                        .get("configProfiles");
                List<XMLObjectPair> configProfilesXML = new ArrayList<>();
                objectXML.add(new XMLObjectPair("os_x_configuration_profiles", configProfilesXML));
                for (OSXConfigurationProfile profile : configProfiles.getObjectList()) {
                    List<XMLObjectPair> configProfileXML = new ArrayList<>();
                    configProfilesXML.add(new XMLObjectPair("profile", configProfileXML));
                    configProfileXML.add(new XMLObjectPair("id", profile.getID()));
                    configProfileXML.add(new XMLObjectPair("name", profile.getName()));
                }
            }

            if ((subset & MANAGEDPREFERENCES) != 0) {
                // Managed preference profiles also use the element name profile, but under their
                // own managed_preference_profiles parent, so they stay apart from configuration
                // profiles.
                ScopeCount<ManagedPreferenceProfile> managedPreferenceProfiles = (ScopeCount<ManagedPreferenceProfile>) returnMap
                        .get("managedPreferenceProfiles");
                List<XMLObjectPair> profilesXML = new ArrayList<>();
                objectXML.add(new XMLObjectPair("managed_preference_profiles", profilesXML));
                for (ManagedPreferenceProfile profile : managedPreferenceProfiles.getObjectList()) {
                    List<XMLObjectPair> profileXML = new ArrayList<>();
                    profilesXML.add(new XMLObjectPair("profile", profileXML));
                    profileXML.add(new XMLObjectPair("id", profile.getID()));
                    profileXML.add(new XMLObjectPair("name", profile.getName()));
                }
            }

            if ((subset & RESTRICTEDSOFTWARE) != 0) {
                // Restricted software entries come from "restrictedSoftware" and are written as
                // software elements.
                ScopeCount<RestrictedSoftware> restrictedSoftware = (ScopeCount<RestrictedSoftware>) returnMap
                        .get("restrictedSoftware");
                // Add root element
                List<XMLObjectPair> restrictedSoftwareXML = new ArrayList<>();
                objectXML.add(new XMLObjectPair("restricted_software", restrictedSoftwareXML));
                // Add sub-elements
                for (RestrictedSoftware profile : restrictedSoftware
                        .getObjectList()) {
                    List<XMLObjectPair> softwareXML = new ArrayList<>();
                    restrictedSoftwareXML.add(new XMLObjectPair("software", softwareXML));
                    softwareXML.add(new XMLObjectPair("id", profile.getID()));
                    softwareXML.add(new XMLObjectPair("name", profile.getName()));
                }
            }

            if ((subset & SMARTCOMPUTERGROUPS) != 0) {
                // The group entries are plain Lists, not ScopeCount, so they are iterated directly
                // without getObjectList.
                List<ComputerGroup> smartGroups = (List<ComputerGroup>) returnMap
                        .get("smartGroups");

                List<XMLObjectPair> smartGroupsXML = new ArrayList<>();
                objectXML.add(new XMLObjectPair("smart_groups", smartGroupsXML));
                for (ComputerGroup group : smartGroups) {
                    List<XMLObjectPair> groupXML = new ArrayList<>();
                    smartGroupsXML.add(new XMLObjectPair("group", groupXML));
                    groupXML.add(new XMLObjectPair("id", group.getID()));
                    groupXML.add(new XMLObjectPair("name", group.getName()));
                }
            }

            if ((subset & STATICCOMPUTERGROUPS) != 0) {
                // Static groups are handled the same way as smart groups, from the "staticGroups"
                // key, and go under their own static_groups element.
                List<ComputerGroup> staticGroups = (List<ComputerGroup>) returnMap
                        .get("staticGroups");

                List<XMLObjectPair> staticGroupsXML = new ArrayList<>();
                objectXML.add(new XMLObjectPair("static_groups", staticGroupsXML));
                for (ComputerGroup group : staticGroups) {
                    List<XMLObjectPair> groupXML = new ArrayList<>();
                    staticGroupsXML.add(new XMLObjectPair("group", groupXML));
                    groupXML.add(new XMLObjectPair("id", group.getID()));
                    groupXML.add(new XMLObjectPair("name", group.getName()));
                }
            }

            if ((subset & PATCHSOFTWARETITLES) != 0) {
                // Patch titles are fetched from PatchQueueHelper, not from returnMap. This block
                // writes every title unfiltered, using the same three fields as the filter branch.
                List<PatchReportComputerInv> patchReporting = PatchQueueHelper
                        .getInstance().getComputerManagementPatchReporting(
                                computer.getID());

                List<XMLObjectPair> patchReportingXML = new ArrayList<>();
                objectXML.add(new XMLObjectPair("patch_reporting_software_titles", patchReportingXML));
                for (PatchReportComputerInv title : patchReporting) {
                    List<XMLObjectPair> titleXML = new ArrayList<>();
                    patchReportingXML.add(new XMLObjectPair("title", titleXML));
                    titleXML.add(new XMLObjectPair("name", title.getSoftwareTitleName()));
                    titleXML.add(new XMLObjectPair("latest_version", title.getMaxVersion()));
                    titleXML.add(new XMLObjectPair("installed_version",
                            (title.getHavePatchId() != -1) ? title.getHaveVersion() : "PATCH_NOT_INSTALLED"));
                }
            }
        }
        return objectXML;
    }

    @Override
    protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables) {
        // Listing many computers is not offered here, so the list view is always empty.
        return Collections.emptyList();
    }

    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root) {
        // Incoming XML is never mapped to a Computer, since this resource accepts no writes.
        return Collections.emptyList();
    }

    @Override
    protected CRUDStatus<Computer> createObject(List<XMLObjectPair> elements) {
        // Returns null instead of a CRUDStatus; creation through this endpoint is not provided.
        return null;
    }

    @Override
    protected CRUDStatus<Computer> updateObject(Computer crudObject, List<XMLObjectPair> elements) {
        // Updating is not provided either; null is returned without touching the computer.
        return null;
    }

    @Override
    @Delete("xml")
    public Representation deleteJSSObject() {
        // DELETE is answered with a 400 status and a message, and no body is returned.
        setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "DELETE not supported");
        return null;
    }

}
