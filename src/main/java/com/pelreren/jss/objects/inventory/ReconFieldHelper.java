/*
 * Builds, caches and serves the catalog of ReconField entries that drive inventory searches,
 * result displays and smart groups for computers, mobile devices, users and user content.
 * getReconFields parses an XML item file by string scanning, appends extension attributes read
 * from three database tables plus one generated field per patch software title, stores the result
 * in the static reconFields list, and then fills per-purpose lists and name-keyed maps that the
 * lookup methods read directly. The update methods rebuild that master list after extension
 * attributes or patch titles change and then null and rebuild the caches for the affected object
 * type. Choice lookups turn a field into dropdown values, either from literal "="-prefixed entries
 * or from SQL queries, and processChoiceRequest writes them into an XML response.
 */
package com.pelreren.jss.objects.inventory;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.InputField.SelectOptions;
import com.pelreren.jss.objects.computer.ComputerExtensionAttribute;
import com.pelreren.jss.objects.computer.ComputerExtensionAttributeHelper;
import com.pelreren.jss.objects.computer.packagereceipt.PackageReceipt;
import com.pelreren.jss.objects.computer.runningservice.RunningService;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computergroup.SmartComputerGroupHelper;
import com.pelreren.jss.objects.directorybinding.DirectoryBinding;
import com.pelreren.jss.objects.directorybinding.DirectoryBindingHelper;
import com.pelreren.jss.objects.diskencryption.DiskEncryption;
import com.pelreren.jss.objects.extensionattribute.ExtensionAttribute;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceExtensionAttribute;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceExtensionAttributeHelper;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.SmartMobileDeviceGroupHelper;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.users.UserExtensionAttribute;
import com.pelreren.jss.objects.users.UserExtensionAttributeHelper;
import com.pelreren.jss.patch.BaseSoftwareTitle;
import com.pelreren.jss.patch.SoftwareTitleHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.HTMLEncoding;
import com.pelreren.jss.utils.ServerUtils;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.VersionFormatUtils;
import com.pelreren.jss.utils.XMLUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Every member is static, so the lists and maps below are process-wide state shared by all
 * callers. initializeReconFields (or any builder) must run before getField, getFields or
 * reconFieldExistsWithName, because those read the caches without building them.
 */
public class ReconFieldHelper {
    private static Logger jamfLog = Logger.getLogger(ReconFieldHelper.class);

    /**
     * Object kind a field belongs to, parsed from the <type> element of an inventory item;
     * getField and getFields pick their lookup map from it.
     */
    public static enum ReconFieldType {
        COMPUTER("computer"),
        MOBILE_DEVICE("mobile_device"),
        USER("user"),
        USER_CONTENT("user_content"),
        NONE("");

        /**
         * Text matched against the XML <type> value; getByXmlField scans values() in declaration
         * order and returns the first equal one, or NONE when nothing matches, including a null
         * argument.
         */
        String xmlField;

        private ReconFieldType(String xmlField) {
            this.xmlField = xmlField;
        }

        static public ReconFieldType getByXmlField(String field) {
            for (ReconFieldType r : values()) {
                if (r.xmlField.equals(field)) {
                    return r;
                }
            }
            return NONE;
        }
    }

    /**
     * Master list of every known field, null until the first populating getReconFields call. The
     * update methods replace it with a new list rather than editing it, and every derived list
     * below is filtered from it.
     */
    private static List<ReconField> reconFields = null;
    /**
     * Smart-group lists hold copies made with getCopy, while the matching maps hold the master
     * instances keyed by exact name; later puts with the same name overwrite earlier ones.
     */
    private static List<ReconField> reconFieldsForComputerSmartGroups = null;
    private static Map<String, ReconField> reconFieldsForComputerSmartGroupsMap = new HashMap<>();
    private static List<ReconField> reconFieldsForMobileDeviceSmartGroups = null;
    private static Map<String, ReconField> reconFieldsForMobileDeviceSmartGroupsMap = new HashMap<>();
    private static List<ReconField> reconFieldsForUserSmartGroups = null;
    private static Map<String, ReconField> reconFieldsForUserSmartGroupsMap = new HashMap<>();
    /**
     * Search lists are built lazily and then returned as the cached object itself, so a caller
     * that sorts or edits a returned list changes the cache seen by everyone else.
     */
    private static List<ReconField> reconFieldsForComputerSearches = null;
    private static List<ReconField> displayFieldsForComputerSearches = null;
    /**
     * Keyed by exact field name and read by getField/getFields; it receives searchable fields plus
     * display-only and COMPUTER-typed ones, so lookups can resolve fields that never appear in the
     * search list.
     */
    private static Map<String, ReconField> reconFieldsForComputerMap = new HashMap<>();
    private static List<ReconField> reconFieldsForMobileDeviceSearches = null;
    private static List<ReconField> displayFieldsForMobileDeviceSearches = null;
    private static Map<String, ReconField> reconFieldsForMobileDeviceMap = new HashMap<>();
    private static List<ReconField> reconFieldsForUserSearches = null;
    private static List<ReconField> displayFieldsForUserSearches = null;
    private static Map<String, ReconField> reconFieldsForUserMap = new HashMap<>();
    private static List<ReconField> reconFieldsForUserContentSearches = null;
    private static List<ReconField> displayFieldsForUserContentSearches = null;
    private static Map<String, ReconField> reconFieldsForUserContentMap = new HashMap<>();
    /**
     * Filled only while the computer search list is built, with fields flagged
     * used-for-patch-only; read by getFieldForPatchExtensionAttribute.
     */
    private static Map<String, ReconField> reconFieldsForPatchExtensionAttributes = new HashMap<>();
    /**
     * Used with matches(), so the whole criterion must be digits and dots: "10.15.7" passes, while
     * "10.15b" or an empty string fails.
     */
    private final static Pattern versionNumberPattern = Pattern.compile("[\\d.]+");
    public static final String PATCH_PREPEND_SPECIAL_WORD = "Patch Reporting: ";
    /**
     * Both strings serve as metadata keys and as visible choice labels on every generated patch
     * field, and verifyReconField compares criteria against the unknown-version label.
     */
    public static final String PATCH_LATEST_VERSION_STRING = "Latest Version";
    public static final String PATCH_UNKNOWN_VERSION_STRING = "Unknown Version";

    /**
     * Each factory returns a new SelectOptions with operator labels in display order; these labels
     * are the search-type strings later compared literally, for example in verifyReconField.
     */
    public static SelectOptions getReconLogicalDisplayOptions() {
        SelectOptions opts = new SelectOptions();
        opts.addOption("and");
        opts.addOption("or");

        return opts;
    }

    public static SelectOptions getReconBooleanDisplayOptions() {
        SelectOptions opts = new SelectOptions();
        opts.addOption("is");
        opts.addOption("is not");

        return opts;
    }

    public static SelectOptions getReconMemberDisplayOptions() {
        SelectOptions opts = new SelectOptions();
        opts.addOption("member of");
        opts.addOption("not member of");
        return opts;
    }

    public static SelectOptions getAppStoreSelectOption() {
        SelectOptions opts = new SelectOptions();
        opts.addOption("is");
        return opts;
    }

    public static SelectOptions getReconContainsDisplayOptions() {
        SelectOptions opts = new SelectOptions();
        opts.addOption("has");
        opts.addOption("does not have");
        return opts;
    }

    public static SelectOptions getReconContainsExistsDisplayOptions() {
        SelectOptions opts = new SelectOptions();
        opts.addOption("is");
        opts.addOption("is not");
        opts.addOption("has");
        opts.addOption("does not have");
        return opts;
    }

    public static SelectOptions getReconStringDisplayOptions() {
        SelectOptions opts = new SelectOptions();
        opts.addOption("is");
        opts.addOption("is not");
        opts.addOption("like");
        opts.addOption("not like");
        return opts;
    }

    /**
     * Same string operators as the plain string options plus "current" and "not current".
     */
    public static SelectOptions getReconJamfBinaryVersionDisplayOptions() {
        SelectOptions opts = new SelectOptions();
        opts.addOption("is");
        opts.addOption("is not");
        opts.addOption("like");
        opts.addOption("not like");
        opts.addOption("current");
        opts.addOption("not current");

        return opts;
    }

    public static SelectOptions getReconVersionDisplayOptions() {
        SelectOptions opts = new SelectOptions();
        opts.addOption("is");
        opts.addOption("is not");
        opts.addOption("like");
        opts.addOption("not like");
        opts.addOption("greater than");
        opts.addOption("less than");
        opts.addOption("greater than or equal");
        opts.addOption("less than or equal");
        return opts;
    }

    /**
     * Ordered comparisons without like/not like, matching the operators verifyReconField accepts
     * for patch versions.
     */
    public static SelectOptions getReconPatchDisplayOptions() {
        SelectOptions opts = new SelectOptions();
        opts.addOption("is");
        opts.addOption("is not");
        opts.addOption("greater than");
        opts.addOption("less than");
        opts.addOption("greater than or equal");
        opts.addOption("less than or equal");
        return opts;
    }

    public static SelectOptions getReconNumberDisplayOptions() {
        SelectOptions opts = new SelectOptions();
        opts.addOption("is");
        opts.addOption("is not");
        opts.addOption("more than");
        opts.addOption("less than");
        return opts;
    }

