/*
 * Serves the list page, the edit form and the AJAX calls for smart mobile device groups, whose
 * members come from saved search criteria. The constructor sets the page names and a new
 * SmartMobileDeviceGroup as the target object. castObject copies that target into the typed
 * mobileDeviceGroup field, and the other overrides read and change that field. On save,
 * readObjectChangesFromRequest copies the posted name, site, criteria rows and wallpaper settings
 * into the group and records every error it finds. Only when all of those checks pass does it run
 * cycle detection, the dependant-rename guard and the membership recalculation.
 * respondToAJAXRequest chooses a branch by ajaxAction and builds XML for the criteria editor,
 * device counts or wallpaper command history, or passes the call to IconAjaxResponder.
 */
package com.pelreren.jss.objects.mobiledevicegroup;

import com.pelreren.jss.devicerequirements.DeviceRequirement;
import com.pelreren.jss.exceptions.advancedsearches.MembershipCalculationException;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.advancedsearch.AdvancedMobileDeviceSearchHelper;
import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.attachment.IconAjaxResponder;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceExtensionAttribute;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceSearchResult;
import com.pelreren.jss.objects.mobiledevicegroup.automatedmanagment.CommandFrequency;
import com.pelreren.jss.objects.mobiledevicegroup.automatedmanagment.WallpaperAutomatedManagementSettings;
import com.pelreren.jss.objects.mobiledevicegroup.automatedmanagment.WallpaperCommandHistory;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.WallpaperCommand;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.XMLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The type parameter ties the generic base response to smart mobile device groups. The page work
 * happens in the overrides below.
 */
public class SmartMobileDeviceGroupHTMLResponse extends HTMLResponse<SmartMobileDeviceGroup> {
    private static Logger jamfLog = Logger.getLogger(SmartMobileDeviceGroupHTMLResponse.class);

    //error constants
    public static final String ERROR_NAME = "errorName";

    //tab constants
    public static final String TAB_MOBILE_DEVICE_GROUP = "Mobile Device Group";
    /**
     * The FIELD_ constants are used as request parameter names and as the keys that
     * addErrorToRequest attaches errors to. The TAB_ constants name the form tab where an error
     * shows. TAB_MOBILE_DEVICE_GROUP is also compared with criteria names to pick out rows that
     * test membership of another group.
     */
    public static final String FIELD_SMART_MOBILE_DEVICE_GROUP_DISPLAY_NAME = "FIELD_SMART_MOBILE_DEVICE_GROUP_DISPLAY_NAME";
    public static final String FIELD_SMART_MOBILE_DEVICE_GROUP_SITE = "FIELD_SMART_MOBILE_DEVICE_GROUP_SITE";
    public static final String FIELD_SMART_MOBILE_DEVICE_GROUP_MATCH = "FIELD_SMART_MOBILE_DEVICE_GROUP_MATCH";
    public static final String FIELD_HEADING_CHOOSE_ACTION_TYPE = "FIELD_HEADING_CHOOSE_ACTION_TYPE";
    public static final String FIELD_NOTIFY = "FIELD_NOTIFY";
    public static final String TAB_CRITERIA = "Criteria";
    public static final String FIELD_CRITERIA_ERRORS = "FIELD_CRITERIA_ERRORS";

    public static final String TAB_ADD_CRITERIA = "Add Criteria";
    public static final String FIELD_ADD_CRITERIA = "FIELD_ADD_CRITERIA";

    /**
     * Each AJAX_ACTION_ constant is compared with ajaxAction in respondToAJAXRequest to choose a
     * branch.
     */
    public static final String AJAX_ACTION_ADD_CRITERIA = "AJAX_ACTION_ADD_CRITERIA";
    public static final String AJAX_ACTION_REMOVE_CRITERIA = "AJAX_ACTION_REMOVE_CRITERIA";
    public static final String AJAX_ACTION_REFINE_CRITERIA = "AJAX_ACTION_REFINE_CRITERIA";

    public static final String TAB_ADD_OTHER_CRITERIA = "Add Other Criteria";
    public static final String TAB_REFINE_CRITERIA = "Refine Criteria";

    public static final String FIELD_LOGICAL_OPERATOR = "FIELD_LOGICAL_OPERATOR";
    public static final String FIELD_CRITERIA_NAME = "FIELD_CRITERIA_NAME";
    public static final String FIELD_SEARCH_TYPE = "FIELD_SEARCH_TYPE";
    public static final String FIELD_CRITERIA_VALUE = "FIELD_CRITERIA_VALUE";
    public static final String FIELD_CRITERIA_DISPLAY_VALUE = "FIELD_CRITERIA_DISPLAY_VALUE";
    public static final String FIELD_PRIORITY = "FIELD_PRIORITY";

    public static final String TAB_CHOICES = "Choices";
    public static final String FIELD_CHOICE = "FIELD_CHOICE";
    public static final String AJAX_ACTION_GET_LIST = "AJAX_ACTION_GET_LIST";

