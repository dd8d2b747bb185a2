/*
 * The base for apps. It holds the fields of an app row and maps them to COLUMNS (readRow,
 * columnValues), and it saves, reads and removes what is kept for an app in other tables:
 * category_objects, vpp_codes and its site. Those rows are keyed by getObjectID() and the app's
 * id, so id must hold the stored ID when saveAttached runs. An app can also be filled from an App
 * Store result or from the parsed XML sections of an API post. Its scope targets can be listed by
 * type and exclusion, and subclasses tell whether they are Mac apps.
 */
package com.pelreren.jss.objects.app;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.frontend.selfservice.SelfServiceObject;
import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.attachment.IconHelper;
import com.pelreren.jss.objects.itunes.AppStoreSearchResult;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.volumepurchasecode.VolumePurchaseCode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * An app from the App Store (or built in-house) that is deployed to the devices in its scope:
 * what the store says about it, how Self Service shows it, and its VPP licences and codes. The
 * columns of this part are the same in each app table (COLUMNS); the VPP codes of every app are
 * in vpp_codes, keyed by the app's object type and ID.
 */
public abstract class App extends SelfServiceObject implements Cloneable
{
    private static final Logger jamfLog = Logger.getLogger(App.class);

    public enum AppType
    {
        AppStore, InHouse
    }

    /**
     * Type strings matched against ScopeTarget.getType in getTargetIDs.
     */
    public static final String TARGET_COMPUTER = "computer";
    public static final String TARGET_COMPUTER_GROUP = "computer_group";

    /** The columns of an app table that readRow reads and columnValues gives. */
    public static final String[] COLUMNS = { "name", "version", "bundle_id", "description", "itunes_store_url", "itunes_id", "seller", "is_free", "app_type",
        "deployment_method", "install_button_text", "self_service_description", "force_view_description", "feature_on_main_page", "notification_enabled",
        "notification_subject", "notification_message", "icon_id", "assign_vpp_device_licenses", "vpp_admin_account_id", "keep_description_and_icon_up_to_date",
        "itunes_region", "itunes_sync_time" };

    /**
     * Also the object_id of every category_objects and vpp_codes row for this app.
     */
    private int id = -1;
    private String name = "";
    private String version = "";
    private String bundleID = "";
    private String description = "";
    private String iTunesStoreURL = "";
    private String iTunesID = "";
    private String seller = "";
    private boolean free;
    private AppType type = AppType.AppStore;
    private boolean assignVppDeviceBasedLicenses;
    private int vppAdminAccountId = -1;
    private boolean keepDescriptionAndIconUpToDate;
    private String iTunesRegion = "US";
    private int iTunesSyncTime = 0;
    private List<VolumePurchaseCode> vppCodes = new ArrayList<VolumePurchaseCode>();
    private List<VolumePurchaseCode> uploadedVPPCodes = new ArrayList<VolumePurchaseCode>();
    private Map<String, VolumePurchaseCode> vppCodesMap = new HashMap<String, VolumePurchaseCode>();
    /**
     * Set by setVppCodesWereCleared and reset by saveAttached after it deletes the stored codes.
     */
    private boolean vppCodesWereCleared;

    @Override
    protected void init()
    {
        siteAware = true;
    }

