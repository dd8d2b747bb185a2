/*
 * Models a network usage rules payload as groups of ApplicationRules keyed by the pair (allow
 * cellular, allow roaming), with a reverse map from each bundle ID to its group.
 * setApplicationRules(List), setApplicationRulesForRadioButtons and saveApps clear both structures
 * before refilling them. setApplicationRules(Node) only appends through addApplicationRule. Form
 * input arrives through readObjectChangesFromRequest, which picks either a single fixed group or a
 * per-app custom setup. XML output writes only the table's groups, and XML input is delegated to
 * the parent Payload.
 */
package com.pelreren.jss.objects.iosconfigurationprofile;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.utils.Triple;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NetworkUsageRules extends Payload
{
    public static final String PayloadType = "com.apple.networkusagerules";

    public static final String FIELD_CELLULAR_DATA_OPTIONS = "FIELD_CELLULAR_DATA_OPTIONS";
    public static final String FIELD_ROAMING_DATA_OPTIONS = "FIELD_ROAMING_DATA_OPTIONS";
    public static final String FIELD_RULES_FOR_SPECIFIED_APPS = "FIELD_RULES_FOR_SPECIFIED_APPS";
    public static final String FIELD_NETWORK_USAGE_RULES_APP_TABLE = "FIELD_NETWORK_USAGE_RULES_APP_TABLE";

    private static final String SIDE_TAB_NETWORK_USAGE_RULES = "Network Usage Rules";
    private static final String FIELD_CONFIGURE_NETWORK_USAGE_RULES = "FIELD_CONFIGURE_NETWORK_USAGE_RULES";

    public static final String AJAX_READ_APPS = "AJAX_NETWORK_USAGE_RULES_READ_APPS";
    public static final Set<String> AJAX_ACTIONS = Sets.newHashSet(AJAX_READ_APPS);

    public static final String AppId = "AppId";
    public static final String AppName = "AppName";
    public static final String AllowCellularData = "AllowCellularData";
    public static final String AllowRoamingData = "AllowRoamingData";

    /**
     * Holds at most one group per flag pair, so at most four groups; each group lists the bundle
     * IDs it applies to.
     */
    private Table<Boolean, Boolean, ApplicationRules> applicationRulesTable;
    /**
     * Maps each bundle ID to the group containing it; its key set is the set of configured apps.
     */
    private Map<String, ApplicationRules> bundleIdRulesMap;

    public NetworkUsageRules()
    {
        super(PayloadType, SIDE_TAB_NETWORK_USAGE_RULES, "");
        setDefaults();
    }

    @Override
    public void setDefaults()
    {
        // Also called from the constructor; calling it again drops every rule held.
        applicationRulesTable = HashBasedTable.create();
        bundleIdRulesMap = Maps.newHashMap();
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration) throws ConfigurationProfileException
    {
        super.appendXMLParent(doc, parent);

        // bundleIdRulesMap is derived from the groups and is not written out.
        XMLFormatUtility.appendValue(applicationRulesTable.values(), "ApplicationRules", doc, parent);
    }

    @Override
    public void fromXML(Node parent)
    {
        super.fromXML(parent, this);
    }

    /**
     * Walks the children by index until item returns null past the last child, turning each into
     * an ApplicationRules. Existing rules are not cleared first, so these are added to whatever is
     * already held.
     */
    public void setApplicationRules(Node node)
    {
        NodeList nodeList = node.getChildNodes();
        int i = 0;
        Node childNode = nodeList.item(i);
        while (childNode != null)
        {
            ApplicationRules appRules = new ApplicationRules(childNode);
            addApplicationRule(appRules);
            i++;
            childNode = nodeList.item(i);
        }
    }

    void setApplicationRules(List<ApplicationRules> applicationRules)
    {
        applicationRulesTable.clear();
        bundleIdRulesMap.clear();
        for (ApplicationRules appRules : applicationRules)
        {
            addApplicationRule(appRules);
        }
    }

    private void addApplicationRule(ApplicationRules appRules)
    {
        // A later group with the same flag pair replaces the earlier one in the table, and its
        // bundle IDs overwrite their entries in the map.
        applicationRulesTable.put(appRules.isAllowCellularData(), appRules.isAllowRoamingCellularData(), appRules);
        for (String bundleId : appRules.getAppIdentifierMatches())
        {
            bundleIdRulesMap.put(bundleId, appRules);
        }
    }

    public Set<String> getAppBundleIds()
    {
        // This is the map's live key set view, not a copy.
        return bundleIdRulesMap.keySet();
    }

    public List<ApplicationRules> getApplicationRules()
    {
        // Returns a new list, so changing it does not change the table.
        return Lists.newArrayList(applicationRulesTable.values());
    }

    public Table<Boolean, Boolean, ApplicationRules> getApplicationRulesTable()
    {
        return applicationRulesTable;
    }

    public Map<String, ApplicationRules> getBundleIdRulesMap()
    {
        return bundleIdRulesMap;
    }

    @Override
    public void readObjectChangesFromRequest(HttpServletRequest request, HTMLResponse<? extends CRUDObject> response, List<Payload> certificatePayloads)
    {
        boolean isCustomSetup = false;
        // A missing or non-numeric parameter makes parseInt throw NumberFormatException, which is
        // not caught here.
        int cellularDataOption = Integer.parseInt(request.getParameter(FIELD_CELLULAR_DATA_OPTIONS));
        int roamingDataOption = Integer.parseInt(request.getParameter(FIELD_ROAMING_DATA_OPTIONS));

        // Mapping: cellular 0 with roaming 0 allows both, with roaming 1 allows only cellular, and
        // with roaming 2 is custom with cellular forced on. Cellular 1 blocks both whatever the
        // roaming value, and cellular 2 is custom per app. Any other value leaves the current
        // rules unchanged.
        if (cellularDataOption == 0)
        {
            if (roamingDataOption == 0)
            {
                setApplicationRulesForRadioButtons(true, true);
            }
            else if (roamingDataOption == 1)
            {
                setApplicationRulesForRadioButtons(true, false);
            }
            else if (roamingDataOption == 2)
            {
                isCustomSetup = true;
                saveApps(request, true);
            }
        }
        else if (cellularDataOption == 1)
        {
            setApplicationRulesForRadioButtons(false, false);
        }
        else if (cellularDataOption == 2)
        {
            isCustomSetup = true;
            saveApps(request, false);
        }

        // A custom setup must end with at least one app; the error is keyed by field name plus
        // this payload's index.
        if (isCustomSetup)
        {
            if (bundleIdRulesMap.isEmpty())
            {
                incrementErrorCount();
                response.addErrorToRequest(FIELD_RULES_FOR_SPECIFIED_APPS + "_" + getIndex(), "At least one app is needed for payload", "Options", SIDE_TAB_NETWORK_USAGE_RULES, null, null);
            }
        }
    }

    private void setApplicationRulesForRadioButtons(boolean allowCellularData, boolean allowRoamingData)
    {
        ApplicationRules applicationRules = new ApplicationRules(allowCellularData, allowRoamingData);
        // The table is reset to a single group and bundleIdRulesMap is emptied, since no app is
        // listed.
        applicationRulesTable.clear();
        bundleIdRulesMap.clear();
        applicationRulesTable.put(allowCellularData, allowRoamingData, applicationRules);
    }

    public static Triple<String, String, String> getPayloadOptions()
    {
        return new Triple<String, String, String>(SIDE_TAB_NETWORK_USAGE_RULES, PayloadType, FIELD_CONFIGURE_NETWORK_USAGE_RULES);
    }

    @Override
    public boolean isAllowMultiplePayloads()
    {
        return false;
    }

    /**
     * Stops at the first missing AppId_i, so a gap in numbering drops every later app. A checkbox
     * counts as set when its parameter is present at all. Example: AppId_0=a with
     * AllowRoamingData_0 present and alwaysAllowCellularData false puts a into group (false,
     * true).
     */
    private void saveApps(HttpServletRequest request, boolean alwaysAllowCellularData)
    {
        //reads numbered app parameters until the first missing bundle id

        applicationRulesTable.clear();
        bundleIdRulesMap.clear();
        int i = 0;
        String bundleID;
        Set<String> bundleIds;

        while (true)
        {
            bundleID = request.getParameter("AppId_" + i);
            if (bundleID == null)
            {
                break;
            }

            // When alwaysAllowCellularData is true, every app gets cellular data regardless of its
            // own checkbox.
            boolean allowCellularData = alwaysAllowCellularData || request.getParameter(AllowCellularData + "_" + i) != null;
            boolean allowRoamingData = request.getParameter(AllowRoamingData + "_" + i) != null;

            // Apps with the same flag pair share one group, created on first use.
            ApplicationRules appRules = applicationRulesTable.get(allowCellularData, allowRoamingData);
            if (appRules == null)
            {
                appRules = new ApplicationRules(allowCellularData, allowRoamingData);
                applicationRulesTable.put(allowCellularData, allowRoamingData, appRules);
            }

            // Handles a bundle ID repeated in the request, where the last occurrence wins.
            // Example: a at index 0 with (false, false) and at index 2 with (true, false) is moved
            // to the second group, and the first group is dropped from the table if that leaves it
            // empty. A repeat with the same flags changes nothing.
            ApplicationRules oldRules = bundleIdRulesMap.get(bundleID);

            if (appRules != oldRules)
            {
                if (oldRules != null)
                {
                    Set<String> oldRuleBundleIds = oldRules.getAppIdentifierMatchesSet();
                    oldRuleBundleIds.remove(bundleID);
                    oldRules.setAppIdentifierMatches(Lists.newArrayList(oldRuleBundleIds));

                    bundleIdRulesMap.remove(bundleID);

                    if (oldRuleBundleIds.isEmpty())
                    {
                        applicationRulesTable.remove(oldRules.isAllowCellularData(), oldRules.isAllowRoamingCellularData());
                    }
                }

                bundleIds = appRules.getAppIdentifierMatchesSet();
                bundleIds.add(bundleID);
                appRules.setAppIdentifierMatches(Lists.newArrayList(bundleIds));

                bundleIdRulesMap.put(bundleID, appRules);
            }

            i++;
        }


    }

    public static InputField.SelectOptions getSelectOptionsForMobileData()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(0, "Allow All Data Usage");
        options.addOption(1, "Prevent All Data Usage");
        options.addOption(2, "Set Custom Data Usage");
        return options;
    }
}