    public static final String TAB_REFINE_CHOICES = "Refine Choices";
    public static final String AJAX_ACTION_GET_REFINE_OPTIONS_LIST = "AJAX_ACTION_GET_REFINE_OPTIONS_LIST";

    public static final String TAB_AUTOMATED_MANAGEMENT = "Automated Management";
    /**
     * The side tab id and title are passed with wallpaper errors so those errors appear under the
     * Set Wallpaper panel of the Automated Management tab.
     */
    public static final String SIDE_TAB_SET_WALLPAPER = "SIDE_TAB_SET_WALLPAPER";
    public static final String SIDE_TAB_SET_WALLPAPER_TITLE = "Set Wallpaper (supervised only)";
    public static final String FIELD_SET_WALLPAPER_BANNER = "FIELD_SET_WALLPAPER_BANNER";
    public static final String AJAX_ACTION_GET_ELIGIBLE_INELIGIBLE_NUMBERS = "AJAX_ACTION_GET_ELIGIBLE_INELIGIBLE_NUMBERS";
    public static final String AJAX_ACTION_GET_WALLPAPER_COMMAND_HISTORY = "AJAX_ACTION_GET_WALLPAPER_COMMAND_HISTORY";

    /**
     * These three parameters are read only in readWallpaperSettings: the schedule checkbox, the
     * frequency select and the time of day.
     */
    public static final String FIELD_SCHEDULE_ONGOING_COMMANDS = "FIELD_SCHEDULE_ONGOING_COMMANDS";
    public static final String FIELD_SCHEDULE_ONGOING_FREQUENCY = "FIELD_SCHEDULE_ONGOING_FREQUENCY";
    public static final String FIELD_SCHEDULE_ONGOING_DATE = "FIELD_SCHEDULE_ONGOING_DATE";
    /**
     * This is the typed view of targetObject. castObject is the only place that assigns it, so
     * castObject must run before any method here that uses it.
     */
    private MobileDeviceGroup mobileDeviceGroup;


    /**
     * Sets the pages this handler answers and redirects to, the JSP includes for the list and
     * object views, the parent tab, and a fresh SmartMobileDeviceGroup as the default target.
     */
    public SmartMobileDeviceGroupHTMLResponse() {
        respondToURI = "smartMobileDeviceGroups.html";
        redirectParentURI = "smartMobileDeviceGroups.html";
        includePageListObjects = "mobileDeviceSearchResults.jsp";
        includePageCRUDForObject = "smartMobileDeviceGroup.jsp";
        targetObject = new SmartMobileDeviceGroup();
        parentTabURI = "mobileDevices.html";
    }

    @Override
    protected void castObject() {
        // Narrows the generic target once, so the rest of the class can call group methods without
        // casting again.
        mobileDeviceGroup = (MobileDeviceGroup) targetObject;
    }

    @Override
    protected int prepareListView() {
        // There are three headings. The last two match the two display values added per group
        // below.
        listHeadings.add("Name");
        listHeadings.add("Membership Count");
        listHeadings.add("Automated Management");
        IMobileDeviceGroupHelper mobileDeviceGroupHelper = SpringBridge.beans().getSmartMobileDeviceGroupHelper();
        // Only smart groups are listed. Each row's display values are cleared before they are
        // filled, so a group object never carries values from an earlier fill.
        for (MobileDeviceGroup group : mobileDeviceGroupHelper.getSmartMobileDeviceGroups()) {
            listObjects.add(group);
            group.getDisplayFieldValues().clear();
            // The membership count is the size of the stored member ID collection, turned into a
            // string. A group with 42 members shows "42".
            group.getDisplayFieldValues().add("" + group.getObjectIDs().size());
            // Shows "Yes" or "No" depending on whether automated management is switched on for the
            // group.
            if (group.isAutomatedManagementEnabled()) {
                group.getDisplayFieldValues().add("Yes");
            } else {
                group.getDisplayFieldValues().add("No");
            }
        }
        return 1;
    }

    @Override
    protected int prepareObjectView() {
        // Sets the save button to be disabled on submit, and sets the four headings of the member
        // table shown on the group page.
        request.setAttribute("disableSaveButtonOnSubmit", true);
        listHeadings.add("Mobile Device Name");
        listHeadings.add("Serial Number");
        listHeadings.add("UDID");
        listHeadings.add("Username");

        request.setAttribute("LIST_HEADINGS", listHeadings);

        // The view button is turned on only when operation is 'r'. In other modes the page gets no
        // VIEW_BUTTON_ENABLED attribute.
        if (operation == 'r') {
            request.setAttribute("VIEW_BUTTON_ENABLED", true);
        }

        return 2;
    }