    /** Reads the columns of COLUMNS. */
    public void readRow(ResultSet rs) throws SQLException
    {
        name = rs.getString("name");
        version = rs.getString("version");
        bundleID = rs.getString("bundle_id");
        description = rs.getString("description");
        iTunesStoreURL = rs.getString("itunes_store_url");
        iTunesID = rs.getString("itunes_id");
        seller = rs.getString("seller");
        // Flags are stored as ints; only 1 reads as true.
        free = rs.getInt("is_free") == 1;
        // app_type holds the AppType ordinal that columnValues writes, so 0 is AppStore and 1 is
        // InHouse. Reordering the enum changes what stored rows mean, and a number outside 0..1
        // throws ArrayIndexOutOfBoundsException.
        type = AppType.values()[rs.getInt("app_type")];
        // deployment_method holds the enum name that columnValues writes.
        setDeploymentMethod(DeploymentOptions.getByValue(rs.getString("deployment_method")));
        setInstallButtonText(rs.getString("install_button_text"));
        setSelfServiceDescription(rs.getString("self_service_description"));
        setForceUsersToViewDescription(rs.getInt("force_view_description") == 1);
        setFeatureOnMainPage(rs.getInt("feature_on_main_page") == 1);
        // The notification values live on the object getNotification returns, not in fields of
        // this class.
        getNotification().setEnabled(rs.getInt("notification_enabled") == 1);
        getNotification().setSubject(rs.getString("notification_subject"));
        getNotification().setMessage(rs.getString("notification_message"));
        setIconID(rs.getInt("icon_id"));
        assignVppDeviceBasedLicenses = rs.getInt("assign_vpp_device_licenses") == 1;
        vppAdminAccountId = rs.getInt("vpp_admin_account_id");
        keepDescriptionAndIconUpToDate = rs.getInt("keep_description_and_icon_up_to_date") == 1;
        iTunesRegion = rs.getString("itunes_region");
        iTunesSyncTime = rs.getInt("itunes_sync_time");
    }

    /** The values of COLUMNS, in that order. */
    public Object[] columnValues()
    {
        // Booleans become 1 or 0 and the type becomes its ordinal, the same encoding readRow
        // expects.
        return new Object[] { name, version, bundleID, description, iTunesStoreURL, iTunesID, seller, free ? 1 : 0, type.ordinal(),
            getDeploymentMethod().name(), getInstallButtonText(), getSelfServiceDescription(), getForceValue(), isFeatureOnMainPage() ? 1 : 0,
            getNotification().isEnabled() ? 1 : 0, getNotification().getSubject(), getNotification().getMessage(), getIconID(),
            assignVppDeviceBasedLicenses ? 1 : 0, vppAdminAccountId, keepDescriptionAndIconUpToDate ? 1 : 0, iTunesRegion, iTunesSyncTime };
    }

    private int getForceValue()
    {
        return isForceUsersToViewDescription() ? 1 : 0;
    }

    /**
     * Stores what goes with the app besides its row: its icon when one was given, its categories
     * (category_objects: one row for each Self Service category, and one is_primary row for the
     * primary category), its VPP codes and its site.
     */
    public void saveAttached()
    {
        Icon icon = getIcon();
        // Only an icon not yet stored (ID -1) that has contents is saved; the ID replaceIcon
        // returns becomes the app's icon ID.
        if (icon != null && icon.getID() == -1 && icon.getContents() != null)
        {
            setIconID(IconHelper.replaceIcon(-1, icon.getName(), icon.getContents()));
        }
        // Categories are replaced wholesale. Example: categories [3,5], featured [5] and primary 3
        // give the rows (3, primary 0, featured 0), (5, 0, 1) and (3, 1, 0).
        DataSource.runQuery("DELETE FROM category_objects WHERE object_type=? AND object_id=?", jamfLog, getObjectID(), id);
        for (Integer categoryID : getCategoryIDs())
        {
            DataSource.runQuery("INSERT INTO category_objects (category_id, object_type, object_id, is_primary, is_featured) VALUES (?,?,?,?,?)", jamfLog,
                categoryID, getObjectID(), id, 0, getFeaturedCategoryIDs().contains(categoryID) ? 1 : 0);
        }
        if (getCategoryID() != -1)
        {
            // The primary category gets a row of its own with is_primary=1 and is_featured=0, even
            // when it is also in the shown-in list.
            DataSource.runQuery("INSERT INTO category_objects (category_id, object_type, object_id, is_primary, is_featured) VALUES (?,?,?,1,0)", jamfLog, getCategoryID(), getObjectID(), id);
        }
        // Stored codes are removed only when flagged, and the flag is reset so the next save keeps
        // them.
        if (vppCodesWereCleared)
        {
            DataSource.runQuery("DELETE FROM vpp_codes WHERE object_type=? AND object_id=?", jamfLog, getObjectID(), id);
            vppCodesWereCleared = false;
        }
        for (VolumePurchaseCode code : uploadedVPPCodes)
        {
            // Uploaded codes are always stored as not redeemed.
            DataSource.runQuery("INSERT INTO vpp_codes (object_type, object_id, code, url, redeemed) VALUES (?,?,?,?,0)", jamfLog, getObjectID(), id, code.getCode(), code.getUrl());
        }
        // Cleared after inserting, so a second save does not insert the same codes again.
        uploadedVPPCodes.clear();
        SiteHelper.updateSiteForTargetObjectIfAware(this);
    }