    /**
     * Past-relative date operators; the "in" variant below swaps the relative pair for
     * future-relative wording and keeps the two absolute ones.
     */
    public static SelectOptions getReconDateDisplayOptions() {
        SelectOptions opts = new SelectOptions();
        opts.addOption("before (yyyy-mm-dd)");
        opts.addOption("after (yyyy-mm-dd)");
        opts.addOption("more than x days ago");
        opts.addOption("less than x days ago");
        return opts;
    }

    public static SelectOptions getReconInDateDisplayOptions() {
        SelectOptions opts = new SelectOptions();
        opts.addOption("before (yyyy-mm-dd)");
        opts.addOption("after (yyyy-mm-dd)");
        opts.addOption("in more than x days");
        opts.addOption("in less than x days");
        return opts;
    }

    public static SelectOptions getReconProximityDisplayOptions() {
        SelectOptions opts = new SelectOptions();
        opts.addOption("is in");
        opts.addOption("is not in");
        return opts;
    }
    /**
     * Case-insensitive name check against the cached smart-group list for the given type;
     * USER_CONTENT and NONE always return false. It reads the cached lists without building them,
     * so the caches must already be populated.
     */
    public static boolean reconFieldExistsWithName(String name, ReconFieldType reconFieldType) {
        ReconField rf;
        switch (reconFieldType) {
            case COMPUTER:
                rf = getReconFieldByName(name, reconFieldsForComputerSmartGroups);
                break;
            case MOBILE_DEVICE:
                rf = getReconFieldByName(name, reconFieldsForMobileDeviceSmartGroups);
                break;
            case USER:
                rf = getReconFieldByName(name, reconFieldsForUserSmartGroups);
                break;
            default:
                return false;
        }
        // rf is null only when the scan found no name match.
        if (rf != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Linear scan returning the first field whose name equals the argument ignoring case, or null;
     * the name argument must be non-null because equalsIgnoreCase is called on it.
     */
    private static ReconField getReconFieldByName(String name, List<ReconField> reconFieldList) {
        for (ReconField rf : reconFieldList) {
            if (name.equalsIgnoreCase(rf.getName())) {
                return rf;
            }
        }
        return null;
    }

    /**
     * Returns the cached list when present; otherwise filters the master list by the smart-group
     * flag, adding copies to the list and the master instances to the map.
     */
    public static List<ReconField> getReconFieldsForComputerSmartGroups() {
        if (reconFieldsForComputerSmartGroups != null) {
            return reconFieldsForComputerSmartGroups;
        }
        reconFieldsForComputerSmartGroups = new ArrayList<>();
        for (ReconField rf : getReconFields()) {
            if (rf.getUseForSmartGroups()) {
                reconFieldsForComputerSmartGroups.add(rf.getCopy());
                reconFieldsForComputerSmartGroupsMap.put(rf.getName(), rf);
            }
        }
        // Collections.sort is stable, so fields with the same category keep their master-list
        // order after this sort.
        reconFieldsForComputerSmartGroups = sortByCategory(reconFieldsForComputerSmartGroups);
        return reconFieldsForComputerSmartGroups;
    }

    /**
     * Same lazy build as the computer version, filtered by the mobile-device smart-group flag and
     * sorted by category.
     */
    public static List<ReconField> getReconFieldsForMobileDeviceSmartGroups() {
        if (reconFieldsForMobileDeviceSmartGroups != null) {
            return reconFieldsForMobileDeviceSmartGroups;
        }
        reconFieldsForMobileDeviceSmartGroups = new ArrayList<>();
        for (ReconField rf : getReconFields()) {
            if (rf.getUseForSmartMobileDeviceGroups()) {
                reconFieldsForMobileDeviceSmartGroups.add(rf.getCopy());
                reconFieldsForMobileDeviceSmartGroupsMap.put(rf.getName(), rf);
            }
        }
        reconFieldsForMobileDeviceSmartGroups = sortByCategory(reconFieldsForMobileDeviceSmartGroups);
        return reconFieldsForMobileDeviceSmartGroups;
    }

    /**
     * Same lazy build for users, filtered by the user smart-group flag and sorted by category.
     */
    public static List<ReconField> getReconFieldsForUserSmartGroups() {
        if (reconFieldsForUserSmartGroups != null) {
            return reconFieldsForUserSmartGroups;
        }
        reconFieldsForUserSmartGroups = new ArrayList<>();
        for (ReconField rf : getReconFields()) {
            if (rf.getUseForSmartUserGroups()) {
                reconFieldsForUserSmartGroups.add(rf.getCopy());
                reconFieldsForUserSmartGroupsMap.put(rf.getName(), rf);
            }
        }
        reconFieldsForUserSmartGroups = sortByCategory(reconFieldsForUserSmartGroups);
        return reconFieldsForUserSmartGroups;
    }

    /**
     * Each master field goes through three independent checks, so one field can land in the patch
     * map, the search list and the computer map at once. For example, a field flagged only
     * computer_display is missing from the list but still resolvable through getField.
     */
    public static List<ReconField> getReconFieldsForComputerSearches() {
        if (reconFieldsForComputerSearches != null) {
            return reconFieldsForComputerSearches;
        }
        reconFieldsForComputerSearches = new ArrayList<>();
        for(ReconField rf : getReconFields()){
                if (rf.isUsedForPatchOnly()) {
                    reconFieldsForPatchExtensionAttributes.put(rf.getName(), rf);
                }
                if (rf.getUseForInventorySearch()) {
                    reconFieldsForComputerSearches.add(rf.getCopy());
                    reconFieldsForComputerMap.put(rf.getName(), rf);
                }
                // Adding display-only and COMPUTER-typed fields to the map lets getField find them
                // even when they are not searchable.
                if (rf.getUseForInventoryDisplay() || rf.getType().equals(ReconFieldType.COMPUTER)) {
                    reconFieldsForComputerMap.put(rf.getName(), rf);
                }
        }
        // Case-insensitive name order via CompareName.
        reconFieldsForComputerSearches = sortByName(reconFieldsForComputerSearches);
        return reconFieldsForComputerSearches;
    }

    /**
     * Picks the cached display copies whose category equals the argument exactly, drops the "Info
     * Link" field, and returns a new list sorted by name. The elements are the shared cached
     * copies, not fresh ones.
     */
    public static List<ReconField> getDisplayFieldsForComputerSearches(String category) {
        List<ReconField> displayFields = getDisplayFieldsForComputerSearches();
        List<ReconField> rFields = new ArrayList<ReconField>();
        for(ReconField rf : displayFields) {
            if(rf.getCategory().equals(category) && !rf.getName().equals("Info Link")) {
                rFields.add(rf);
            }
        }
        return sortByName(rFields);
    }

    /**
     * Like the computer variant but without the "Info Link" exclusion.
     */
    public static List<ReconField> getDisplayFieldsForUserSearches(String category) {
        List<ReconField> fields = getDisplayFieldsForUserSearches();
        List<ReconField> rFields = new ArrayList<ReconField>();
        for (ReconField rf : fields) {
            if (rf.getCategory().equals(category)) {
                rFields.add(rf);
            }
        }
        return sortByName(rFields);
    }

    /**
     * Unlike the search list, the display list is not sorted and keeps master-list order.
     */
    public static List<ReconField> getDisplayFieldsForComputerSearches() {
        if (displayFieldsForComputerSearches != null) {
            return displayFieldsForComputerSearches;
        }
        displayFieldsForComputerSearches = new ArrayList<>();
        for (ReconField rf : getReconFields()) {
            if (rf.getUseForInventoryDisplay()) {
                displayFieldsForComputerSearches.add(rf.getCopy());
            }
        }
        return displayFieldsForComputerSearches;
    }

    /**
     * Lazy build of user display copies in master-list order.
     */
    public static List<ReconField> getDisplayFieldsForUserSearches() {
        if (displayFieldsForUserSearches == null) {
            displayFieldsForUserSearches = new ArrayList<>();
            for (ReconField rf : getReconFields()) {
                if (rf.isUseForUserDisplay()) {
                    displayFieldsForUserSearches.add(rf.getCopy());
                }
            }
        }
        return displayFieldsForUserSearches;
    }

    /**
     * Builds the user search list and fills the user map with searchable, user-display and
     * USER-typed fields; the list is left in master-list order.
     */
    public static List<ReconField> getReconFieldsForUserSearches() {
        if (reconFieldsForUserSearches != null) {
            return reconFieldsForUserSearches;
        }
        reconFieldsForUserSearches = new ArrayList<>();
        for (ReconField rf : getReconFields()) {
            if (rf.isUseForUserSearch()) {
                reconFieldsForUserSearches.add(rf.getCopy());
                reconFieldsForUserMap.put(rf.getName(), rf);
            }
            if (rf.isUseForUserDisplay() || rf.getType().equals(ReconFieldType.USER)) {
                reconFieldsForUserMap.put(rf.getName(), rf);
            }
        }
        return reconFieldsForUserSearches;
    }

    /**
     * Lazy build of user-content display copies in master-list order.
     */
    public static List<ReconField> getDisplayFieldsForUserContentSearches() {
        if (displayFieldsForUserContentSearches == null) {
            displayFieldsForUserContentSearches = new ArrayList<>();
            for (ReconField rf : getReconFields()) {
                if (rf.isUseForUserContentDisplay()) {
                    displayFieldsForUserContentSearches.add(rf.getCopy());
                }
            }
        }
        return displayFieldsForUserContentSearches;
    }

    /**
     * Same pattern as the user search builder, with user-content flags and type.
     */
    public static List<ReconField> getReconFieldsForUserContentSearches() {
        if (reconFieldsForUserContentSearches != null) {
            return reconFieldsForUserContentSearches;
        }
        reconFieldsForUserContentSearches = new ArrayList<>();
        for (ReconField rf : getReconFields()) {
            if (rf.isUseForUserContentSearch()) {
                reconFieldsForUserContentSearches.add(rf.getCopy());
                reconFieldsForUserContentMap.put(rf.getName(), rf);
            }
            if (rf.isUseForUserContentDisplay() || rf.getType().equals(ReconFieldType.USER_CONTENT)) {
                reconFieldsForUserContentMap.put(rf.getName(), rf);
            }
        }
        return reconFieldsForUserContentSearches;
    }

    /**
     * Builds the mobile search list and fills the mobile map with searchable, mobile-display and
     * MOBILE_DEVICE-typed fields; no sort is applied.
     */
    public static List<ReconField> getReconFieldsForMobileDeviceSearches() {
        if (reconFieldsForMobileDeviceSearches != null) {
            return reconFieldsForMobileDeviceSearches;
        }
        reconFieldsForMobileDeviceSearches = new ArrayList<>();
        for (ReconField rf : getReconFields()) {
            if (rf.getUseForMobileDeviceSearch()) {
                reconFieldsForMobileDeviceSearches.add(rf.getCopy());
                reconFieldsForMobileDeviceMap.put(rf.getName(), rf);
            }
            if (rf.getUseForMobileDeviceDisplay() || rf.getType().equals(ReconFieldType.MOBILE_DEVICE)) {
                reconFieldsForMobileDeviceMap.put(rf.getName(), rf);
            }
        }
        return reconFieldsForMobileDeviceSearches;
    }


    /**
     * Category filter over the cached mobile display copies with the "Info Link" field excluded,
     * returned as a new list sorted by name.
     */
    public static List<ReconField> getDisplayFieldsForMobileDeviceSearches(String category) {
        List<ReconField> displayFields = getDisplayFieldsForMobileDeviceSearches();
        List<ReconField> rFields = new ArrayList<ReconField>();
        for (ReconField rf : displayFields) {
            if (rf.getCategory().equals(category) && !rf.getName().equals("Info Link")) {
                rFields.add(rf);
            }
        }

        // Special case: the Assets category also gets the first mobile device group field
        if ("Assets".equals(category)) {
            // Only the first display field in the "Mobile Device Group" category is appended, and
            // the final sort places it by name rather than at the end.
            for (ReconField mdgRecon: displayFields) {
                if ("Mobile Device Group".equals(mdgRecon.getCategory())) {
                    rFields.add(mdgRecon);
                    break;
                }
            }
        }
        return sortByName(rFields);
    }

    /**
     * Lazy build of mobile display copies in master-list order.
     */
    public static List<ReconField> getDisplayFieldsForMobileDeviceSearches() {
        if (displayFieldsForMobileDeviceSearches != null) {
            return displayFieldsForMobileDeviceSearches;
        }
        displayFieldsForMobileDeviceSearches = new ArrayList<>();
        for (ReconField rf : getReconFields()) {
            if (rf.getUseForMobileDeviceDisplay()) {
                displayFieldsForMobileDeviceSearches.add(rf.getCopy());
            }
        }
        return displayFieldsForMobileDeviceSearches;
    }

    /**
     * Returns master instances, not copies, whose refines value equals the name case-sensitively;
     * it reads reconFields directly, so the master list must already be loaded.
     */
    public static List<ReconField> getRefinedFieldsForReconField(String name) {
        List<ReconField> out = new ArrayList<ReconField>();
        for (ReconField check : reconFields) {
            if (check.getRefines().equals(name)) {
                out.add(check);
            }
        }
        return out;
    }

    /**
     * Deprecated wrappers that only fix the type argument of getField/getFields.
     */
    @Deprecated
    public static ReconField getComputerInstance(String fieldName) {
        return getField(fieldName, ReconFieldType.COMPUTER);
    }

    @Deprecated
    public static ReconField getMobileDeviceInstance(String fieldName) {
        return getField(fieldName, ReconFieldType.MOBILE_DEVICE);
    }

    @Deprecated
    public static List<ReconField> getComputerInstances(List<String> fieldNames) {
        return getFields(fieldNames, ReconFieldType.COMPUTER);
    }

    @Deprecated
    public static List<ReconField> getMobileDeviceInstances(List<String> fieldNames) {
        return getFields(fieldNames, ReconFieldType.MOBILE_DEVICE);
    }


    // Fields whose database choices are limited to managed devices when unmanaged ones are filtered out
    private static final Set<String> reconFieldsToFilterUnmanaged = ImmutableSet.of("Computer Name", "Display Name", "MAC Address", "Bluetooth MAC Address", "Wi-Fi MAC Address");

    /**
     * Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
     */
    private static List<String> getSortedChoices(ReconField rf, String match, boolean filterUnmanaged, int siteID) {
        Set<String> choices = getChoices(rf, match, filterUnmanaged, siteID);
        List<String> sortedChoices = new ArrayList<>(choices);
        Collections.sort(sortedChoices);
        return sortedChoices;
    }

    /**
     * Chooses between three sources: patch fields return every version label, fields whose first
     * link entry contains "=" return literal labels, and all others query the database. The first
     * link entry is read with get(0), so non-patch fields need at least one link field.
     */
    private static Set<String> getChoices(ReconField rf, String match, boolean filterUnmanaged, int siteID) {

        Set<String> uniqueChoices = new HashSet<>();

        // For Patch Reporting's extension attributes, we'll display all the versions
        if (Objects.equals(rf.getCategory(), "Patch")) {
            for (String choice : rf.getLinkDatabaseFields()) {
                // Keeps the text after the first "=": "=Latest Version" gives "Latest Version". An
                // entry without "=" gives indexOf -1 plus 1, so the whole string is kept.
                uniqueChoices.add(choice.substring(choice.indexOf('=') + 1));
            }
            // This early return means the enrollment-method removal below never applies to patch
            // fields.
            return uniqueChoices;
        }
        //if they are not in the db and are just in the list of fields, return them as is
        else if (rf.getLinkDatabaseFields().get(0).contains("=")) {
            for (String choice : rf.getLinkDatabaseFields()) {
                uniqueChoices.add(choice.substring(choice.indexOf('=') + 1));
            }
        } else {
            uniqueChoices = getUniqueChoicesFromDb(rf, match, filterUnmanaged, siteID, uniqueChoices);
        }
        // Name comparison ignores case; removing an absent value leaves the set unchanged.
        if ("Enrollment Method: User-initiated - invitation".equalsIgnoreCase(rf.getName())) {
            uniqueChoices.remove("User navigated to URL");
        }

        return uniqueChoices;
    }

    /**
     * Strips one leading backslash from the typed text, SQL-encodes it, and ORs a LIKE test over
     * every link field. With fields a and b and text x the result is " WHERE (a LIKE '%x%' OR b
     * LIKE '%x%')".
     */
    private static Set<String> getUniqueChoicesFromDb(ReconField rf, String match, boolean filterUnmanaged, int siteID, Set<String> uniqueChoices) {
        String parsedMatch = StringUtils.removeStart(match, "\\");

        parsedMatch = EncodingUtils.encodeSql(parsedMatch);
        String table = rf.getLinkDatabaseTable();
        String displayField = rf.getDisplayDatabaseField();

        StringBuilder sb = new StringBuilder();

        sb.append(" WHERE (");
        for (String next : rf.getLinkDatabaseFields()) {
            sb.append(next + " LIKE '%" + parsedMatch + "%' OR ");
        }

        String where = sb.toString();
        where = where.substring(0, where.length() - 4) + ")";
        jamfLog.debug("getChoices rf: " + rf);
        jamfLog.debug("where: " + where);

        // The condition is appended after the closing parenthesis, so it applies to the whole OR
        // group rather than to one LIKE test.
        if (filterUnmanaged && reconFieldsToFilterUnmanaged.contains(rf.getName())) {
            // Restrict the choices to managed devices
            where += " AND is_managed=1 ";
        }
        //if they are in the db, get the values and return them

        return getChoicesForRightObject(rf, parsedMatch, siteID, uniqueChoices, table, displayField, where);
    }

    /**
     * Dispatch order matters: the first four branches use helper beans whatever the site, the site
     * branches apply only when siteID is not -1 and build their own SQL without the prepared where
     * clause, and the last two use the generic where clause.
     */
    private static Set<String> getChoicesForRightObject(ReconField rf, String match, int siteID, Set<String> uniqueChoices, String table, String displayField, String where) {
        String fields;
        String sql;
        // -1 is what parseSiteID returns for a blank site parameter and means no site restriction.
        boolean siteIdNotNegativeOne = siteID != -1;
        if ("Active Directory Status".equals(rf.getName())) {
            return getDirectoryBindingChoices(uniqueChoices);
        } else if ("running_services".equals(table)) {
            return getRunningServicesChoices(uniqueChoices);
        } else if ("package_receipts".equals(table)) {
            return getPackageReceiptsChoices(rf, match, uniqueChoices);
        } else if ("file_vault_2".equals(table)) {
            return getFileVault2Choices(uniqueChoices);
        } else if ("licensed_software".equals(table) && siteIdNotNegativeOne) {
            // Site branches restrict rows through site_objects membership for the given site and
            // object type code. The text here has already been SQL-encoded and additionally gets
            // LIKE wildcards encoded.
            sql = "SELECT DISTINCT  ls.display_name FROM " +
                "(SELECT DISTINCT object_id FROM site_objects WHERE (site_id=" + siteID + " AND object_type=2)) so " +
                "INNER JOIN licensed_software ls ON so.object_id=ls.licensed_software_id " +
                "AND ls.display_name LIKE '%" + EncodingUtils.encodeSqlLikeWildcards(match) + "%' ";
        } else if ("mobile_device_groups".equals(table) && siteIdNotNegativeOne) {
            sql = "SELECT DISTINCT  mdg.mobile_device_group_name FROM " +
                "(SELECT DISTINCT object_id FROM site_objects WHERE (site_id=" + siteID + " AND object_type=25)) so " +
                "INNER JOIN mobile_device_groups mdg ON so.object_id=mdg.mobile_device_group_id " +
                "AND mdg.mobile_device_group_name LIKE '%" + EncodingUtils.encodeSqlLikeWildcards(match) + "%' ";
        } else if ("computer_groups".equals(table) && siteIdNotNegativeOne) {
            sql = "SELECT DISTINCT  cg.computer_group_name FROM " +
                "(SELECT DISTINCT object_id FROM site_objects WHERE (site_id=" + siteID + " AND object_type=7)) so " +
                "INNER JOIN computer_groups cg ON so.object_id=cg.computer_group_id " +
                "AND cg.computer_group_name LIKE '%" + EncodingUtils.encodeSqlLikeWildcards(match) + "%' ";
        } else if ("Display Name".equals(rf.getName()) && siteIdNotNegativeOne) {
            sql = "SELECT DISTINCT  display_name  FROM mobile_devices_denormalized, site_objects " +
                "WHERE (display_name LIKE '%" + EncodingUtils.encodeSqlLikeWildcards(match) + "%') " +
                "AND (mobile_devices_denormalized.mobile_device_id=site_objects.object_id " +
                "AND site_objects.object_type=21 " +
                "AND site_objects.site_id=" + siteID + ") GROUP BY display_name";
        } else if ("Computer Name".equals(rf.getName()) && siteIdNotNegativeOne) {
            sql = "SELECT DISTINCT  computer_name  FROM computers_denormalized, site_objects " +
                "WHERE (computer_name LIKE '%" + EncodingUtils.encodeSqlLikeWildcards(match) + "%') " +
                "AND (computers_denormalized.computer_id=site_objects.object_id " +
                "AND site_objects.object_type=1 " +
                "AND site_objects.site_id=" + siteID + ") GROUP BY computer_name";
        } else if ("VPP Account".equals(rf.getName()) && siteIdNotNegativeOne) {
            // This branch and the content, full name, email, phone and username branches below do
            // not use the typed text, so they return every value for the site.
            sql = "SELECT DISTINCT name FROM vpp_admin_accounts, site_objects WHERE (vpp_admin_accounts.vpp_admin_account_id=" +
                "site_objects.object_id AND site_objects.object_type=252 AND " +
                "site_objects.site_id=" + siteID + ") GROUP BY name";
        } else if ("Content Name".equals(rf.getName()) && siteIdNotNegativeOne) {
            sql = "SELECT DISTINCT vpp_mobile_device_app_license_app.name FROM vpp_mobile_device_app_license_app, site_objects, vpp_admin_accounts " +
                "WHERE (vpp_mobile_device_app_license_app.vpp_admin_account_id=vpp_admin_accounts.vpp_admin_account_id AND " +
                "vpp_admin_accounts.vpp_admin_account_id=site_objects.object_id AND site_objects.object_type=252 AND " +
                "site_objects.site_id=" + siteID + ") GROUP BY vpp_mobile_device_app_license_app.name";
        } else if ("Full Name".equals(rf.getName()) && siteIdNotNegativeOne) {
            sql = "SELECT DISTINCT realname FROM user_object, site_objects WHERE (user_object.user_object_id=" +
                "site_objects.object_id AND site_objects.object_type=53 AND " +
                "site_objects.site_id=" + siteID + ") GROUP BY realname";
        } else if ("Email Address".equals(rf.getName()) && siteIdNotNegativeOne) {
            sql = "SELECT DISTINCT email FROM user_object, site_objects WHERE (user_object.user_object_id=" +
                "site_objects.object_id AND site_objects.object_type=53 AND " +
                "site_objects.site_id=" + siteID + ") GROUP BY email";
        } else if ("Phone Number".equals(rf.getName()) && siteIdNotNegativeOne) {
            sql = "SELECT DISTINCT phone FROM user_object, site_objects WHERE (user_object.user_object_id=" +
                "site_objects.object_id AND site_objects.object_type=53 AND " +
                "site_objects.site_id=" + siteID + ") GROUP BY phone";
        } else if ("Username".equals(rf.getName()) && siteIdNotNegativeOne) {
            sql = "SELECT DISTINCT username FROM user_object, site_objects WHERE (user_object.user_object_id=" +
                "site_objects.object_id AND site_objects.object_type=53 AND " +
                "site_objects.site_id=" + siteID + ") GROUP BY username";
        }

        else if (StringUtils.isNotBlank(displayField)) {
            fields = Joiner.on(',').join(rf.getLinkDatabaseFields());
            sql = "SELECT DISTINCT " + fields + ", " + displayField + " FROM " + table + where + "GROUP BY " + fields;
        }else {
            fields = Joiner.on(',').join(rf.getLinkDatabaseFields());
            sql = "SELECT DISTINCT " + fields + " FROM " + table + where + " GROUP BY " + fields;
        }
        return getChoicesExecuteQuery(rf, sql);
    }

    /**
     * Reads every link-field column of every row by name and maps "-1" to "N/A". An SQLException
     * is logged and whatever was collected so far, possibly nothing, is returned; the finally
     * block closes the statement and result set in every case.
     */
    private static Set<String> getChoicesExecuteQuery(ReconField rf, String sql) {

        PreparedStatement ps = null;
        ResultSet rs = null;
        Set<String> returnedChoices = new HashSet<String>();
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                for (String field : rf.getLinkDatabaseFields()) {
                    String choice = rs.getString(field);
                    choice = "-1".equals(choice) ? "N/A" : choice;
                    returnedChoices.add(choice);
                }
            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return returnedChoices;
    }

    /**
     * Adds every bound domain plus the fixed entries "N/A" and "Not Bound"; the typed text plays
     * no part.
     */
    private static Set<String> getDirectoryBindingChoices(Set<String> uniqueChoices) {
        DirectoryBindingHelper directoryBindingHelper = SpringBridge.beans().getDirectoryBindingHelper();
        List<DirectoryBinding> directories = directoryBindingHelper.getDirectoryBindings();
        for (DirectoryBinding db: directories) {
            uniqueChoices.add(db.getDomain());
        }
        uniqueChoices.add("N/A");
        uniqueChoices.add("Not Bound");
        return uniqueChoices;
    }

    /**
     * Ignores the typed text; the helper gets the fixed string "anonymous" as its filter argument,
     * and "-1" names become "N/A".
     */
    private static Set<String> getRunningServicesChoices(Set<String> uniqueChoices) {
        List<RunningService> runningServices =
                SpringBridge.beans().getRunningServiceHelper()
                            .getDistinctRunningServicesByServiceNameNotLike("anonymous");

        for (RunningService runningService : runningServices) {
            String choice = runningService.getServiceName();
            choice = ("-1".equals(choice)) ? "N/A" : choice;
            uniqueChoices.add(choice);
        }
        return uniqueChoices;
    }

    private static Set<String> getPackageReceiptsChoices(ReconField rf, String match, Set<String> uniqueChoices) {
        // The receipt type passed to the helper is one of two fixed strings, chosen by whether the
        // field name contains a marker word; the typed text is passed through unchanged.
        String type = rf.getName().contains("Casper") ? "jamf" : "Apple";
        List<PackageReceipt> receipts =
                SpringBridge.beans().getPackageReceiptHelper()
                            .getPackageReceiptsByTypeAndPackageName(type, match);
        for (PackageReceipt receipt : receipts) {
            String choice = receipt.getPackageReceiptName();
            choice = ("-1".equals(choice)) ? "N/A" : choice;
            uniqueChoices.add(choice);
        }
        return uniqueChoices;
    }

    private static Set<String> getFileVault2Choices(Set<String> uniqueChoices) {
        // Copying into a HashSet first collapses entries that are equal by DiskEncryption.equals
        // before names are collected.
        HashSet<DiskEncryption> hashedDisks =  new HashSet<>(SpringBridge.beans().getDiskEncryptionHelper()
                                                                         .getDiskEncryptions());
        for(DiskEncryption d : hashedDisks){
            String choice = d.getName();
            choice = ("-1".equals(choice)) ? "N/A" : choice;
            uniqueChoices.add(choice);
        }
        return uniqueChoices;
    }

    /**
     * Synchronized on the class, like the extension-attribute update. It keeps non-patch fields in
     * order, reloads patch fields, removes names of old patch fields with no equal (by
     * ReconField.equals) in the new set from the computer and computer smart-group maps, and
     * appends the new patch fields at the end of the master list.
     */
    public synchronized static void updatePatchReconFields() {
        List<ReconField> newReconFields = new ArrayList<>();
        List<ReconField> oldPatchReconFields = Lists.newArrayList();
        for (ReconField rf : reconFields) {
            if (! "Patch".equals(rf.getCategory())) {
                newReconFields.add(rf);
            } else {
                oldPatchReconFields.add(rf);
            }
        }

        List<ReconField> newPatchReconFields = loadPatchReconFields();

        Set<ReconField> patchReconFieldsNoLongerInUse = Sets.difference(Sets.newHashSet(oldPatchReconFields),
            Sets.newHashSet(newPatchReconFields));

        // Remove patch extension attributes from computer search and smart groups if they no longer exist
        for (ReconField rf: patchReconFieldsNoLongerInUse) {
            reconFieldsForComputerMap.remove(rf.getName());
            reconFieldsForComputerSmartGroupsMap.remove(rf.getName());
        }

        newReconFields.addAll(newPatchReconFields);
        reconFields = newReconFields;

        // Reset the cached lists and rebuild them right away.
        reconFieldsForComputerSearches = null;
        getReconFieldsForComputerSearches();

        displayFieldsForComputerSearches = null;
        getDisplayFieldsForComputerSearches();

        reconFieldsForComputerSmartGroups = null;
        getReconFieldsForComputerSmartGroups();
    }

    /**
     * Rebuilds the master list for one object type: the first pass drops "Extension Attributes"
     * fields that carry that type's smart-group flag and keeps everything else in order. Current
     * attributes are then fetched and appended, and only that type's caches are rebuilt. NONE and
     * USER_CONTENT remove nothing, add nothing and rebuild nothing, but the master list is still
     * replaced with a copy.
     */
    public synchronized static void updateExtensionAttributesInReconFields(ReconFieldType type) {
        List<ReconField> newReconFields = new ArrayList<ReconField>();
        for (ReconField rf : reconFields) {

            // Decide whether we add this current reconField to newReconFields
            boolean shouldRFbeAdded = true;

            if ("Extension Attributes".equals(rf.getCategory())) {
                switch (type) {
                    case COMPUTER:
                        if (! rf.getUseForSmartGroups()) {
                            break;
                        }
                        shouldRFbeAdded = false;
                        break;
                    case MOBILE_DEVICE:
                        if (! rf.getUseForSmartMobileDeviceGroups()) {
                            break;
                        }
                        shouldRFbeAdded = false;
                        break;
                    case USER:
                        if (! rf.getUseForSmartUserGroups()) {
                            break;
                        }
                        shouldRFbeAdded = false;
                        break;
                }
            }

            if (shouldRFbeAdded) {
                newReconFields.add(rf);
            }
        }

        // These helpers supply the current attribute lists; the startup path uses the private
        // database loaders at the bottom of this class instead.
        List<? extends ExtensionAttribute> fields;
        switch (type) {
            case COMPUTER:
                fields = ComputerExtensionAttributeHelper.getComputerExtensionAttributes();
                break;
            case MOBILE_DEVICE:
                fields = MobileDeviceExtensionAttributeHelper.getMobileDeviceExtensionAttributes();
                break;
            case USER:
                fields = UserExtensionAttributeHelper.getUserExtensionAttributes();
                break;
            default:
                fields = new ArrayList<>();
                break;
        }

        for (ExtensionAttribute ea : fields) {
            ReconField rf = new ReconField();
            rf.setName(ea.getName());
            rf.setLabel(ea.getName());
            rf.setSearchTypeOptionsType(ea.getDataTypeOption());
            rf.setCategory("Extension Attributes");
            // A DATE data type overrides the option type from getDataTypeOption with "Date", so
            // these fields get date operators.
            if (ea.getDataType() == ExtensionAttribute.DATA_TYPE_DATE) {
                rf.setSearchTypeOptionsType("Date");
            }
            switch(type) {
                case COMPUTER:
                    // Patch extension attributes get no search, group or display flags and are
                    // marked patch-only, so the computer search build puts them only in the patch
                    // map and the computer map.
                    if(((ComputerExtensionAttribute)ea).isPatchExtensionAttribute()){
                        rf.setUseForInventorySearch(false);
                        rf.setUseForSmartGroups(false);
                        rf.setUseForInventoryDisplay(false);
                        rf.setUsedForPatchOnly(true);
                    }
                    else{
                        rf.setUseForInventorySearch(true);
                        rf.setUseForSmartGroups(true);
                        rf.setUseForInventoryDisplay(true);
                    }
                    break;
                case MOBILE_DEVICE:
                    rf.setUseForMobileDeviceSearch(true);
                    rf.setUseForSmartMobileDeviceGroups(true);
                    rf.setUseForMobileDeviceDisplay(true);
                    break;
                case USER:
                    rf.setUseForUserSearch(true);
                    rf.setUseForSmartUserGroups(true);
                    rf.setUseForUserDisplay(true);
                    break;
            }

            // indexOf relies on ReconField.equals. The first pass already removed fields carrying
            // this type's group flag, so a flagged match here is one appended earlier in this
            // loop, and an equal attribute is then not appended a second time.
            int index = newReconFields.indexOf(rf);

            // Decide whether the current reconField is added to newReconFields
            boolean shouldRFbeAdded = true;
            if (index != -1) {
                ReconField match = newReconFields.get(index);
                if ("Extension Attributes".equals(match.getCategory())) {
                    switch (type) {
                        case COMPUTER:
                            if (! match.getUseForSmartGroups()) {
                                break;
                            }
                            shouldRFbeAdded = false;
                            break;
                        case MOBILE_DEVICE:
                            if (! match.getUseForSmartMobileDeviceGroups()) {
                                break;
                            }
                            shouldRFbeAdded = false;
                            break;
                        case USER:
                            if (! match.getUseForSmartUserGroups()) {
                                break;
                            }
                            shouldRFbeAdded = false;
                            break;
                    }
                }
            }

            if (shouldRFbeAdded) {
                newReconFields.add(rf);
            }
        }

        // The master list is replaced before the caches are reset, so the rebuild below reads the
        // new fields.
        reconFields = newReconFields;

        // Reset the cached lists and rebuild them right away.
        switch (type) {
            case COMPUTER:
                reconFieldsForComputerSearches = null;
                getReconFieldsForComputerSearches();

                displayFieldsForComputerSearches = null;
                getDisplayFieldsForComputerSearches();

                reconFieldsForComputerSmartGroups = null;
                getReconFieldsForComputerSmartGroups();
                break;
            case MOBILE_DEVICE:
                reconFieldsForMobileDeviceSearches = null;
                getReconFieldsForMobileDeviceSearches();

                displayFieldsForMobileDeviceSearches = null;
                getDisplayFieldsForMobileDeviceSearches();

                reconFieldsForMobileDeviceSmartGroups = null;
                getReconFieldsForMobileDeviceSmartGroups();
                break;
            case USER:
                reconFieldsForUserSearches = null;
                getReconFieldsForUserSearches();

                displayFieldsForUserSearches = null;
                getDisplayFieldsForUserSearches();

                reconFieldsForUserSmartGroups = null;
                getReconFieldsForUserSmartGroups();
                break;
        }
    }

    /**
     * Forces the first load, which also builds every search and smart-group list and the name
     * maps.
     */
    public static void initializeReconFields() {
        getReconFields();
    }

    /**
     * The cached path: it parses the main item file only while reconFields is null.
     */
    private static List<ReconField> getReconFields() {
        return getReconFields("WEB-INF/xml/inventoryItems.xml", true);
    }

    /**
     * Parses the alternate item file with populate false, so it reads the file on every call,
     * still appends database extension attributes and patch fields, and leaves every cache
     * untouched.
     */
    public static List<ReconField> get8XReconFields() {
        return getReconFields("WEB-INF/xml/8XInventoryItems.xml", false);
    }

    /**
     * With populate true and a loaded master list it returns the cache immediately. Otherwise it
     * reads the whole file into one string and turns each inventory_field element into a
     * ReconField.
     */
    private static List<ReconField> getReconFields(String path, boolean populate) {
        if (populate && reconFields != null) {
            return reconFields;
        }
        List<ReconField> tempReconFields = new ArrayList<ReconField>();

        // Read all of the fields from the XML file
        StringBuffer sb = new StringBuffer();
        String lin;
        BufferedReader in = null;
        try {
            String filePath = ServerUtils.getPathOfFile(path);
            in = new BufferedReader(new FileReader(filePath));

            while ((lin = in.readLine()) != null) {
                sb.append(lin);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            IOUtils.closeQuietly(in);
        }
        String contents = sb.toString();

        // Each pass takes everything up to and including the first closing tag (18 characters
        // long) and removes it from the front, so text before an item stays inside that item's
        // chunk.
        while (contents.contains("<inventory_field>")) {
            String thisItem = contents.substring(0, (contents.indexOf("</inventory_field>") + 18));
            contents = contents.substring(thisItem.length(), contents.length());

            ReconField rf = new ReconField();

            // getXMLValue returns "" for a missing tag, so absent text values become empty strings
            // rather than null.
            rf.setName(getXMLValue(thisItem, "name"));
            rf.setLabel(getXMLValue(thisItem, "label"));
            rf.setAbbr(getXMLValue(thisItem, "abbreviation"));
            rf.setCategory(getXMLValue(thisItem, "category"));
            // Only the exact text "true" sets these flags; any other value or a missing tag gives
            // false.
            rf.setChecked("true".equals(getXMLValue(thisItem, "checked")));
            rf.setCanRequire("true".equals(getXMLValue(thisItem, "can_require")));
            rf.setSearchTypeOptionsType(getXMLValue(thisItem, "search_options_type"));

            // Flags come from exact substring tests on the item, so "<use_for>
            // smart_groups</use_for>" with a space inside would not set the flag.
            rf.setUseForSmartGroups(thisItem.contains("<use_for>smart_groups</use_for>"));
            rf.setUseForInventorySearch(thisItem.contains("<use_for>computer_search</use_for>"));
            rf.setUseForInventoryDisplay(thisItem.contains("<use_for>computer_display</use_for>"));

            rf.setUseForPeripheralSearch(thisItem.contains("<use_for>peripheral_search</use_for>"));
            rf.setUseForPeripheralDisplay(thisItem.contains("<use_for>peripheral_display</use_for>"));

            rf.setUseForApplicationSearch(thisItem.contains("<use_for>application_search</use_for>"));
            rf.setUseForApplicationDisplay(thisItem.contains("<use_for>application_display</use_for>"));

            rf.setUseForFontSearch(thisItem.contains("<use_for>font_search</use_for>"));
            rf.setUseForFontDisplay(thisItem.contains("<use_for>font_display</use_for>"));

            rf.setUseForPluginSearch(thisItem.contains("<use_for>plugin_search</use_for>"));
            rf.setUseForPluginDisplay(thisItem.contains("<use_for>plugin_display</use_for>"));

            rf.setUseForLicensingSearch(thisItem.contains("<use_for>licensing_search</use_for>"));
            rf.setUseForLicensingDisplay(thisItem.contains("<use_for>licensing_display</use_for>"));

            // Mobile Devices
            rf.setUseForSmartMobileDeviceGroups(thisItem.contains("<use_for>smart_mobile_device_groups</use_for>"));
            rf.setUseForSmartUserGroups(thisItem.contains("<use_for>smart_user_groups</use_for>"));

            rf.setUseForMobileDeviceSearch(thisItem.contains("<use_for>mobile_device_search</use_for>"));
            rf.setUseForMobileDeviceDisplay(thisItem.contains("<use_for>mobile_device_display</use_for>"));
            rf.setUseForMobileDeviceAppSearch(thisItem.contains("<use_for>mobile_device_app_search</use_for>"));
            rf.setUseForMobileDeviceAppDisplay(thisItem.contains("<use_for>mobile_device_app_display</use_for>"));

            // Users
            rf.setUseForUserSearch(thisItem.contains("<use_for>user_search</use_for>"));
            rf.setUseForUserDisplay(thisItem.contains("<use_for>user_display</use_for>"));

            //Content
            rf.setUseForUserContentSearch(thisItem.contains("<use_for>user_content_search</use_for>"));
            rf.setUseForUserContentDisplay(thisItem.contains("<use_for>user_content_display</use_for>"));

            String displayType = getXMLValue(thisItem, "display_type");
            // Display type and object type are set only when present; otherwise ReconField keeps
            // its own defaults.
            if (StringUtils.isNotBlank(displayType)) {
                rf.setDisplayType(ReconField.DisplayType.getByXmlField(displayType));
            }

            String type = getXMLValue(thisItem, "type");
            if (StringUtils.isNotBlank(type)) {
                rf.setType(ReconFieldType.getByXmlField(type));
            }

            // The refines content is also scanned for <option> entries below, so options nested
            // inside refines become search options too.
            String section = getXMLValue(thisItem, "refines");

            if (StringUtils.isNotBlank(section)) {
                rf.setRefines(section);
                jamfLog.debug("Refines: " + rf.getRefines());
            }

            while (section.contains("<option>")) {
                // 9 is the length of "</option>"; each pass consumes one option element from the
                // front.
                String thisSub = section.substring(0, (section.indexOf("</option>") + 9));
                section = section.substring(thisSub.length(), section.length());
                rf.addSearchOption(getXMLValue(thisSub, "option"));
            }

            section = getXMLValue(thisItem, "search_options");
            while (section.contains("<option>")) {
                String thisSub = section.substring(0, (section.indexOf("</option>") + 9));
                section = section.substring(thisSub.length(), section.length());
                rf.addSearchOption(getXMLValue(thisSub, "option"));
            }

            // Load database_fields if they exist
            section = getXMLValue(thisItem, "database_fields");
            if (StringUtils.isNotBlank(section)) {
                String table = getXMLValue(section, "table");
                section = section.substring((table.length() + 15));
                rf.setDatabaseTable(table);

                while (section.contains("<field>")) {
                    // 8 is the length of "</field>"; fields are added in file order.
                    String thisSub = section.substring(0, (section.indexOf("</field>") + 8));
                    section = section.substring(thisSub.length(), section.length());
                    rf.addDatabaseField(getXMLValue(thisSub, "field"));
                }
            }

            // Load the link section if it exists
            section = getXMLValue(thisItem, "link");
            if (StringUtils.isNotBlank(section)) {
                // A link with a table gets the same table-then-fields parsing. display_field is
                // read from the text left after the fields, so it has to follow them; a link
                // without a table keeps its whole text as the JavaScript choice link.
                String table = getXMLValue(section, "table");
                if (StringUtils.isNotBlank(table)) {
                    section = section.substring((table.length() + 15));
                    rf.setLinkDatabaseTable(table);

                    while (section.contains("<field>")) {
                        String thisSub = section.substring(0, (section.indexOf("</field>") + 8));
                        section = section.substring(thisSub.length(), section.length());
                        rf.addLinkDatabaseField(getXMLValue(thisSub, "field"));
                    }

                    if (section.contains("<display_field>")) {
                        rf.setDisplayDatabaseField(getXMLValue(section, "display_field"));
                    }


                } else {
                    // Else set the java script choice link to whatever was found
                    rf.setJavaScriptChoiceLink(getXMLValue(thisItem, "link"));
                }
            }

            tempReconFields.add(rf);
        }

        // Add in ComputerExtensionAttributes, which would be necessary for reconBuilders and creating SmartGroups
        for (ComputerExtensionAttribute cea : getComputerExtensionAttributes()) {
            ReconField rf = new ReconField();
            rf.setName(cea.getName());
            rf.setSearchTypeOptionsType(cea.getDataTypeOption());

            if(cea.isPatchExtensionAttribute()){
                rf.setUseForInventorySearch(false);
                rf.setUseForSmartGroups(false);
                rf.setUseForInventoryDisplay(false);
                rf.setUsedForPatchOnly(true);
            }
            else{
                rf.setUseForInventorySearch(true);
                rf.setUseForSmartGroups(true);
                rf.setUseForInventoryDisplay(true);
            }
            rf.setCategory("Extension Attributes");
            tempReconFields.add(rf);
        }

        // Add in MobileDeviceExtensionAttributes, which would be necessary for reconBuilders and creating SmartGroups
        for (MobileDeviceExtensionAttribute cea : getMobileDeviceExtensionAttributes()) {
            // Mobile attributes are enabled for search, smart groups and display with no label
            // set.
            ReconField rf = new ReconField();
            rf.setName(cea.getName());
            rf.setSearchTypeOptionsType(cea.getDataTypeOption());
            // Add EAs to mobile devices by default
            rf.setUseForMobileDeviceSearch(true);
            rf.setUseForSmartMobileDeviceGroups(true);
            rf.setUseForMobileDeviceDisplay(true);
            rf.setCategory("Extension Attributes");
            tempReconFields.add(rf);
        }

        // Add in UserExtensionAttributes, which would be necessary for reconBuilders and creating SmartGroups
        for (UserExtensionAttribute ea : getUserExtensionAttributes()) {
            // User attributes are the only database attributes here that also get a label, which
            // is set to the name.
            ReconField rf = new ReconField();
            rf.setName(ea.getName());
            rf.setLabel(ea.getName());
            rf.setSearchTypeOptionsType(ea.getDataTypeOption());
            // Add EAs to users by default
            rf.setUseForUserSearch(true);
            rf.setUseForSmartUserGroups(true);
            rf.setUseForUserDisplay(true);
            rf.setCategory("Extension Attributes");
            tempReconFields.add(rf);
        }

        // Grab all software titles, and make an extension attribute for each one
        tempReconFields.addAll(loadPatchReconFields());

        // Only the populating call stores the list and builds the search lists, which fill the
        // name maps, and the smart-group lists; display lists remain lazy until first requested.
        if (populate) {
            reconFields = tempReconFields;

            // and populate
            getReconFieldsForComputerSearches();
            getReconFieldsForMobileDeviceSearches();
            getReconFieldsForUserSearches();
            getReconFieldsForUserContentSearches();

            // and populate
            getReconFieldsForComputerSmartGroups();
            getReconFieldsForMobileDeviceSmartGroups();
            getReconFieldsForUserSmartGroups();
        }

        return tempReconFields;
    }

    /**
     * Makes one "Patch" field per software title that has a version map keyed by its id. Choices
     * are encoded in "="-prefixed link entries so getChoices never queries for them, and metadata
     * maps each version label to its id.
     */
    private static List<ReconField> loadPatchReconFields() {
        List<ReconField> tempReconFields = new ArrayList<ReconField>();



        Map<String, Map<String, String>> idsToVersionsToIds = SoftwareTitleHelper.getInstance().getPatchVersionsForReconFields();

        for (BaseSoftwareTitle softwareTitle: SoftwareTitleHelper.getInstance().getBaseSoftwareTitles()) {
            // The outer map is keyed by title id as a string; titles without an entry produce no
            // field.
            Map<String, String> patchVersionToIdsForThisTitle = idsToVersionsToIds.get(String.valueOf(softwareTitle.getID()));
            if (patchVersionToIdsForThisTitle == null) {
                continue;
            }

            ReconField rf = new ReconField();

            int currentSite = SiteHelper.getSiteForObject(softwareTitle).getID();

            String name = SoftwareTitleHelper.getPatchReconFieldName(softwareTitle.getName());
            rf.setName(name);
            rf.setSearchTypeOptionsType("Patch");
            rf.setUseForSmartGroups(true);
            rf.setUseForInventorySearch(true);
            rf.setCategory("Patch");
            rf.addMetadata("patchid", String.valueOf(softwareTitle.getID()));

            // Adds the version-to-id pairs as given; verifyReconField later looks up versions
            // using the SQL-encoded form of the typed criterion.
            rf.addMetadata(patchVersionToIdsForThisTitle);
            rf.setLinkDatabaseTable("patches");

            // Sort versions low to high, based on the ids
            TreeMap<Integer, String> sortedIdsToVersions = Maps.newTreeMap();

            Map<String, String> unsortedVersionsToIds = patchVersionToIdsForThisTitle;
            for (String version: unsortedVersionsToIds.keySet()) {
                // Ids become integer keys, so ordering is numeric; two versions with the same id
                // keep only the one put last.
                sortedIdsToVersions.put(Integer.valueOf(unsortedVersionsToIds.get(version)), version);
            }

            // Store the lowest id as the metadata value of the "Latest Version" entry
            int lowestId = sortedIdsToVersions.firstKey();
            rf.addMetadata(PATCH_LATEST_VERSION_STRING, String.valueOf(lowestId));

            // prepend an "=" to every db field -- it signifies we don't need to run the query later, all the info is in the metadata.
            // append the latest version name to the dropdown options for the field
            rf.addLinkDatabaseField("=" + PATCH_LATEST_VERSION_STRING);

            for(Map.Entry<Integer, String> entry: sortedIdsToVersions.entrySet()){
                // Version labels are SQL-decoded for the dropdown, while the metadata keys keep
                // the form they had in the source map.
                rf.addLinkDatabaseField("=" + EncodingUtils.decodeSql(entry.getValue()));
            }

            // Adding an entry to choose the case when a device doesn't have a patch reporting entry yet
            rf.addMetadata(PATCH_UNKNOWN_VERSION_STRING,String.valueOf(-1));
            rf.addLinkDatabaseField("=" + PATCH_UNKNOWN_VERSION_STRING);

            // The title's site id is kept as "siteid" metadata.
            rf.addMetadata("siteid", String.valueOf(currentSite));

            tempReconFields.add(rf);
        }
        return tempReconFields;
    }

    /**
     * Reads every computer attribute row ordered by display_name and builds one object per row;
     * any exception is logged and the attributes built so far are returned.
     */
    private static List<ComputerExtensionAttribute> getComputerExtensionAttributes() {
        List<ComputerExtensionAttribute> computerExtensionAttributes = new ArrayList<ComputerExtensionAttribute>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String STATEMENT_SELECT_ALL = "SELECT * FROM extension_attributes ORDER BY display_name";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);
            while(rs.next()){
                ComputerExtensionAttribute cea = new ComputerExtensionAttribute(rs);
                computerExtensionAttributes.add(cea);
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return computerExtensionAttributes;
    }

    /**
     * Same loading pattern for mobile device attributes.
     */
    private static List<MobileDeviceExtensionAttribute> getMobileDeviceExtensionAttributes() {
        List<MobileDeviceExtensionAttribute> mobileDeviceExtensionAttributes = new ArrayList<MobileDeviceExtensionAttribute>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String STATEMENT_SELECT_ALL = "SELECT * FROM mobile_device_extension_attributes ORDER BY display_name";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);
            while(rs.next()){
                MobileDeviceExtensionAttribute mdea = new MobileDeviceExtensionAttribute(rs);
                mobileDeviceExtensionAttributes.add(mdea);
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return mobileDeviceExtensionAttributes;
    }


    /**
     * Same loading pattern for user attributes.
     */
    private static List<UserExtensionAttribute> getUserExtensionAttributes() {
        List<UserExtensionAttribute> userExtensionAttributes = new ArrayList<UserExtensionAttribute>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String STATEMENT_SELECT_ALL = "SELECT * FROM user_object_extension_attributes ORDER BY display_name";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);
            while(rs.next()){
                UserExtensionAttribute uea = new UserExtensionAttribute(rs);
                userExtensionAttributes.add(uea);
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return userExtensionAttributes;
    }

    /**
     * Returns the trimmed text between the first opening tag and the first closing tag of that
     * name, or "" when either tag is missing. For "<a> x </a>" and "a", the start is
     * indexOf("<a>") + 1 + 2 = 3, giving "x".
     */
    private static String getXMLValue(String xml, String attName) {
        String ret = "";
        if (xml.contains("<" + attName + ">") && xml.contains("</" + attName + ">")) {
            ret = xml.substring((xml.indexOf("<" + attName + ">") + attName.length() + 2),
                    xml.indexOf("</" + attName + ">")).trim();
        }
        return ret;
    }

    /**
     * Comparators are public static mutable fields; each sortBy method sorts the given list in
     * place and returns that same list.
     */
    public static Comparator<ReconField> CompareName = new Comparator<ReconField>() {
        public int compare(ReconField element1, ReconField element2) {
            // Ignores case, so "alpha" and "Alpha" compare equal and a stable sort keeps their
            // input order.
            return element1.getName().compareToIgnoreCase(element2.getName());
        }
    };

    public static List<ReconField> sortByName(List<ReconField> fields) {
        Collections.sort(fields, CompareName);
        return fields;
    }

    public static Comparator<ReconField> CompareCategory = new Comparator<ReconField>() {
        public int compare(ReconField element1, ReconField element2) {
            return element1.getCategory().compareToIgnoreCase(element2.getCategory());
        }
    };

    public static List<ReconField> sortByCategory(List<ReconField> fields) {
        Collections.sort(fields, CompareCategory);
        return fields;
    }

    public static Comparator<ReconField> CompareAndOr = new Comparator<ReconField>() {
        public int compare(ReconField element1, ReconField element2) {
            return element1.getAndOr().compareToIgnoreCase(element2.getAndOr());
        }
    };

    public static List<ReconField> sortByAndOr(List<ReconField> fields) {
        Collections.sort(fields, CompareAndOr);
        return fields;
    }

    public static Comparator<ReconField> CompareIndex = new Comparator<ReconField>() {
        public int compare(ReconField element1, ReconField element2) {
            // Compares int indexes numerically through boxing.
            return ((Integer) element1.getIndex()).compareTo(Integer.valueOf(element2.getIndex()));
        }
    };

    public static List<ReconField> sortByIndex(List<ReconField> fields) {
        Collections.sort(fields, CompareIndex);
        return fields;
    }


    /**
     * Produces SQL-encoded copies of each field with metadata copied over. Number and Version
     * criteria are then replaced by the raw text only when valid: "12.5" parses as a double and
     * stays raw, while "12a" keeps the encoded value and logs a warning.
     */
    public static List<ReconField> encodeReconFields(List<ReconField> fields) {
        List<ReconField> criteria = new ArrayList<ReconField>(fields.size());
        for (ReconField rf : fields) {
            ReconField rf2 = encodeReconField(rf);
            rf2.setMetadata(rf.getMetadata());
            if (rf.getSearchTypeOptionsType().equals("Number")) {
                try {
                    Double.parseDouble(rf.getCriteria());
                    rf2.setCriteria(rf.getCriteria());
                    rf2.setCriteriaDisplay(rf.getCriteriaDisplay());
                } catch (NumberFormatException nfe) {
                    jamfLog.warn("Invalid number in query");
                }
            } else if (rf.getSearchTypeOptionsType().equals("Version")) {
                Matcher m = versionNumberPattern.matcher(rf.getCriteria());
                if (m.matches()) {
                    rf2.setCriteria(rf.getCriteria());
                    rf2.setCriteriaDisplay(rf.getCriteriaDisplay());
                } else {
                    jamfLog.warn("Invalid version entry");
                }
            }
            criteria.add(rf2);
        }
        return criteria;
    }

    /**
     * Uses the copy constructor, then SQL-encodes criteria, criteria display, and/or and name;
     * other properties are carried over by the copy.
     */
    public static ReconField encodeReconField(ReconField rf) {
        ReconField rf2 = new ReconField(rf);
        rf2.setCriteria(EncodingUtils.encodeSql(rf2.getCriteria()));
        rf2.setCriteriaDisplay(EncodingUtils.encodeSql(rf2.getCriteriaDisplay()));
        rf2.setAndOr(EncodingUtils.encodeSql(rf2.getAndOr()));
        rf2.setName(EncodingUtils.encodeSql(rf2.getName()));
        return rf2;
    }

    /**
     * Exact, case-sensitive lookup in the map for the type, returning a copy so callers can set
     * criteria without touching the cached instance; NONE and unknown names return null.
     */
    public static ReconField getField(String fieldName, ReconFieldType type) {
        Map<String, ReconField> map = null;
        switch (type) {
            case COMPUTER:
                map = reconFieldsForComputerMap;
                break;
            case MOBILE_DEVICE:
                map = reconFieldsForMobileDeviceMap;
                break;
            case USER:
                map = reconFieldsForUserMap;
                break;
            case USER_CONTENT:
                map = reconFieldsForUserContentMap;
                break;
            default:
                return null;
        }

        ReconField rf = map.get(fieldName);
        if (rf != null) {
            return rf.getCopy();
        }
        return null;
    }

    /**
     * Keeps the requested order, silently skips names not in the map, and returns one copy per
     * occurrence, so a repeated name yields two independent copies.
     */
    public static List<ReconField> getFields(List<String> fieldNames, ReconFieldType type) {
        List<ReconField> fields = new ArrayList<>();

        Map<String, ReconField> map = null;
        switch (type) {
            case COMPUTER:
                map = reconFieldsForComputerMap;
                break;
            case MOBILE_DEVICE:
                map = reconFieldsForMobileDeviceMap;
                break;
            case USER:
                map = reconFieldsForUserMap;
                break;
            case USER_CONTENT:
                map = reconFieldsForUserContentMap;
                break;
            default:
                return fields;
        }

        for (String fieldName : fieldNames) {
            ReconField rf = map.get(fieldName);
            if (rf != null) {
                fields.add(rf.getCopy());
            }
        }
        return fields;
    }

    /**
     * Returns null for a null list or an out-of-range position. Position 0 or a single-element
     * list yields "AND"; the last position returns its own and/or; a middle field that opens a
     * parenthesis takes the next field's value. For example, with three fields and pos 1 opening a
     * parenthesis, the result is field 2's and/or.
     */
    public static String getRFAndOr(List<ReconField> criteria, int pos) {
        if (criteria != null && criteria.size() > pos && pos >= 0) {

            if (criteria.size() == 1 || pos == 0) {
                return "AND";
            } else if ((criteria.size() - 1) == pos) {
                return criteria.get(pos).getAndOr();
            } else {
                ReconField b = criteria.get(pos);
                if (b.isOpeningParen()) {
                    return criteria.get(pos + 1).getAndOr();
                }
                return criteria.get(pos).getAndOr();
            }
        }
        return null;
    }

    /**
     * Blank means no site and maps to -1; other text goes to parseInt, whose NumberFormatException
     * processChoiceRequest turns into a 400.
     */
    protected static int parseSiteID(String siteIDstr) {
        if (StringUtils.isBlank(siteIDstr)) {
            return -1;
        }

        return Integer.parseInt(siteIDstr);
    }

    /**
     * Returns the group field name for computer and mobile types and null otherwise;
     * processChoiceRequest uses null to turn off group exclusion.
     */
    protected static String getComparisonName(ReconFieldType rfType) {

        if (rfType.equals(ReconFieldType.COMPUTER)) {
            return "Computer Group";
        } else if (rfType.equals(ReconFieldType.MOBILE_DEVICE)) {
            return "Mobile Device Group";
        }
        return null;
    }

    /**
     * Looks up the stored group by id and returns its name, or null when the group is missing or
     * the type has no groups.
     */
    protected static String getOldGroupName(int groupID, ReconFieldType rfType) {

        if (rfType.equals(ReconFieldType.COMPUTER)) {
            ComputerGroup oldGroup = SmartComputerGroupHelper.getComputerGroupByID(groupID);
            if (oldGroup != null) {
                return oldGroup.getName();
            }
        } else if (rfType.equals(ReconFieldType.MOBILE_DEVICE)) {
            MobileDeviceGroup oldGroup = SmartMobileDeviceGroupHelper.getMobileDeviceGroupByID(groupID);
            if (oldGroup != null) {
                return oldGroup.getName();
            }
        }
        return null;
    }

    // fieldChoice expects _ID, _Name, _Value and _Site request parameters
    // returns a 400 status code if there's an issue parsing the Site ID
    // -- or a 0 for success
    public static int processChoiceRequest(Document xmldoc, Element root,
        HttpServletRequest request, ReconFieldType rfType, String fieldChoice,
        boolean useGroup) {

        // Row id and group id are parsed without a guard, so a missing or non-numeric value throws
        // instead of producing the 400 used for the site parameter.
        int rowID = Integer.parseInt(request.getParameter(fieldChoice + "_ID"));
        String rfName = request.getParameter(fieldChoice + "_Name");
        ReconField rf = getField(rfName, rfType);
        String match = request.getParameter(fieldChoice + "_Value");
        String siteIDstr = request.getParameter(fieldChoice + "_Site");
        String comparisonName;
        boolean areWeAGroup = useGroup;
        int siteID = -1;

        try {
            siteID = parseSiteID(siteIDstr);
        } catch (NumberFormatException e) {
            jamfLog.warn("Unable to parse siteID: " + siteIDstr, e);
            return 400;
        }

        String oldGroupName = "";
        String groupName = "";
        // Group exclusion stays on only when requested, a group id other than -1 is given and the
        // type has groups. The submitted group name and the stored name are then left out of the
        // choices, so a group is not offered its own old or new name.
        if (areWeAGroup) {
            int groupID = Integer.parseInt(request.getParameter(fieldChoice + "_GroupID"));

            if (groupID != -1) {
                comparisonName = getComparisonName(rfType);
                if(comparisonName != null) {
                    groupName = request.getParameter(fieldChoice + "_GroupName");
                    oldGroupName = getOldGroupName(groupID, rfType);
                } else {
                    areWeAGroup = false;
                }
            }else{
                areWeAGroup = false;
            }
        }

        // Status and row id are written before any choice elements.
        XMLUtils.addElementToDocument(xmldoc, root, "status", "ok");
        XMLUtils.addElementToDocument(xmldoc, root, "rowID", Integer.toString(rowID));

        // Choices always have unmanaged devices filtered and arrive in case-sensitive sorted
        // order.
        for (String key : getSortedChoices(rf, match, true, siteID)) {
            if (areWeAGroup && (key.equals(groupName) || key.equals(oldGroupName))) {
                continue;
            }
            // Each choice is written twice: name with single quotes backslash-escaped, so O'Brien
            // becomes O\'Brien, and choice JavaScript-encoded by HTMLEncoding.
            String n = key.replace("'", "\\'");
            XMLUtils.addElementToDocument(xmldoc, root, "name", n);
            String choice = HTMLEncoding.encodeJavaScript(key);
            XMLUtils.addElementToDocument(xmldoc, root, "choice", choice);
        }
        return 0;
    }


    /**
     * Returns a copy from the patch-only map, which is filled only by the computer search build;
     * null when the name is absent.
     */
    public static ReconField getFieldForPatchExtensionAttribute(String name) {
        ReconField rf = reconFieldsForPatchExtensionAttributes.get(name);
        if (rf != null) {
            return rf.getCopy();
        }
        return null;
    }

    /**
     * Returns "" when the field passes. For patch fields the SQL-encoded criterion must be a
     * metadata key, and the unknown-version label, present as a key, then allows only "is" and "is
     * not". For the operating-system version field, ordered operators need a criterion accepted by
     * VersionFormatUtils, for example "'abc' is not compatible with greater than".
     */
    public static String verifyReconField(ReconField reconField) {
        String errorMessage = "";
        if("Patch".equals(reconField.getCategory())){
            if(reconField.getMetadata(EncodingUtils.encodeSql(reconField.getCriteria())) == null) {
                errorMessage += "Version entered is unknown";
            }
            else if(PATCH_UNKNOWN_VERSION_STRING.equals(reconField.getCriteria())){
                    if(!"is".equals(reconField.getSearchType()) && !"is not".equals(reconField.getSearchType())){
                        errorMessage += "For the \"" + PATCH_UNKNOWN_VERSION_STRING + "\" value, the only valid operators are \"is\" and \"is not\".";
                    }
            }
        }else if (reconField.getName().equals("Operating System Version")) {
            if ("greater than or equal".equals(reconField.getSearchType()) || "less than or equal".equals(
                    reconField.getSearchType()) || "greater than".equals(reconField.getSearchType()) || "less than".equals(
                    reconField.getSearchType())) {
                if (!VersionFormatUtils.isMacOSVersion(reconField.getCriteria())) {
                    errorMessage += String.format("'%s' is not compatible with %s", reconField.getCriteria(),
                            reconField.getSearchType());
                }
            }
        }
        return errorMessage;
    }
}