    @Override
    protected boolean readObjectChangesFromRequest() {
        // Copies the posted form into mobileDeviceGroup in place and returns false if any check
        // failed. Most checks record an error and keep going, so one submit reports every problem
        // at once. The costly checks, which are cycle detection, dependant lookup and membership
        // lookup, run only when everything before them passed. The group is changed even when the
        // method returns false, so the form can show the posted values again.
        jamfLog.debug("Updating smart mobile device group object from request...");
        boolean ok = true;
        // The name is captured before any change. It is needed later to detect a rename, to check
        // cycles against the old name, and to find groups whose criteria use the old name.
        String oldName = mobileDeviceGroup.getName();

        String name = request.getParameter(FIELD_SMART_MOBILE_DEVICE_GROUP_DISPLAY_NAME);
        //verify group name is not blank and does not already exist
        if (StringUtils.isBlank(name)) {
            ok = false;
            // A blank name leaves the earlier name on the group and records an error. A name with
            // text is trimmed first, so "  Lab  " is stored as "Lab".
            addErrorToRequest(FIELD_SMART_MOBILE_DEVICE_GROUP_DISPLAY_NAME, "",
                    TAB_MOBILE_DEVICE_GROUP, null, null, null);
        } else {
            mobileDeviceGroup.setName(name.trim());
        }

        // This runs even after a blank name. In that case it checks the unchanged earlier name.
        if (MobileDeviceGroupHelper.nameExists(mobileDeviceGroup)) {
            ok = false;
            addErrorToRequest(FIELD_SMART_MOBILE_DEVICE_GROUP_DISPLAY_NAME, "Duplicate",
                    TAB_MOBILE_DEVICE_GROUP, null, null, null);
        }

        // Only full-access accounts on a site-aware server can change the site. Everyone else
        // keeps the group's current site.
        if (SiteHelper.isSiteAware() && user.getAccessLevel() == Account.FULL_ACCESS) {
            mobileDeviceGroup.setSiteForEdit(request.getParameter(FIELD_SMART_MOBILE_DEVICE_GROUP_SITE));
        }

        //notification
        mobileDeviceGroup.setNotifyOnChange(request.getParameter(FIELD_NOTIFY) != null);

        //mark as smart group
        mobileDeviceGroup.setSmart(true);

        //read in the criteria parameters
        String[] criteriaValue = request.getParameterValues(FIELD_CRITERIA_VALUE);
        // These arrays are parallel: entry i of each one describes criteria row i. The loop runs
        // over criteriaValue's length, so every other array must have at least that many entries.
        String[] criteriaDisplayValue = request.getParameterValues(FIELD_CRITERIA_DISPLAY_VALUE);
        String[] logicalOperator = request.getParameterValues(FIELD_LOGICAL_OPERATOR);
        String[] criteriaName = request.getParameterValues(FIELD_CRITERIA_NAME);
        String[] searchType = request.getParameterValues(FIELD_SEARCH_TYPE);
        String[] openingParens = request.getParameterValues("FIELD_OPENING_PAREN");
        String[] closingParens = request.getParameterValues("FIELD_CLOSING_PAREN");
        // Rows get indexes in the order they were posted, starting from 0.
        int index = 0;

        List<ReconField> reconFieldList = new ArrayList<ReconField>();

        //create recon fields out of posted criteria parameters
        if (criteriaValue != null) {
            // The previous row is kept because the rule about what may follow a closing
            // parenthesis depends on it.
            ReconField previousReconField = null;
            for (int i = 0; i < criteriaValue.length; i++) {
                //check if group exists
                if (TAB_MOBILE_DEVICE_GROUP.equalsIgnoreCase(criteriaName[i]) &&
                        MobileDeviceGroupHelper.getMobileDeviceGroupByName(criteriaValue[i].trim()) == null) {
                    // A row that tests group membership and names a group that does not exist
                    // fails the form. The row is still built below, so it shows again on the
                    // redisplayed form.
                    ok = false;
                    addErrorToRequest(FIELD_CRITERIA_ERRORS, "Mobile Device Group " +
                            criteriaValue[i].trim() + " does not exist", TAB_CRITERIA, null, null, null);
                }
                // The ReconField for the criteria name is added to the list before its fields are
                // set. Both refer to the same object, so the settings below reach the list.
                ReconField rf = ReconFieldHelper.getMobileDeviceInstance(criteriaName[i]);
                reconFieldList.add(rf);
                // The value and display value are trimmed. The operator, name and search type are
                // stored as posted.
                rf.setCriteria(criteriaValue[i].trim());
                rf.setCriteriaDisplay(criteriaDisplayValue[i].trim());
                rf.setAndOr(logicalOperator[i]);
                rf.setName(criteriaName[i]);
                rf.setSearchType(searchType[i]);
                //check if the field is the start of criteria group
                rf.setOpeningParen(!(openingParens[i].isEmpty()));
                //criteria groups can only be seperated by and operators
                if (rf.getAndOr().equalsIgnoreCase("or") && rf.isOpeningParen()) {
                    // A row that opens a parenthesis group must not be joined with OR, compared
                    // without regard to case. For example, "or ( Model is iPad" is rejected.
                    ok = false;
                    addErrorToRequest(FIELD_CRITERIA_ERRORS, "Criteria groups can " +
                            "only be seperated by AND operators.", TAB_CRITERIA, null, null, null);
                }
                // A non-empty closing-paren entry marks this row as the end of a parenthesis
                // group. An empty string means there is none.
                rf.setClosingParen(!(closingParens[i].isEmpty()));
                // Post-increment, so the first row gets index 0, the second 1, and so on.
                rf.setIndex(index++);
                rf.resetBlankDefaultValue();
                //check if the criteria is an ext attr and needs to be a number
                if (MobileDeviceExtensionAttribute.DISPLAY_RECON_TAB_EXTENSION_ATTRIBUTES.equals(rf.getCategory())
                        && "Number".equals(rf.getSearchTypeOptionsType())) {
                    // This applies only to extension-attribute rows of type Number. The value must
                    // be digits with an optional decimal part: "12" and "3.5" pass, while "-1",
                    // ".5" and "1e3" fail.
                    if (!rf.getCriteria().matches("[0-9]+(\\.[0-9]+)?")) {
                        ok = false;
                        addErrorToRequest(FIELD_CRITERIA_ERRORS, rf.getName() + " is not a valid number",
                                TAB_CRITERIA, null, null, null);
                    }
                }
                //a criteria group can only be followed by an and
                if (previousReconField != null && previousReconField.isClosingParen()
                        && !(rf.getAndOr().equals("and"))) {
                    // A row right after a closing parenthesis must have an operator equal to
                    // exactly "and". This test is case-sensitive, unlike the OR test above.
                    ok = false;
                    addErrorToRequest(FIELD_CRITERIA_ERRORS, "Criteria following a criteria group " +
                            "can only be joined by an AND operator.", TAB_CRITERIA, null, null, null);
                }
                // Moves the previous-row marker forward so the next row can be checked against
                // this one.
                previousReconField = rf;
            }
        }
        // The criteria are stored even when errors were found, so the form shows them again.
        mobileDeviceGroup.setCriteria(reconFieldList);

        //check that there is an equal number of opening and closing parenthesis
        if (!parensAreBalanced(openingParens, closingParens)) {
            // Balance is checked over the whole posted set of opening and closing markers, not row
            // by row. This runs even when no criteria rows were posted.
            ok = false;
            addErrorToRequest(FIELD_CRITERIA_ERRORS, "Uneven number of opening and closing parenthesis.",
                    TAB_CRITERIA, null, null, null);
        }

        // For a group assigned to a site, each row that tests group membership must name an
        // existing group whose site ID equals this group's site ID. The site may have just been
        // changed above.
        Site thisSite = mobileDeviceGroup.getSite();
        if (thisSite.isAssigned()) {
            for (ReconField rf : reconFieldList) {
                if (TAB_MOBILE_DEVICE_GROUP.equals(rf.getName())) {
                    MobileDeviceGroup mdg = MobileDeviceGroupHelper.getMobileDeviceGroupByName(rf.getCriteria());
                    if (mdg != null) {
                        Site s = SiteHelper.getSiteForObject(mdg);
                        if (s.getID() != thisSite.getID()) {
                            ok = false;
                            addErrorToRequest(FIELD_CRITERIA_ERRORS,
                                    "Group is not accessible to this site", TAB_CRITERIA, null, null, null);
                        }
                    } else {
                        ok = false;
                        addErrorToRequest(FIELD_CRITERIA_ERRORS,
                                "Group does not exist", TAB_CRITERIA, null, null, null);
                    }
                }
            }
        }

        // Automated Management
        if (user.isPrivileged(PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_WALLPAPER)) {
            // readWallpaperSettings is placed before the && so it always runs and records its own
            // errors. With the operands swapped, an earlier failure would skip it.
            ok = readWallpaperSettings() && ok;
        }

        //only continue if we are still ok
        if (ok == true) {
            //check for cycles
            String cycleCheck = new AdvancedMobileDeviceSearchHelper().
                    checkForCyclesInGroup(mobileDeviceGroup.getName(), reconFieldList);
            // Any non-blank result from the cycle check is the error text itself. When the new
            // name passes and the group was renamed, the criteria are also checked against the old
            // name.
            if (StringUtils.isNotBlank(cycleCheck)) {
                ok = false;
                addErrorToRequest(FIELD_CRITERIA_ERRORS, cycleCheck,
                        TAB_CRITERIA, null, null, null);
            } else if (!oldName.equals(mobileDeviceGroup.getName())) {
                //check for cycles with old name
                cycleCheck = new AdvancedMobileDeviceSearchHelper().
                        checkForCyclesInGroup(oldName, reconFieldList);
                if (StringUtils.isNotBlank(cycleCheck)) {
                    ok = false;
                    addErrorToRequest(FIELD_CRITERIA_ERRORS, cycleCheck,
                            TAB_CRITERIA, null, null, null);
                }
            }


            // Groups whose criteria name this group by its old name block a rename. An unchanged
            // name never triggers this, even when dependants exist.
            if (ok) {
                //check if any other smart groups depend on this
                Set<MobileDeviceGroup> dependentGroups = MobileDeviceGroupHelper.getMobileDeviceGroupsWithCriteria(
                        TAB_MOBILE_DEVICE_GROUP, oldName);
                if (!dependentGroups.isEmpty() && !oldName.equals(mobileDeviceGroup.getName())) {
                    String dependentGroupNameMessage = "";
                    for (CRUDObject mdg : dependentGroups) {
                        dependentGroupNameMessage += mdg.getName() + ", ";
                    }
                    // The set is non-empty here, so there is always a trailing ", " to cut off.
                    // With dependants A and B the message reads "A, B depend on the group name
                    // Lab". With A alone it reads "A depends on the group name Lab".
                    dependentGroupNameMessage = dependentGroupNameMessage.substring(0,
                            dependentGroupNameMessage.length() - 2) + " depend";
                    dependentGroupNameMessage += (dependentGroups.size() == 1 ? "s" : "") +
                            " on the group name " + oldName;

                    // The old name is restored, so the form shows the name the dependants still
                    // point at.
                    mobileDeviceGroup.setName(oldName);
                    ok = false;
                    addErrorToRequest(FIELD_SMART_MOBILE_DEVICE_GROUP_DISPLAY_NAME, dependentGroupNameMessage,
                            TAB_MOBILE_DEVICE_GROUP, null, null, null);
                }
            }

            if (ok) {
                //recalculate the membership of the group
                mobileDeviceGroup.invalidate();
                try {
                    mobileDeviceGroup.setObjectIDs(AdvancedMobileDeviceSearchHelper.lookupMemberships(mobileDeviceGroup.getSqlText()), true);
                } catch (MembershipCalculationException e) {
                    addErrorToRequest(FIELD_CRITERIA_ERRORS, "Error saving criteria.", TAB_CRITERIA, null, null, null);
                    jamfLog.error(e, e);
                    ok = false;
                }
            }
        }
        return ok;
    }