    /** Reads the app's categories back (primary, shown in, featured in). */
    public void readAttached()
    {
        final List<Integer> categories = new ArrayList<Integer>();
        final List<Integer> featured = new ArrayList<Integer>();
        DataSource.runSelect("SELECT category_id, is_primary, is_featured FROM category_objects WHERE object_type=? AND object_id=?", jamfLog, new RsFunction<Void>()
        {
            @Override
            public Void apply(ResultSet rs) throws SQLException
            {
                // With the rows from saveAttached's example, this gives categories [3,5], featured
                // [5] and primary 3: the same values that were saved.
                while (rs != null && rs.next())
                {
                    if (rs.getInt("is_primary") == 0)
                    {
                        categories.add(rs.getInt("category_id"));
                    }
                    if (rs.getInt("is_featured") == 1)
                    {
                        featured.add(rs.getInt("category_id"));
                    }
                    if (rs.getInt("is_primary") == 1)
                    {
                        setPrimaryCategoryID(rs.getInt("category_id"));
                    }
                }
                return null;
            }
        }, getObjectID(), id);
        // The lists are replaced even when no rows were found, which leaves them empty.
        setCategoryIDs(categories);
        setFeaturedCategoryIDs(featured);
    }

    /** Removes what goes with a deleted app. */
    public void deleteAttached()
    {
        DataSource.runQuery("DELETE FROM category_objects WHERE object_type=? AND object_id=?", jamfLog, getObjectID(), id);
        DataSource.runQuery("DELETE FROM vpp_codes WHERE object_type=? AND object_id=?", jamfLog, getObjectID(), id);
        SiteHelper.removeSiteForObject(this);
    }

    /** Reads the app's VPP codes (vppCodes and vppCodesMap) from vpp_codes. */
    public void lookupVPPCodes()
    {
        // mobile is the opposite of isMacApp, and every code is built with it and with its
        // negation.
        final boolean mobile = !isMacApp();
        List<VolumePurchaseCode> codes = DataSource.runSelect("SELECT * FROM vpp_codes WHERE object_type=? AND object_id=? ORDER BY code", jamfLog, new RsFunction<List<VolumePurchaseCode>>()
        {
            @Override
            public List<VolumePurchaseCode> apply(ResultSet rs) throws SQLException
            {
                List<VolumePurchaseCode> found = new ArrayList<VolumePurchaseCode>();
                while (rs != null && rs.next())
                {
                    found.add(new VolumePurchaseCode(rs, true, mobile, !mobile));
                }
                return found;
            }
        }, getObjectID(), id);
        // A null from runSelect becomes an empty list.
        vppCodes = codes == null ? new ArrayList<VolumePurchaseCode>() : codes;
        // The linked map keeps the ORDER BY code order; when a code appears twice, the later row
        // keeps the key.
        vppCodesMap = new LinkedHashMap<String, VolumePurchaseCode>();
        for (VolumePurchaseCode code : vppCodes)
        {
            vppCodesMap.put(code.getCode(), code);
        }
    }

    /** For each app of an object type with VPP codes, by app ID: (number of codes, number not redeemed). */
    public static Map<Integer, Pair<Integer, Integer>> getTotalAndFreeCodeCounts(int objectType)
    {
        // redeemed=0 gives 1 or 0 for each row, so its sum counts the unredeemed codes; 5 codes
        // with 2 redeemed give (5, 3). Apps with no codes get no entry.
        Map<Integer, Pair<Integer, Integer>> counts = DataSource.runSelect("SELECT object_id, COUNT(*) AS total, SUM(redeemed=0) AS free FROM vpp_codes WHERE object_type=? GROUP BY object_id", jamfLog,
            new RsFunction<Map<Integer, Pair<Integer, Integer>>>()
            {
                @Override
                public Map<Integer, Pair<Integer, Integer>> apply(ResultSet rs) throws SQLException
                {
                    Map<Integer, Pair<Integer, Integer>> found = new HashMap<Integer, Pair<Integer, Integer>>();
                    while (rs != null && rs.next())
                    {
                        found.put(rs.getInt("object_id"), Pair.of(rs.getInt("total"), rs.getInt("free")));
                    }
                    return found;
                }
            }, objectType);
        return counts == null ? new HashMap<Integer, Pair<Integer, Integer>>() : counts;
    }

    /** Mac apps keep their codes' computers, the others their codes' mobile devices. */
    protected abstract boolean isMacApp();

    /** Copies the lists, so that changing the copy leaves this app as it is. */
    protected App copyApp()
    {
        App copy;
        try
        {
            // Fields are copied as they stand, so without the lines below the copy would share
            // this app's lists; the elements in the new lists are still the same objects.
            copy = (App) clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Unreachable while App implements Cloneable, so the checked exception is wrapped
            // rather than declared.
            throw new IllegalStateException(e);
        }
        copy.setScope(new ArrayList<ScopeTarget>(getScope()));
        copy.setCategoryIDs(new ArrayList<Integer>(getCategoryIDs()));
        copy.setFeaturedCategoryIDs(new ArrayList<Integer>(getFeaturedCategoryIDs()));
        copy.vppCodes = new ArrayList<VolumePurchaseCode>(vppCodes);
        copy.uploadedVPPCodes = new ArrayList<VolumePurchaseCode>(uploadedVPPCodes);
        copy.vppCodesMap = new HashMap<String, VolumePurchaseCode>(vppCodesMap);
        return copy;
    }

    /** Fills the app from what an App Store search or lookup found. */
    public void fillFromStoreResult(AppStoreSearchResult result)
    {
        // A store result always makes the app an App Store app, and its description is also used
        // as the Self Service description.
        type = AppType.AppStore;
        name = result.getName();
        version = result.getVersion();
        bundleID = result.getBundleId();
        description = result.getDescription();
        setSelfServiceDescription(result.getDescription());
        iTunesStoreURL = result.getUrl();
        iTunesID = result.getAdamId();
        seller = result.getCompany();
        free = result.isFree();
    }

    // ---- reading an object posted to the API

    /** Sets the app's site from the site section (id or name). */
    protected void setSiteFromApi(List<XMLObjectPair> fields)
    {
        for (XMLObjectPair f : fields)
        {
            // Only a numeric id changes the site; StringUtils.isNumeric is false for "" and "-1",
            // so those leave the site as it was.
            if ("id".equals(f.getFirst()) && StringUtils.isNumeric(text(f)))
            {
                setSiteForEdit(Integer.parseInt(text(f)));
            }
        }
    }

    /** Sets the primary category from the category section (id); -1 or an unknown id clears it. */
    protected void setCategoryFromApi(List<XMLObjectPair> fields)
    {
        for (XMLObjectPair f : fields)
        {
            if ("id".equals(f.getFirst()))
            {
                // When id appears more than once the last one wins; text that doesn't parse gives
                // -1.
                setPrimaryCategoryID(parseInt(text(f), -1));
            }
        }
    }

    /** Reads the scope section: targets by type (computers/computer ...) and the exclusions. */
    protected void setScopeFromApi(List<XMLObjectPair> fields)
    {
        // The scope is replaced, not merged with the old one.
        List<ScopeTarget> scope = new ArrayList<ScopeTarget>();
        addScopeTargets(scope, fields, false);
        setScope(scope);
    }