    private boolean readWallpaperSettings() {
        // Reads the wallpaper panel. When the banner parameter equals "1", the settings are built
        // or updated; otherwise they are removed. The method returns false when no wallpaper can
        // be found or no frequency was chosen. While the banner is on, the location and frequency
        // parameters must be numeric, because Integer.parseInt throws on missing or non-numeric
        // input.
        boolean goodToGo = true;
        boolean wallpaperAutomatedManagementEnabled = "1".equals(request.getParameter(FIELD_SET_WALLPAPER_BANNER));
        if (wallpaperAutomatedManagementEnabled) {
            int location = Integer.parseInt(request.getParameter("FIELD_WALLPAPER_OPTIONS"));
            Icon wallpaper = (Icon) session.getAttribute("UPLOADED_WALLPAPER");
            boolean scheduleOngoingCommands = StringUtils.isNotEmpty(request.getParameter(FIELD_SCHEDULE_ONGOING_COMMANDS));
            int commandFrequency = Integer.parseInt(request.getParameter(FIELD_SCHEDULE_ONGOING_FREQUENCY));
            int commandSendTime = DateUtils.getSecondsAfterMidnightFromRequest(request, FIELD_SCHEDULE_ONGOING_DATE);
            // The uploaded wallpaper is taken from the session and then removed, so one upload is
            // used by this save only. This happens before any validation.
            session.removeAttribute("UPLOADED_WALLPAPER");

            WallpaperAutomatedManagementSettings settings = mobileDeviceGroup.getWallpaperAutomatedManagementSettings();

            // -1 marks that no wallpaper was found. It stays -1 only on the path that records the
            // "must be selected" error.
            int wallpaperId = -1;
            // With no new upload, the icon already stored in the settings is reused. With no
            // settings either, there is nothing to fall back to.
            if (wallpaper == null) {
                //no wallpaper uploaded, fall back to the existing one if there is one
                if (settings == null) {
                    goodToGo = false;
                    addErrorToRequest("FIELD_WALLPAPER_FILE", "A wallpaper must be selected",
                                                TAB_AUTOMATED_MANAGEMENT,
                                                SIDE_TAB_SET_WALLPAPER,
                            null, null);
                } else {
                    wallpaperId = settings.getIconId();
                }
            } else {
                // A newly uploaded icon is saved first so it has an ID to store in the settings.
                if (wallpaper.isNewObject()) {
                    wallpaper.save(user);
                }
                wallpaperId = wallpaper.getID();
            }
            if (scheduleOngoingCommands) {
                // The SELECT value of CommandFrequency stands for the empty choice in the select.
                // Scheduling with it is an error.
                if (commandFrequency == CommandFrequency.SELECT.toValue()) {
                    goodToGo = false;
                    addErrorToRequest(FIELD_SCHEDULE_ONGOING_FREQUENCY, "A frequency must be selected",
                                                TAB_AUTOMATED_MANAGEMENT,
                                                SIDE_TAB_SET_WALLPAPER,
                            null, null);
                }
            } else { //zero things that have no relevance at the moment
                // When nothing is scheduled, time and frequency are set to zero. The stored
                // settings then carry no old schedule, and the change check below compares zeros.
                commandSendTime = 0;
                commandFrequency = 0;
            }

            // commandSendTime counts seconds after midnight. For example, 30600 becomes 510
            // minutes, which gives hour 8 and minute 30. The calendar starts at the current time,
            // and only hour and minute are replaced before addFrequency moves it forward by one
            // interval. When nothing is scheduled, or an error was recorded, gc keeps the current
            // time.
            int sendTimeInMinutes = commandSendTime / 60;
            Calendar gc = GregorianCalendar.getInstance();
            if (scheduleOngoingCommands && goodToGo) {
                gc.set(Calendar.HOUR_OF_DAY, sendTimeInMinutes / 60);
                gc.set(Calendar.MINUTE, sendTimeInMinutes % 60);
                gc = CommandFrequency.from(commandFrequency).addFrequency((GregorianCalendar) gc);
            }

            // New settings are created when none exist. Otherwise the existing object is updated
            // in place.
            if (settings == null) {
                settings = new WallpaperAutomatedManagementSettings(location, wallpaperId,
                        scheduleOngoingCommands, CommandFrequency.from(commandFrequency),
                        commandSendTime, gc.getTimeInMillis());
                mobileDeviceGroup.setWallpaperAutomatedManagementSettings(settings);
            } else {
                settings.setLocation(location);
                settings.setIconId(wallpaperId);
                settings.setScheduleOngoingCommands(scheduleOngoingCommands);

                // The next send time is recomputed only when frequency or send time changed.
                // Editing just the wallpaper or its location keeps the schedule already stored.
                if (settings.getCommandFrequency().toValue() != commandFrequency
                        || settings.getCommandSendTime() != commandSendTime) {
                    settings.setCommandFrequency(commandFrequency);
                    settings.setCommandSendTime(commandSendTime);
                    settings.setCommandNextSendEpoch(gc.getTimeInMillis());
                }
            }
        } else {
            // When the banner is off, the settings are removed from the group entirely.
            mobileDeviceGroup.setWallpaperAutomatedManagementSettings(null);
        }
        return goodToGo;
    }