    @SuppressWarnings("unchecked")
    private void addScopeTargets(List<ScopeTarget> scope, List<XMLObjectPair> fields, boolean exclusion)
    {
        for (XMLObjectPair f : fields)
        {
            if ("exclusions".equals(f.getFirst()) && f.getSecond() instanceof List)
            {
                // The nested exclusions section is read into the same list, with every target
                // marked as an exclusion.
                addScopeTargets(scope, (List<XMLObjectPair>) f.getSecond(), true);
            }
            else if (f.getFirst().startsWith("all_") && "true".equalsIgnoreCase(text(f)) && !exclusion)
            {
                // all_ flags count only outside exclusions; the flag's element name becomes the
                // target type, with ID -1.
                scope.add(new ScopeTarget(f.getFirst(), -1, -1, "", false));
            }
            else if (f.getSecond() instanceof List)
            {
                // Any other list section holds targets. Example: computers containing computer
                // with id 12 and name "Lab-1" gives ScopeTarget("computer", 12, -1, "Lab-1",
                // false); a missing id or name stays -1 or "".
                for (XMLObjectPair target : (List<XMLObjectPair>) f.getSecond())
                {
                    // A child that is plain text rather than a list is skipped.
                    if (target.getSecond() instanceof List)
                    {
                        int targetID = -1;
                        String targetName = "";
                        for (XMLObjectPair p : (List<XMLObjectPair>) target.getSecond())
                        {
                            if ("id".equals(p.getFirst()))
                            {
                                targetID = parseInt(text(p), -1);
                            }
                            else if ("name".equals(p.getFirst()))
                            {
                                targetName = text(p);
                            }
                        }
                        scope.add(new ScopeTarget(target.getFirst(), targetID, -1, targetName, exclusion));
                    }
                }
            }
        }
    }

    /** Reads the self_service section. */
    @SuppressWarnings("unchecked")
    protected void setSelfServiceFromApi(List<XMLObjectPair> fields)
    {
        for (XMLObjectPair f : fields)
        {
            String n = f.getFirst();
            if ("install_button_text".equals(n))
            {
                setInstallButtonText(text(f));
            }
            else if ("self_service_description".equals(n))
            {
                setSelfServiceDescription(text(f));
            }
            else if ("force_users_to_view_description".equals(n))
            {
                // Boolean.parseBoolean gives true only for "true" in any case; anything else, ""
                // included, gives false.
                setForceUsersToViewDescription(Boolean.parseBoolean(text(f)));
            }
            else if ("feature_on_main_page".equals(n))
            {
                setFeatureOnMainPage(Boolean.parseBoolean(text(f)));
            }
            else if ("notification".equals(n))
            {
                getNotification().setEnabled(Boolean.parseBoolean(text(f)));
            }
            else if ("notification_subject".equals(n))
            {
                getNotification().setSubject(text(f));
            }
            else if ("notification_message".equals(n))
            {
                getNotification().setMessage(text(f));
            }
            else if ("self_service_icon".equals(n) && f.getSecond() instanceof List)
            {
                setIconFromApi((List<XMLObjectPair>) f.getSecond());
            }
            else if ("self_service_categories".equals(n) && f.getSecond() instanceof List)
            {
                List<Integer> categories = new ArrayList<Integer>();
                List<Integer> featured = new ArrayList<Integer>();
                for (XMLObjectPair category : (List<XMLObjectPair>) f.getSecond())
                {
                    int categoryID = -1;
                    boolean featureIn = false;
                    // A category entry with no child list gives no id and so adds nothing.
                    for (XMLObjectPair p : category.getSecond() instanceof List ? (List<XMLObjectPair>) category.getSecond() : new ArrayList<XMLObjectPair>())
                    {
                        categoryID = "id".equals(p.getFirst()) ? parseInt(text(p), -1) : categoryID;
                        // Once feature_in is true for a category it stays true for that category.
                        featureIn = featureIn || "feature_in".equals(p.getFirst()) && Boolean.parseBoolean(text(p));
                    }
                    // An entry without a parsable id is dropped, together with its feature flag.
                    if (categoryID != -1)
                    {
                        categories.add(categoryID);
                        if (featureIn)
                        {
                            featured.add(categoryID);
                        }
                    }
                }
                // Both lists are replaced, even by empty ones, whenever the section is present.
                setCategoryIDs(categories);
                setFeaturedCategoryIDs(featured);
            }
        }
    }

    /** An icon section: an existing icon by id, or new contents as Base64 data with a name. */
    protected void setIconFromApi(List<XMLObjectPair> fields)
    {
        int iconID = -1;
        String iconName = "";
        String data = "";
        for (XMLObjectPair p : fields)
        {
            // A later entry of the same name overrides an earlier one; "name" and "filename" both
            // set the icon name.
            iconID = "id".equals(p.getFirst()) ? parseInt(text(p), -1) : iconID;
            iconName = "name".equals(p.getFirst()) || "filename".equals(p.getFirst()) ? text(p) : iconName;
            data = "data".equals(p.getFirst()) ? text(p) : data;
        }
        // Data takes priority over the id; the new Icon keeps any id given, and saveAttached only
        // stores icons whose ID is still -1.
        if (!data.isEmpty())
        {
            Icon icon = new Icon(iconName, Base64.decodeBase64(data));
            icon.setID(iconID);
            setIcon(icon);
        }
        else if (iconID != -1)
        {
            // Without data, a given id just points the app at that existing icon.
            setIconID(iconID);
        }
    }

    /** Reads the vpp section. */
    protected void setVppFromApi(List<XMLObjectPair> fields)
    {
        for (XMLObjectPair f : fields)
        {
            if ("assign_vpp_device_based_licenses".equals(f.getFirst()))
            {
                assignVppDeviceBasedLicenses = Boolean.parseBoolean(text(f));
            }
            else if ("vpp_admin_account_id".equals(f.getFirst()))
            {
                // Text that doesn't parse gives -1.
                vppAdminAccountId = parseInt(text(f), -1);
            }
        }
    }

    protected static String text(XMLObjectPair pair)
    {
        // Nested sections (lists) and null values read as "", so callers never get null.
        return pair.getSecond() instanceof String ? (String) pair.getSecond() : "";
    }