    /**
     * This method builds and returns an XML response for a call from the front end.
     *
     * @param xmldoc     is an empty document ready to have XML nodes appended into it
     * @param root       the root node of the document that nodes can be appended to.
     * @return int designating the response code.
     */
    @Override
    public int respondToAJAXRequest(Document xmldoc, Element root) {
        // Chooses the branch by ajaxAction. The XML branches append to root and fall through to
        // return 0. The choice list, icon and history branches return their own codes. An action
        // that matches no branch appends nothing and returns 0. The icon responder is asked only
        // after the criteria actions have been tested.
        IconAjaxResponder iconAjaxResponder = new IconAjaxResponder();
        if (ajaxAction.equals(AJAX_ACTION_GET_LIST)) {
            //choices list
            return ReconFieldHelper.processChoiceRequest(xmldoc, root, request,
                    ReconFieldHelper.ReconFieldType.MOBILE_DEVICE, FIELD_CHOICE, true);
        } else if (ajaxAction.equals(AJAX_ACTION_ADD_CRITERIA)) {
            //add a criteria
            String rfName = request.getParameter(FIELD_CHOICE + "_" + "Name");
            // The criteria name comes from the parameter "FIELD_CHOICE_Name". Its ReconField
            // supplies the category, default value and operator type sent back.
            ReconField rf = ReconFieldHelper.getMobileDeviceInstance(rfName);
            rf.resetBlankDefaultValue();

            XMLUtils.addElementToDocument(xmldoc, root, "status", "ok");
            XMLUtils.addElementToDocument(xmldoc, root, "category", rf.getCategory());
            XMLUtils.addElementToDocument(xmldoc, root, "criteria", rf.getName());
            XMLUtils.addElementToDocument(xmldoc, root, "criteriaValue", rf.getCriteria());
            // hasLink is "true" when the field has a non-blank link table. canRefine is "true"
            // when refined fields exist for this criteria name.
            XMLUtils.addElementToDocument(xmldoc, root, "hasLink", "" + StringUtils.isNotBlank(rf.getLinkDatabaseTable()));
            XMLUtils.addElementToDocument(xmldoc, root, "canRefine",
                    "" + !ReconFieldHelper.getRefinedFieldsForReconField(rf.getName()).isEmpty());
            XMLUtils.addElementToDocument(xmldoc, root, "hasDisplay",
                    Boolean.toString(rf.hasDisplayValue()));

            // The logical operators are the default. A known search-type-options type replaces
            // them with its own list.
            List<InputField.SelectOption> options = ReconFieldHelper.getReconLogicalDisplayOptions().getOptions();

            //get the appropriate operator options
            if ("Boolean".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconBooleanDisplayOptions().getOptions();
            } else if ("Member".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconMemberDisplayOptions().getOptions();
            } else if ("Contains".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconContainsDisplayOptions().getOptions();
            } else if ("String".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconStringDisplayOptions().getOptions();
            } else if ("Number".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconNumberDisplayOptions().getOptions();
            } else if ("Date".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconDateDisplayOptions().getOptions();
            } else if ("InDate".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconInDateDisplayOptions().getOptions();
            } else if ("JAMFBinaryVersion".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconJamfBinaryVersionDisplayOptions().getOptions();
            } else if ("AppCatalog".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getAppStoreSelectOption().getOptions();
            } else if ("Proximity".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconProximityDisplayOptions().getOptions();
            } else if ("Version".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconVersionDisplayOptions().getOptions();
            }

            for (InputField.SelectOption o : options) {
                // Each operator gets its own wrapper element. Two options give two
                // searchTypeOptions elements, each holding one option. The null namespace creates
                // the elements with no namespace.
                Element listElement = xmldoc.createElementNS(null, "searchTypeOptions");
                XMLUtils.addElementToDocument(xmldoc, listElement, "option", o.getValue());
                root.appendChild(listElement);
            }
        } else if (ajaxAction.equals(AJAX_ACTION_REFINE_CRITERIA)) {
            //add an array of criteria
            String rfName = request.getParameter(FIELD_CHOICE + "_" + "Name");
            // With exactly one refined field, the reply describes that field and its operators.
            // With any other count, including zero, it lists the field names as criteriaOptions,
            // and nbr_criteria tells the client which form it got.
            List<ReconField> rfList = ReconFieldHelper.getRefinedFieldsForReconField(rfName);

            XMLUtils.addElementToDocument(xmldoc, root, "status", "ok");
            XMLUtils.addElementToDocument(xmldoc, root, "nbr_criteria", rfList.size());
            if (rfList.size() == 1) {
                //add the single criteria and its operator options
                ReconField rf = rfList.get(0);
                XMLUtils.addElementToDocument(xmldoc, root, "criteria", rf.getName());
                XMLUtils.addElementToDocument(xmldoc, root, "category", rf.getCategory());

                List<InputField.SelectOption> options = ReconFieldHelper.getReconLogicalDisplayOptions().getOptions();

                //get the appropriate operator options
                if ("Boolean".equals(rf.getSearchTypeOptionsType())) {
                    options = ReconFieldHelper.getReconBooleanDisplayOptions().getOptions();
                } else if ("Member".equals(rf.getSearchTypeOptionsType())) {
                    options = ReconFieldHelper.getReconMemberDisplayOptions().getOptions();
                } else if ("Contains".equals(rf.getSearchTypeOptionsType())) {
                    options = ReconFieldHelper.getReconContainsDisplayOptions().getOptions();
                } else if ("String".equals(rf.getSearchTypeOptionsType())) {
                    options = ReconFieldHelper.getReconStringDisplayOptions().getOptions();
                } else if ("Number".equals(rf.getSearchTypeOptionsType())) {
                    options = ReconFieldHelper.getReconNumberDisplayOptions().getOptions();
                } else if ("Date".equals(rf.getSearchTypeOptionsType())) {
                    options = ReconFieldHelper.getReconDateDisplayOptions().getOptions();
                } else if ("AppCatalog".equals(rf.getSearchTypeOptionsType())) {
                    options = ReconFieldHelper.getAppStoreSelectOption().getOptions();
                } else if ("Version".equals(rf.getSearchTypeOptionsType())) {
                    options = ReconFieldHelper.getReconVersionDisplayOptions().getOptions();
                }

                for (InputField.SelectOption o : options) {
                    Element listElement = xmldoc.createElementNS(null, "searchTypeOptions");
                    XMLUtils.addElementToDocument(xmldoc, listElement, "option", o.getValue());
                    root.appendChild(listElement);
                }
            } else {
                //otherwise add each criteria as its own option
                for (ReconField rf : rfList) {
                    Element listElement = xmldoc.createElementNS(null, "criteriaOptions");
                    XMLUtils.addElementToDocument(xmldoc, listElement, "option", rf.getName());
                    root.appendChild(listElement);
                }
            }
        } else if (ajaxAction.equals(AJAX_ACTION_GET_REFINE_OPTIONS_LIST)) {
            //add a single criteria and it's operators
            String rfName = request.getParameter(FIELD_CHOICE + "_" + "Name");
            // The reply uses the single-criteria form of the refine branch, with nbr_criteria
            // fixed at 1. The client can read it the same way.
            ReconField rf = ReconFieldHelper.getMobileDeviceInstance(rfName);

            XMLUtils.addElementToDocument(xmldoc, root, "status", "ok");
            XMLUtils.addElementToDocument(xmldoc, root, "nbr_criteria", 1);

            XMLUtils.addElementToDocument(xmldoc, root, "criteria", rf.getName());
            XMLUtils.addElementToDocument(xmldoc, root, "category", rf.getCategory());

            List<InputField.SelectOption> options = ReconFieldHelper.getReconLogicalDisplayOptions().getOptions();

            //get the appropriate operator options
            if ("Boolean".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconBooleanDisplayOptions().getOptions();
            } else if ("Member".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconMemberDisplayOptions().getOptions();
            } else if ("Contains".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconContainsDisplayOptions().getOptions();
            } else if ("String".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconStringDisplayOptions().getOptions();
            } else if ("Number".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconNumberDisplayOptions().getOptions();
            } else if ("Date".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconDateDisplayOptions().getOptions();
            } else if ("AppCatalog".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getAppStoreSelectOption().getOptions();
            } else if ("Version".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconVersionDisplayOptions().getOptions();
            }

            for (InputField.SelectOption o : options) {
                Element listElement = xmldoc.createElementNS(null, "searchTypeOptions");
                XMLUtils.addElementToDocument(xmldoc, listElement, "option", o.getValue());
                root.appendChild(listElement);
            }
        } else if (iconAjaxResponder.respondsTo(ajaxAction)) {
            // Icon actions, such as wallpaper upload handling, are passed on with the same
            // document and request.
            return iconAjaxResponder.respondToAjaxRequest(ajaxAction, xmldoc, root, request);
        } else if (ajaxAction.equals(AJAX_ACTION_GET_ELIGIBLE_INELIGIBLE_NUMBERS)) {
            // Loads the group's current member devices and counts how many meet the requirements
            // of the wallpaper command. Only the two counts are returned.
            DeviceRequirement requirement = WallpaperCommand.getRequirements();
            List<MobileDevice> devices = MobileDeviceHelper.getDefaultInstance().getDevices(mobileDeviceGroup.getObjectIDs());

            List<MobileDevice> capableDevices = requirement.devicesMeetingRequirement(devices);

            XMLUtils.addElementToDocument(xmldoc, root, "numDevices", devices.size());
            XMLUtils.addElementToDocument(xmldoc, root, "numEligibleForWallpaper", capableDevices.size());
        } else if (ajaxAction.equals(AJAX_ACTION_GET_WALLPAPER_COMMAND_HISTORY)) {
            try {
                // The paging and sort values come from the request. start, length and draw must be
                // numeric. draw is sent back unchanged in the JSON reply.
                int start = Integer.parseInt(request.getParameter("start"));
                int length = Integer.parseInt(request.getParameter("length"));
                int draw = Integer.parseInt(request.getParameter("draw"));
                String orderBy = request.getParameter("order[0][column]");
                String orderDir = request.getParameter("order[0][dir]");

                // The history is read for this group's ID and written as JSON straight to the
                // response, not as XML, which is why this branch returns 1 itself.
                WallpaperCommandHistory wallpaperCommandHistory = new WallpaperCommandHistory(mobileDeviceGroup.getID(), request);
                JSONObject response = wallpaperCommandHistory.getWallpaperCommandHistory(start, length, orderBy, orderDir);
                response.put("draw", draw);

                writeJsonResponse(response);
                return 1;
            } catch (IOException | JSONException e) {
                // On an I/O or JSON failure, the branch tries to send a JSON error body with
                // status 500 and returns 500. A failure while writing that body is only logged.
                jamfLog.error(e);
                JSONObject errorResp = new JSONObject();
                try {
                    errorResp.put("error", "Oops! Something went wrong.");
                    writeJsonErrorResponse(errorResp, 500);
                } catch(IOException | JSONException e1) {
                    jamfLog.error(e1);
                }
                return 500;
            }
        }
        return 0;
    }


    @Override
    protected int processViewButton() {
        jamfLog.debug("Responding to Smart MD Group View Request... ");
        // The title uses the singular for exactly one member: "1 Mobile Device in "Lab"", but "3
        // Mobile Devices in "Lab"".
        if (mobileDeviceGroup.getObjectIDs().size() == 1) {
            pageTitle = mobileDeviceGroup.getObjectIDs().size() + " Mobile Device in \"" + mobileDeviceGroup.getName() + "\"";
        } else {
            pageTitle = mobileDeviceGroup.getObjectIDs().size() + " Mobile Devices in \"" + mobileDeviceGroup.getName() + "\"";
        }

        // The result columns come from the user's saved "mobileDeviceDisplayHeadings" preference,
        // turned into mobile device ReconFields.
        List<ReconField> displayList = ReconFieldHelper.getMobileDeviceInstances(DefaultsCommand.defaultsReadArrayList(user, "mobileDeviceDisplayHeadings"));
        MobileDeviceSearchResult mobileDeviceSearchResult = new MobileDeviceSearchResult(user);
        // The search result is built from the group's stored member IDs. It is then put on the
        // request, and the client is redirected to the devices page with the result's UUID, which
        // is why this returns 307.
        mobileDeviceSearchResult.initializeWithIDs(mobileDeviceGroup.getObjectIDs(), pageTitle, displayList);

        request.setAttribute("mobileDeviceSearchResult", mobileDeviceSearchResult);
        request.removeAttribute("object");
        try {
            response.sendRedirect("mobileDevices.html?uuid=" + mobileDeviceSearchResult.getUUID());
        } catch (Exception e) {
        }
        return 307;
    }

    /**
     * Returns false. This class removes the uploaded wallpaper from the session itself, in
     * readWallpaperSettings, once it has read it.
     */
    @Override
    protected boolean shouldRemoveWallpaperFromSession() { return false; }
}