    protected static int parseInt(String value, int defaultValue)
    {
        try
        {
            // Trims first, so " 12 " gives 12 and "abc" gives the default; a null value would
            // throw, which is why setSiteForEdit(String) tests for null and text never returns
            // null.
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    // ---- scope by target type

    private List<Integer> getTargetIDs(String targetType, boolean exclusion)
    {
        // Matches both type and exclusion flag. Example: a scope of ("computer", 4, included) and
        // ("computer", 9, excluded) gives [4] for getComputerIDs and [9] for
        // getExcludedComputerIDs.
        List<Integer> ids = new ArrayList<Integer>();
        for (ScopeTarget t : getScope())
        {
            if (t.getType().equals(targetType) && t.isExclusion() == exclusion)
            {
                ids.add(t.getId());
            }
        }
        return ids;
    }

    public List<Integer> getComputerIDs()
    {
        return getTargetIDs(TARGET_COMPUTER, false);
    }

    public List<Integer> getExcludedComputerIDs()
    {
        return getTargetIDs(TARGET_COMPUTER, true);
    }

    public List<Integer> getComputerGroupIDs()
    {
        return getTargetIDs(TARGET_COMPUTER_GROUP, false);
    }

    public List<Integer> getExcludedComputerGroupIDs()
    {
        return getTargetIDs(TARGET_COMPUTER_GROUP, true);
    }

    public List<Integer> getMobileDeviceIDs()
    {
        return getTargetIDs(TARGET_MOBILE_DEVICE, false);
    }

    public List<Integer> getExcludedMobileDeviceIDs()
    {
        return getTargetIDs(TARGET_MOBILE_DEVICE, true);
    }

    public List<Integer> getMobileDeviceGroupIDs()
    {
        return getTargetIDs(TARGET_MOBILE_DEVICE_GROUP, false);
    }

    public List<Integer> getExcludedMobileDeviceGroupIDs()
    {
        return getTargetIDs(TARGET_MOBILE_DEVICE_GROUP, true);
    }

    /**
     * These give the same lists as the ...IDs methods; each call builds a new list, so changing it
     * leaves the scope alone.
     */
    public List<Integer> getComputers()
    {
        return getComputerIDs();
    }

    public List<Integer> getExcludedComputers()
    {
        return getExcludedComputerIDs();
    }

    public List<Integer> getComputerGroups()
    {
        return getComputerGroupIDs();
    }

    public List<Integer> getExcludedComputerGroups()
    {
        return getExcludedComputerGroupIDs();
    }

    public List<Integer> getMobileDevices()
    {
        return getMobileDeviceIDs();
    }

    public List<Integer> getExcludedMobileDevices()
    {
        return getExcludedMobileDeviceIDs();
    }

    public List<Integer> getMobileDeviceGroups()
    {
        return getMobileDeviceGroupIDs();
    }

    public List<Integer> getExcludedMobileDeviceGroups()
    {
        return getExcludedMobileDeviceGroupIDs();
    }

    // ---- plain fields

    public void setSiteForEdit(int siteID)
    {
        setSite(SiteHelper.getSiteByIDNoSite(siteID));
    }

    /** A site ID from a form; anything not a number means no site. */
    public void setSiteForEdit(String siteID)
    {
        // Null or text that is not a number gives -1.
        setSiteForEdit(siteID == null ? -1 : parseInt(siteID, -1));
    }

    /** The App Store ID; -1 when the app has none (in-house). */
    public long getAdamId()
    {
        try
        {
            // "123" gives 123; "" or null end up in the catch and give -1.
            return Long.parseLong(iTunesID.trim());
        }
        catch (NumberFormatException | NullPointerException e)
        {
            return -1;
        }
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public void setID(int id)
    {
        this.id = id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public String getBundleID()
    {
        return bundleID;
    }

    public void setBundleID(String bundleID)
    {
        this.bundleID = bundleID;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getiTunesStoreURL()
    {
        return iTunesStoreURL;
    }

    public void setiTunesStoreURL(String iTunesStoreURL)
    {
        this.iTunesStoreURL = iTunesStoreURL;
    }

    public String getiTunesID()
    {
        return iTunesID;
    }

    public void setiTunesID(String iTunesID)
    {
        this.iTunesID = iTunesID;
    }

    public String getSeller()
    {
        return seller;
    }

    public boolean isFree()
    {
        return free;
    }

    public void setFree(boolean free)
    {
        this.free = free;
    }

    public AppType getType()
    {
        return type;
    }

    public void setType(AppType type)
    {
        this.type = type;
    }

    public boolean isAssignVppDeviceBasedLicenses()
    {
        return assignVppDeviceBasedLicenses;
    }

    public void setAssignVppDeviceBasedLicenses(boolean assignVppDeviceBasedLicenses)
    {
        this.assignVppDeviceBasedLicenses = assignVppDeviceBasedLicenses;
    }

    public int getVppAdminAccountId()
    {
        return vppAdminAccountId;
    }

    public void setVppAdminAccountId(int vppAdminAccountId)
    {
        this.vppAdminAccountId = vppAdminAccountId;
    }

    public boolean keepDescriptionAndIconUpToDate()
    {
        return keepDescriptionAndIconUpToDate;
    }

    public void setKeepDescriptionAndIconUpToDate(boolean keepDescriptionAndIconUpToDate)
    {
        this.keepDescriptionAndIconUpToDate = keepDescriptionAndIconUpToDate;
    }

    public String getITunesRegion()
    {
        return iTunesRegion;
    }

    public void setITunesRegion(String iTunesRegion)
    {
        this.iTunesRegion = iTunesRegion;
    }

    public int getITunesSyncTime()
    {
        return iTunesSyncTime;
    }

    public void setITunesSyncTime(int iTunesSyncTime)
    {
        this.iTunesSyncTime = iTunesSyncTime;
    }

    public List<VolumePurchaseCode> getVppCodes()
    {
        // The live list; lookupVPPCodes replaces it with a new one.
        return vppCodes;
    }

    /** Codes uploaded in the edit page, stored with the next save. */
    public List<VolumePurchaseCode> getUploadedVPPCodes()
    {
        // The live list: anything added here is inserted by the next saveAttached.
        return uploadedVPPCodes;
    }

    public Map<String, VolumePurchaseCode> getVppCodesMap()
    {
        // Keyed by code string and filled by lookupVPPCodes.
        return vppCodesMap;
    }

    /** The next save removes the stored codes. */
    public void setVppCodesWereCleared(boolean vppCodesWereCleared)
    {
        // saveAttached reads the flag and resets it to false once the stored codes are deleted.
        this.vppCodesWereCleared = vppCodesWereCleared;
    }
}
