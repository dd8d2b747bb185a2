/*
 * Serves the mobile device pages of a web console. It builds device list views from a simple
 * search, an app search or a cached search result, and prepares the single-device view with
 * history, management scope and change warnings. It also answers AJAX actions that edit inventory
 * sections, look up warranty data and users, queue MDM commands, and cancel pending or failed
 * commands and installs. Every instance method reads the shared device field, so castObject must
 * have set it from targetObject first. Most AJAX branches change that device, save it through
 * MobileDeviceHelper and record a CRUDObjectHistory event. Submitted extension attribute values go
 * through readExtensionAttributesForSection and then updateExtensionAttributesForSection.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.VersionUtils;
import com.pelreren.jss.activationlock.ActivationLockResponse;
import com.pelreren.jss.activationlock.ActivationLockService;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.gsxws.GSXService;
import com.pelreren.jss.gsxws.GSXSession;
import com.pelreren.jss.gsxws.GSXUtils;
import com.pelreren.jss.gsxws.WarrantyResponse;
import com.pelreren.jss.objectmanagement.CRUDObjectHistory;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.DeployableTarget;
import com.pelreren.jss.objects.ScopeCount;
import com.pelreren.jss.objects.advancedsearch.AdvancedMobileDeviceSearch;
import com.pelreren.jss.objects.advancedsearch.AdvancedMobileDeviceSearchHTMLResponse;
import com.pelreren.jss.objects.advancedsearch.AdvancedMobileDeviceSearchHelper;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.attachment.IconAjaxResponder;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.computer.ComputerExtensionAttribute;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookDeployment;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformationHelper;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.jsam.healthcarelistener.HclSettings;
import com.pelreren.jss.objects.jsam.healthcarelistener.UserAndLocationColumn;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.BYOProfileSubcommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.BYOProfileSubcommandCommandHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.ClearPasscodeCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.ClearRestrictionsPasswordCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.DeviceNameCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.LockCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.LogOutUserCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.WallpaperCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.shared.DeleteUserCommand;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteChangeAction;
import com.pelreren.jss.objects.site.SiteDependency;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.users.migration.UserMigrationHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.HTMLEncoding;
import com.pelreren.jss.utils.PushNotificationUtility;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.XMLUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

import net.sf.uadetector.OperatingSystem;
import net.sf.uadetector.OperatingSystemFamily;
import net.sf.uadetector.VersionNumber;
import net.sf.uadetector.service.UADetectorServiceFactory;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MobileDeviceHTMLResponse extends HTMLResponse<MobileDevice>
{
	private static final Logger jamfLog = Logger.getLogger(MobileDeviceHTMLResponse.class);
	
	public static final String ERROR_NAME = "errorName";

	public static final String TITLE_ALL = "titleAll";
	public static final String TITLE_MATCHING = "titleMATCHING";
	
	//AJAX ACTIONS
	public static final String AJAX_ACTION_UPDATE_GENERAL = "AJAX_ACTION_UPDATE_GENERAL";
	/**
	 * Each AJAX_ACTION value is compared with ajaxAction in respondToAJAXRequest to pick the
	 * branch that handles the request.
	 */
	public static final String AJAX_ACTION_SEND_MDM_COMMAND = "AJAX_ACTION_SEND_MDM_COMMAND";
	public static final String AJAX_ACTION_CANCEL_MDM_COMMAND_PENDING = "AJAX_ACTION_CANCEL_MDM_COMMAND_PENDING";
	public static final String AJAX_ACTION_CANCEL_MDM_COMMAND_FAILED = "AJAX_ACTION_CANCEL_MDM_COMMAND_FAILED";
	public static final String AJAX_ACTION_UPDATE_LOCATION = "AJAX_ACTION_UPDATE_LOCATION";
	public static final String AJAX_ACTION_UPDATE_EXTENSION_ATTRIBUTES = "AJAX_ACTION_UPDATE_EXTENSION_ATTRIBUTES";
	public static final String AJAX_ACTION_UPDATE_HARDWARE = "AJAX_ACTION_UPDATE_HARDWARE";
	public static final String AJAX_ACTION_UPDATE_PURCHASING = "AJAX_ACTION_UPDATE_PURCHASING";
	public static final String AJAX_ACTION_GSX_LOOKUP = "AJAX_ACTION_GSX_LOOKUP";
	public static final String AJAX_ACTION_USERNAME_LOOKUP = "AJAX_ACTION_USERNAME_LOOKUP";
	public static final String AJAX_ACTION_DELETE_ATTACHMENT = "AJAX_ACTION_DELETE_ATTACHMENT";
	public static final String AJAX_ACTION_CANCEL_APP_INSTALL = "AJAX_ACTION_CANCEL_APP_INSTALL";
	public static final String AJAX_ACTION_CANCEL_EBOOK_INSTALL = "AJAX_ACTION_CANCEL_EBOOK_INSTALL";
	public static final String AJAX_ACTION_READ_BYPASS_CODE = "AJAX_ACTION_READ_BYPASS_CODE";
	public static final String AJAX_ACTION_CLEAR_LOCK_FAILED_CONTINUE = "AJAX_ACTION_CLEAR_LOCK_FAILED_CONTINUE";
	public static final String AJAX_ACTION_COMMAND_DETAILS = "AJAX_ACTION_COMMAND_DETAILS";
	
	//INVENTORY
	public static final String TAB_INVENTORY = "Inventory";
	/**
	 * The inventory FIELD_ constants double as request parameter names and as names of the XML
	 * elements echoed back to the page; for example, FIELD_ASSET_TAG is both read from the request
	 * and written to the response.
	 */
	public static final String SIDE_TAB_DEVICE_INFORMATION = "SIDE_TAB_DEVICE_INFORMATION";
	public static final String FIELD_DEVICE_NAME = "FIELD_DEVICE_NAME";
	public static final String FIELD_ASSET_TAG = "FIELD_ASSET_TAG";
	public static final String FIELD_JSS_ID = "FIELD_JSS_ID";
	public static final String FIELD_SITE = "FIELD_SITE";
	public static final String FIELD_LAST_INVENTORY = "FIELD_LAST_INVENTORY";
	public static final String FIELD_SOFTWARE_VERSION = "FIELD_SOFTWARE_VERSION";
	public static final String FIELD_SOFTWARE_BUILD = "FIELD_SOFTWARE_BUILD";
	public static final String FIELD_IP_ADDRESS = "FIELD_IP_ADDRESS";
	public static final String FIELD_ENROLLED = "FIELD_ENROLLED";
	public static final String FIELD_SUPERVISED ="FIELD_SUPERVISED";
	public static final String FIELD_SHARED = "FIELD_SHARED";
	public static final String FIELD_DIAGNOSTIC_SUBMISSION = "FIELD_DIAGNOSTIC_SUBMISSION";
	public static final String FIELD_APP_ANALYTICS = "FIELD_APP_ANALYTICS";
	public static final String FIELD_ENROLLED_VIA = "FIELD_ENROLLED_VIA";
	public static final String FIELD_LAST_ENROLLED = "FIELD_LAST_ENROLLED";
	public static final String FIELD_SYNCED_TO_COMPUTER = "FIELD_SYNCED_TO_COMPUTER";
	public static final String FIELD_LAST_BACKUP = "FIELD_LAST_BACKUP";
	public static final String FIELD_DEVICE_LOCATOR_ENABLED = "FIELD_DEVICE_LOCATOR_ENABLED";
	public static final String FIELD_DO_NOT_DISTURB = "FIELD_DO_NOT_DISTURB";
	public static final String FIELD_DEVICE_NAME_TYPE = "FIELD_DEVICE_NAME_TYPE";
	public static final String FIELD_DEVICE_NAME_SINGLE_FIELD = "FIELD_DEVICE_NAME_SINGLE_FIELD";
	public static final String FIELD_DEVICE_NAME_PATTERN_VALUE = "FIELD_DEVICE_NAME_PATTERN_VALUE";
	public static final String FIELD_DEVICE_NAME_DELIMITER = "FIELD_DEVICE_NAME_DELIMITER";
	public static final String FIELD_CLOUD_BACKUP_ENABLED = "FIELD_CLOUD_BACKUP_ENABLED";
	public static final String FIELD_LAST_CLOUD_BACKUP_DATE = "FIELD_LAST_CLOUD_BACKUP_DATE";
	public static final String FIELD_BLE_CAPABLE = "FIELD_BLE_CAPABLE";
	public static final String FIELD_LOST_MODE = "FIELD_LOST_MODE";
	public static final String FIELD_LOST_MODE_MESSAGE = "FIELD_LOST_MODE_MESSAGE";
	public static final String FIELD_LOST_MODE_PHONE = "FIELD_LOST_MODE_PHONE";
	public static final String FIELD_LOST_MODE_FOOTNOTE = "FIELD_LOST_MODE_FOOTNOTE";
	public static final String FIELD_LOST_MODE_LOC_TIME = "FIELD_LOST_MODE_LOC_TIME";
	public static final String FIELD_LOST_MODE_LOCATION = "FIELD_LOST_MODE_LOCATION";
	public static final String FIELD_LOCATION_SERVICES_ENABLED = "FIELD_LOCATION_SERVICES_ENABLED";
	public static final String FIELD_ITUNES_ACCOUNT_ACTIVE = "FIELD_ITUNES_ACCOUNT_ACTIVE";
	public static final String FIELD_APPLETV_PASSWORD = "FIELD_APPLETV_PASSWORD";
	public static final String FIELD_DEVICE_ID = "FIELD_DEVICE_ID";
	public static final String FIELD_LANGUAGES = "FIELD_LANGUAGES";
	public static final String FIELD_LOCALES = "FIELD_LOCALES";
	
	public static final String SIDE_TAB_HARDWARE = "SIDE_TAB_HARDWARE";
	public static final String FIELD_CAPACITY = "FIELD_CAPACITY";
	public static final String FIELD_AVAILABLE = "FIELD_AVAILABLE";
	public static final String FIELD_PERCENTAGE_USED = "FIELD_PERCENTAGE_USED";
	public static final String FIELD_BATTERY_LEVEL = "FIELD_BATTERY_LEVEL";
	public static final String FIELD_SERIAL_NUMBER = "FIELD_SERIAL_NUMBER";
	public static final String FIELD_UDID = "FIELD_UDID";
	public static final String FIELD_WIFI_MAC_ADDRESS = "FIELD_WIFI_MAC_ADDRESS";
	public static final String FIELD_BLUETOOTH_MAC_ADDRESS = "FIELD_BLUETOOTH_MAC_ADDRESS";
	public static final String FIELD_MODEM_FIRMWARE = "FIELD_MODEM_FIRMWARE";
	public static final String FIELD_MODEL = "FIELD_MODEL";
	public static final String FIELD_MODEL_IDENTIFIER = "FIELD_MODEL_IDENTIFIER";
	public static final String FIELD_MODEL_DETAILS = "FIELD_MODEL_DETAILS";
	
	public static final String SIDE_TAB_LOCATION = "SIDE_TAB_LOCATION";
	public static final String FIELD_USERNAME = "FIELD_USERNAME";
	public static final String FIELD_REAL_NAME = "FIELD_REAL_NAME";
	public static final String FIELD_EMAIL_ADDRESS = "FIELD_EMAIL_ADDRESS";
	public static final String FIELD_PHONE = "FIELD_PHONE";
	public static final String FIELD_BUILDING = "FIELD_BUILDING";
	public static final String FIELD_DEPARTMENT = "FIELD_DEPARTMENT";
	public static final String FIELD_ROOM = "FIELD_ROOM";
	public static final String FIELD_POSITION = "FIELD_POSITION";
	
	public static final String SIDE_TAB_SHARED_USERS = "SIDE_TAB_SHARED_USERS";
	public static final String SIDE_TAB_SHARED_USERS_COUNT = "SIDE_TAB_SHARED_USERS_COUNT";
	public static final String FIELD_MAXIMUM_USERS = "FIELD_MAXIMUM_USERS";
	
	public static final String SIDE_TAB_PURCHASING = "SIDE_TAB_PURCHASING";
	public static final String FIELD_PURCHASED_OR_LEASED = "FIELD_PURCHASED_OR_LEASED";
	public static final String FIELD_PO_NUMBER = "FIELD_PO_NUMBER";
	public static final String FIELD_PO_DATE = "FIELD_PO_DATE";
	public static final String FIELD_VENDOR = "FIELD_VENDOR";
	public static final String FIELD_WARRANTY_EXPIRES = "FIELD_WARRANTY_EXPIRES";
	public static final String FIELD_APPLE_CARE_ID = "FIELD_APPLE_CARE_ID";
	public static final String FIELD_LEASE_EXPIRES = "FIELD_LEASE_EXPIRES";
	public static final String FIELD_PURCHASE_PRICE = "FIELD_PURCHASE_PRICE";
	public static final String FIELD_LIFE_EXPECTANCY = "FIELD_LIFE_EXPECTANCY";
	public static final String FIELD_PURCHASING_ACCOUNT = "FIELD_PURCHASING_ACCOUNT";
	public static final String FIELD_PURCHASING_CONTACT = "FIELD_PURCHASING_CONTACT";
	public static final String FIELD_GSX_LOOKUP = "FIELD_GSX_LOOKUP";
	
	public static final String SIDE_TAB_SECURITY = "SIDE_TAB_SECURITY";
	public static final String FIELD_DATA_PROTECTION = "FIELD_DATA_PROTECTION";
	public static final String FIELD_HARDWARE_ENCRYPTION = "FIELD_HARDWARE_ENCRYPTION";
	public static final String FIELD_PASSCODE_PRESENT = "FIELD_PASSCODE_PRESENT";
	public static final String FIELD_BLOCK_ENCRYPTION_CAPABLE = "FIELD_BLOCK_ENCRYPTION_CAPABLE";
	public static final String FIELD_FILE_ENCRYPTION_CAPABLE = "FIELD_FILE_ENCRYPTION_CAPABLE";
	public static final String FIELD_PASSCODE_COMPLIANT = "FIELD_PASSCODE_COMPLIANT";
	public static final String FIELD_PASSCODE_COMPLIANT_WITH_PROFILE = "FIELD_PASSCODE_COMPLIANT_WITH_PROFILE";
	public static final String FIELD_ACTIVATION_LOCK_ENABLED = "FIELD_ACTIVATION_LOCK_ENABLED";
	public static final String FIELD_ACTIVATION_LOCK_BYPASS_CODE = "FIELD_ACTIVATION_LOCK_BYPASS_CODE";
	public static final String FIELD_SYSTEM_INTEGRITY_STATE = "FIELD_SYSTEM_INTEGRITY_STATE";
	public static final String FIELD_BYO_PROFILE_CURRENT = "FIELD_BYO_PROFILE_CURRENT";
	
	public static final String SIDE_TAB_NETWORK_INFORMATION = "SIDE_TAB_NETWORK_INFORMATION";
	public static final String FIELD_HOME_CARRIER_NETWORK = "FIELD_HOME_CARRIER_NETWORK";
	public static final String FIELD_CELLULAR_TECHNOLOGY = "FIELD_CELLULAR_TECHNOLOGY";
	public static final String FIELD_PHONE_NUMBER = "FIELD_PHONE_NUMBER";
	public static final String FIELD_VOICE_ROAMING_ENABLED = "FIELD_VOICE_ROAMING_ENABLED";
	public static final String FIELD_IMEI = "FIELD_IMEI";
	public static final String FIELD_MEID = "FIELD_MEID";
	public static final String FIELD_ICCID = "FIELD_ICCID";
	public static final String FIELD_CURRENT_CARRIER_NETWORK = "FIELD_CURRENT_CARRIER_NETWORK";
	public static final String FIELD_CARRIER_SETTINGS_VERSION = "FIELD_CARRIER_SETTINGS_VERSION";
	public static final String FIELD_CURRENT_MOBILE_COUNTRY_CODE = "FIELD_CURRENT_MOBILE_COUNTRY_CODE";
	public static final String FIELD_CURRENT_MOBILE_NETWORK_CODE = "FIELD_CURRENT_MOBILE_NETWORK_CODE";
	public static final String FIELD_HOME_MOBILE_COUNTRY_CODE = "FIELD_HOME_MOBILE_COUNTRY_CODE";
	public static final String FIELD_HOME_MOBILE_NETWORK_CODE = "FIELD_HOME_MOBILE_NETWORK_CODE";
	public static final String FIELD_DATA_ROAMING_ENABLED = "FIELD_DATA_ROAMING_ENABLED";
	public static final String FIELD_ROAMING = "FIELD_ROAMING";
	
	public static final String FIELD_UPLOAD_ATTACHMENT = "Attachment";
	
	public static final String TAB_MANAGEMENT = "Management";
	public static final String FIELD_LOCK_MESSAGE = "FIELD_LOCK_MESSAGE";
	public static final String FIELD_LOCK_PHONE_NUMBER = "FIELD_LOCK_PHONE_NUMBER";
	public static final String FIELD_ANDROID_PASSCODE = "FIELD_ANDROID_PASSCODE";
	public static final String FIELD_ACTIVATION_LOCK_CLEAR = "FIELD_ACTIVATION_LOCK_CLEAR";
	public static final String FIELD_WALLPAPER_OPTIONS = "FIELD_WALLPAPER_OPTIONS";
	public static final String FIELD_WALLPAPER_FILE = "FIELD_WALLPAPER_FILE";
	public static final String FIELD_ENABLE_LOST_MODE_DESCRIPTION = "FIELD_ENABLE_LOST_MODE_DESCRIPTION";
	public static final String FIELD_ENABLE_LOST_MODE_OPTIONS = "FIELD_ENABLE_LOST_MODE_OPTIONS";
	public static final String FIELD_ENABLE_LOST_MODE_MESSAGE = "FIELD_ENABLE_LOST_MODE_MESSAGE";
	public static final String FIELD_ENABLE_LOST_MODE_PHONE = "FIELD_ENABLE_LOST_MODE_PHONE";
	public static final String FIELD_ENABLE_LOST_MODE_FOOTNOTE = "FIELD_ENABLE_LOST_MODE_FOOTNOTE";
	
	public static final String TAB_HISTORY = "History";
	public static final String SIDE_TAB_HISTORY_MANAGEMENT = "Management History";
	
	//Android fields
	public static final String FIELD_DEVICE_OWNERSHIP_TYPE = "FIELD_DEVICE_OWNERSHIP_TYPE";
	public static final String FIELD_ANDROID_VERSION_NAME = "FIELD_ANDROID_VERSION_NAME";
	public static final String FIELD_ANDROID_VERSION = "FIELD_ANDROID_VERSION";
	public static final String FIELD_SDK_VERSION = "FIELD_SDK_VERSION";
	public static final String FIELD_MANUFACTURER = "FIELD_MANUFACTURER";
	public static final String FIELD_INTERNAL_CAPACITY = "FIELD_INTERNAL_CAPACITY";
	public static final String FIELD_INTERNAL_AVAILABLE = "FIELD_INTERNAL_AVAILABLE";
	public static final String FIELD_INTERNAL_PERCENTAGE_USED = "FIELD_INTERNAL_PERCENTAGE_USED";
	public static final String FIELD_EXTERNAL_CAPACITY = "FIELD_EXTERNAL_CAPACITY";
	public static final String FIELD_EXTERNAL_AVAILABLE = "FIELD_EXTERNAL_AVAILABLE";
	public static final String FIELD_EXTERNAL_PERCENTAGE_USED = "FIELD_EXTERNAL_PERCENTAGE_USED";
	
	public static final String UNSUPERVISED_DEVICE = "Unsupervised Device";
	public static final String UNSUPPORTED_OS_VERSION = "Unsupported OS Versione";
	
  
	  /**
	   * Typed view of targetObject, set by castObject. Each page and AJAX handler reads this
	   * device and many change and save it in place.
	   */
	  protected MobileDevice device;
	  
	  
	  /**
	   * Points every page URI at the same servlet path and picks the JSP includes for landing,
	   * list and object views. It starts with a blank device from the default helper so the object
	   * exists before any request data is applied.
	   */
	  public MobileDeviceHTMLResponse()
	  {
	    respondToURI = "mobileDevices.html";
	    redirectParentURI = "mobileDevices.html";
	    includePageObjectLandingPage = "mobileDeviceSearch.jsp";
	    includePageListObjects = "mobileDeviceSearchResults.jsp";
	    includePageCRUDForObject = "mobileDevice.jsp";
	    targetObject = MobileDeviceHelper.getDefaultInstance().createNewObject();
	    parentTabURI = "mobileDevices.html";
	  }
	  
	  /**
	   * The cast throws ClassCastException if targetObject holds another type, such as the
	   * AdvancedMobileDeviceSearch that prepareListViewObjects puts there.
	   */
	  protected void castObject()
	  {
	    device = ((MobileDevice)targetObject);
	  }
	  
	  /**
	   * This page needs no per-request setup, so the hook is left empty.
	   */
	  protected void init(HttpServletRequest request) {}
	  
	  /**
	   * Chooses one of three list paths. If a query is present, it runs either a device search or
	   * an app search. If only a uuid is present, it reopens a search result cached on the user.
	   * Otherwise it shows the saved advanced searches. It returns 0 when results are shown, 3
	   * when it falls back to saved searches, and 400 when the uuid is unknown.
	   */
	  protected int prepareListView()
	  {
	    jamfLog.debug("Preparing list view for Mobile devices...");
	    if (request.getParameter("query") != null)
	    {
	      // The chosen search type is stored on the user and persisted through DefaultsCommand so
	      // the next visit opens with the same type. A query sent without queryType reaches equals
	      // with null and throws NullPointerException.
	      String queryType = request.getParameter("queryType");
		  user.setSearchTypeMobileDevices(queryType);
	      DefaultsCommand.defaultsWrite(user, "searchTypeMobileDevices", queryType);
	      
	      // Only the app-search path uses this start time; it shows the elapsed search time in
	      // that path's title.
	      Date startTime = new Date();
	      if (queryType.equals("Mobile Devices"))
	      {
	        // Terms are split on commas and interpreted with the user's own device search method
	        // before the site-filtered lookup.
	        List<String> searchTerms = StringUtils.getSearchTerms(request.getParameter("query"), ',', user.getMobileDeviceSearchMethod());
	        List<MobileDevice> matchingDevices = MobileDeviceHelper.getDefaultInstance().getMobileDevicesBySimpleSearch(currentSite, searchTerms);
	        
	        // Title example: no terms gives "All Mobile Devices (n)"; one hit for "cart" gives "1
	        // Mobile Device matching "cart""; three hits use the plural form.
	        if (searchTerms.isEmpty()) {
	          pageTitle = ("All Mobile Devices (" + matchingDevices.size() + ")");
	        } else if (matchingDevices.size() == 1) {
	          pageTitle = (matchingDevices.size() + " Mobile Device matching \"" + request.getParameter("query") + "\"");
	        } else {
	          pageTitle = (matchingDevices.size() + " Mobile Devices matching \"" + request.getParameter("query") + "\"");
	        }
	        // With no hits, the page falls back to the saved-search list. prepareListViewObjects
	        // overwrites the title just computed.
	        if (matchingDevices.isEmpty()) {
	          prepareListViewObjects();
	          return 3;
	        }
	        jamfLog.debug("HEADINGS: " + user.getDefaultMobileDeviceHeadings());
		    // The result object keeps the user's default column headings, and the JSP reads it
		    // from this request attribute.
		    MobileDeviceSearchResult mobileDeviceSearchResult = new MobileDeviceSearchResult(user);
		    mobileDeviceSearchResult.initialize(matchingDevices, pageTitle, user.getDefaultMobileDeviceHeadings());
		    request.setAttribute("mobileDeviceSearchResult", mobileDeviceSearchResult);
		    return 0;
	      }
	      
	      // Any queryType other than "Mobile Devices" runs an app search. It uses the user's app
	      // search method and an optional comma-separated version filter.
	      List<String> searchTerms = StringUtils.getSearchTerms(request.getParameter("query"), ',', user.getMobileDeviceAppSearchMethod());
	      List<String> searchVersions = StringUtils.getSearchTerms(request.getParameter("version"), ',');
	      List<SearchResultCategory> results = MobileDeviceHelper.getMobileDevicesByAppSearch(currentSite, searchTerms, searchVersions);
	      
	      // An app search with no matching categories falls back to the saved-search list in the
	      // same way as the device search.
	      if (results.isEmpty()) {
	        prepareListViewObjects();
	        return 3;
	      }
	      String secs = DateUtils.getElapsedTime(startTime);
	      // The count in this title is the number of app categories, not devices, followed by the
	      // elapsed time string.
	      if (results.size() == 1) {
	        pageTitle = (results.size() + " match for \"" + request.getParameter("query") + "\" (" + secs + ")");
	      } else {
	        pageTitle = (results.size() + " matches for \"" + request.getParameter("query") + "\" (" + secs + ")");
	      }
	      // Categories are renumbered 0, 1, 2 and so on, replacing their random UUIDs with stable
	      // indexes. totalAppMatches adds up each category's device count, so a device that
	      // matches two apps counts twice. The set counts it once. For example, app A on devices
	      // {1,2} and app B on {2} give a total of 3 but 2 unique.
	      int totalAppMatches = 0;
	      int i = 0;
	      Set<Integer> uniqueComputerIDs = new HashSet<Integer>();
	      for (SearchResultCategory app : results) {
	        app.setUID(i++);
	        totalAppMatches += app.getMobileDeviceIDs().size();
	        for (Integer id : app.getMobileDeviceIDs()) {
	          uniqueComputerIDs.add(id);
	        }
	      }
	      Date collectionStartTime = new Date();
	      // Overviews are fetched once per distinct device ID collected above, not once per
	      // category hit.
	      List<MobileDevice> mobileDevices = MobileDeviceHelper.getDefaultInstance().lookupMobileDeviceOverviews(new ArrayList(uniqueComputerIDs));
	      
	      // Devices are grouped per building and per department, using the equals and hashCode of
	      // those classes as keys. Inside each group, app categories are keyed by their full name.
	      Map<Building, Map<String, SearchResultCategory>> assetsByBuilding = new HashMap();
	      Map<Department, Map<String, SearchResultCategory>> assetsByDepartment = new HashMap();
	      for (MobileDevice device : mobileDevices)
	      {
	        Department d = device.getLocationInformation().getDepartment();
	        Building b = device.getLocationInformation().getBuilding();
	        // A blank building or department name is replaced on the device's own objects.
	        // Unassigned devices then group and display under "No Building" or "No Department".
	        if (b.getName().equals("")) {
	          b.setName("No Building");
	        }
	        if (d.getName().equals("")) {
	          d.setName("No Department");
	        }
	        if (!assetsByBuilding.containsKey(b)) {
	          assetsByBuilding.put(b, new HashMap<String, SearchResultCategory>());
	        }
	        if (!assetsByDepartment.containsKey(d)) {
	          assetsByDepartment.put(d, new HashMap<String, SearchResultCategory>());
	        }
	        Map<String, SearchResultCategory> assetsForBuilding = assetsByBuilding.get(b);
	        Map<String, SearchResultCategory> assetsForDepartment = assetsByDepartment.get(d);
	        // For each category that contains this device, the shared category is added to the
	        // device's search results. A clone, which starts with no IDs, is placed in the
	        // building and department maps when that full name is new. When the name already
	        // exists there, the device ID is added to the existing entry.
	        for (SearchResultCategory app : results) {
	          if (app.getMobileDeviceIDs().contains(device.getID()))
	          {
	            SearchResultCategory appResult = app.getClone();
	            device.getSearchResults().add(app);
	            if (!assetsForBuilding.containsKey(appResult.getFullName())) {
	              assetsForBuilding.put(appResult.getFullName(), appResult);
	            } else {
	              SearchResultCategory existing = (SearchResultCategory)assetsForBuilding.get(appResult.getFullName());
	              existing.mobileDeviceIDs.add(device.getID());
	            }
	            if (!assetsForDepartment.containsKey(appResult.getFullName())) {
	              assetsForDepartment.put(appResult.getFullName(), appResult);
	            } else {
	              SearchResultCategory existing = (SearchResultCategory)assetsForDepartment.get(appResult.getFullName());
	              existing.mobileDeviceIDs.add(device.getID());
	            }
	            // This puts the device ID into the fresh clone. That matters only where the clone
	            // was just stored in a map. For example, if the building map already had the name
	            // but the department map did not, the department entry receives the ID here.
	            appResult.getMobileDeviceIDs().add(device.getID());
	          }
	        }
	      }
	      // Only the devices that matched some app are passed in, with the same title and headings
	      // as the device-search path.
	      MobileDeviceSearchResult mobileDeviceSearchResult = new MobileDeviceSearchResult(user);
	
	      mobileDeviceSearchResult.initialize(mobileDevices, pageTitle, user.getDefaultMobileDeviceHeadings());
	      
	      jamfLog.debug("Collection calculation took: " + DateUtils.getElapsedTime(collectionStartTime));
	      // These attributes feed the asset results JSP selected below: the grouped maps, the
	      // device list, both match counts and the ungrouped categories.
	      request.setAttribute("assetsByBuilding", assetsByBuilding);
	      request.setAttribute("assetsByDepartment", assetsByDepartment);
	      
	      request.setAttribute("allMatchingMobileDevices", mobileDevices);
	      request.setAttribute("totalAppMatches", Integer.valueOf(totalAppMatches));
	      request.setAttribute("uniqueMatches", Integer.valueOf(uniqueComputerIDs.size()));
	      request.setAttribute("searchResults", results);
	      includePageListObjects = "mobileDeviceAssetSearchResults.jsp";
	      return 0;
	    }
	    // A cached result with an empty device list is inflated on demand before display. A uuid
	    // that the user has no result for returns 400.
	    if (request.getParameter("uuid") != null)
	    {
	      MobileDeviceSearchResult mobileDeviceSearchResult = user.getMobileDeviceSearchResult(request.getParameter("uuid"));
	      if (mobileDeviceSearchResult != null)
	      {
	        if (mobileDeviceSearchResult.getMobileDevices().isEmpty()) {
	          mobileDeviceSearchResult.inflateMobileDevices();
	        }
	        request.setAttribute("mobileDeviceSearchResult", mobileDeviceSearchResult);
	        includePageListObjects = "mobileDeviceSearchResults.jsp";
	        pageTitle = mobileDeviceSearchResult.getTitle();
	        return 0;
	      }
	      return 400;
	    }
	    prepareListViewObjects();
	    return 3;
	  }
	  
	  /**
	   * Fills the list view with every saved advanced mobile device search under a single "Name"
	   * heading. It also replaces targetObject with a new search object, which makes the page
	   * title that search type's readable name.
	   */
	  private void prepareListViewObjects()
	  {
	    listHeadings.add("Name");
	    for (AdvancedMobileDeviceSearch acsList : AdvancedMobileDeviceSearchHelper.getMobileDeviceSearches()) {
	      listObjects.add(acsList);
	    }
	    pageTitle = new AdvancedMobileDeviceSearch().getHumanReadableName();
	    targetObject = new AdvancedMobileDeviceSearch();
	  }
	  
	  /**
	   * The "v" parameter chooses extra data: "history" loads location history, "management" loads
	   * groups and scoped content, and any other value loads neither. It then flags a pending
	   * location request, adds field warnings and returns 2.
	   */
	  protected int prepareObjectView()
	  {
	    if (request.getParameter("v") != null)
	    {
	      if (request.getParameter("v").equals("history")) {
	        lookupHistory();
	      } else if (request.getParameter("v").equals("management")) {
	        lookupManagement();
	      }
	    }
	    
	    // The JSP receives DeviceLocationPending only when MDMHelper reports a DeviceLocation
	    // command pending for this device.
	    if (MDMHelper.isCommandPendingNotError(MDMCommand.DeviceLocation, -1, device))
	    {
	      request.setAttribute("DeviceLocationPending", "true");
	    }
	    prepareObjectChangeWarnings();
	
	    request.setAttribute("ACTION_USE_BROWSER_BACK_FUNCTION", "ACTION_USE_BROWSER_BACK_FUNCTION");
	    return 2;
	  }
	
	
	/**
	 * For each enabled HclSettings entry, works out which inventory field it watches. An extension
	 * attribute setting yields that attribute's identifier, a location setting yields its column's
	 * field, and any other type yields none. Each field found gets a request attribute named field
	 * plus "Warning" that holds the notice text.
	 */
	private void prepareObjectChangeWarnings()
	{
		for (HclSettings settings : SpringBridge.beans().getHclSettingsHelper().getAllEnabledHclSettings())
		{
			String field = null;
			switch (settings.getHclFieldType())
			{
				case ExtensionAttribute: {
					MobileDeviceExtensionAttribute ea = MobileDeviceExtensionAttributeHelper.getMobileDeviceExtensionAttributeByID(settings.getDeviceInventoryField());
					field = ea.getIdentifier();
					break;
				}
				case Location: {
					UserAndLocationColumn column = UserAndLocationColumn.fromValue(settings.getDeviceInventoryField());
					field = column.getField();
					break;
				}
				default:
					break;
			}
			
			if (StringUtils.isNotEmpty(field))
			{
				request.setAttribute(field + "Warning", "Changing the inventory information could prevent the mobile device from receiving commands.");
			}
		}
	}
	
	/**
	 * Picks the map provider from the browser's User-Agent header. A missing header counts as not
	 * supporting Apple Maps, so the Google Maps link is used.
	 */
	public static String getLostModeLocationLink(MobileDevice md, HttpServletRequest req)
	{
		String userAgent = req.getHeader("User-Agent");			
		boolean appleMapsSupported = isAppleMapsSupported(userAgent);
		return getLostModeLocationLink(md, appleMapsSupported);
	}
	  
	/**
	 * Until the device has reported a lost-mode location, this returns plain text. After that, it
	 * builds an anchor that queries latitude,longitude, for example "?q=45.1,-93.2". Both
	 * coordinates and the label are HTML-encoded before insertion. The Apple Maps link opens in
	 * the same window; the Google Maps link opens a new one.
	 */
	protected static String getLostModeLocationLink(MobileDevice md, boolean appleMapsSupported)
	{
		if (!md.isLostModeLocationCollected())
		{
			return "Waiting for device";
		}
		else
		{
			StringBuilder sb = new StringBuilder();
			if (appleMapsSupported)
			{
				sb.append("<a href=\"");
				sb.append("http://maps.apple.com/");
			}
			else
			{
				sb.append("<a target=\"_blank\" href=\"");
				sb.append("https://www.google.com/maps/");
			}
			sb.append("?q="); 
			sb.append(HTMLEncoding.encodeHTML(md.getLostLocationLatitude()));
			sb.append(",");
			sb.append(HTMLEncoding.encodeHTML(md.getLostLocationLongitude()));
			sb.append("\">");
			sb.append(HTMLEncoding.encodeHTML(md.getLostModeLocationForDisplay()));
			sb.append("</a>");
			return sb.toString();
		}
	}
	
	/**
	 * ClearPending and ClearFailed cancel the commands through MDMHelper and then empty the
	 * device's in-memory lists, so the redisplayed page matches without a reload. Any other action
	 * only redisplays the page, and this method always returns 2.
	 */
	protected int respondToCustomAction()
	{
	    if (userAction.equals("ClearPending"))
	    {
	      MDMHelper.cancelAllPendingCommands(device);
	      device.getPendingCommands().clear();
	    }
	    else if (userAction.equals("ClearFailed"))
	    {
	      MDMHelper.cancelAllFailedCommands(device);
	      device.getFailedCommands().clear();
	    }
	
	    prepareObjectView();
	    return 2;
	  }
	  
	  /**
	   * Only OS X and iOS user agents with a detected version can return true. VersionUtils
	   * compares the version against "10.9" for OS X and "6" for iOS. A null agent, an unknown
	   * version or any other OS family gives false.
	   */
	  protected static boolean isAppleMapsSupported(String userAgent)
	  {
	    if (userAgent == null) return false;
	    boolean appleMapsSupported = false;
	    OperatingSystem os = UADetectorServiceFactory.getResourceModuleParser().parse(userAgent).getOperatingSystem();
	    boolean isOSX = os.getFamily().equals(OperatingSystemFamily.OS_X);
	    boolean isiOS = os.getFamily().equals(OperatingSystemFamily.IOS);
	    boolean isVersionKnown = !os.getVersionNumber().equals(VersionNumber.UNKNOWN);
	    
	    if (isVersionKnown) {
	      if (isOSX) {
	        appleMapsSupported = VersionUtils.isVersionGreaterThanOrEqual("10.9", os.getVersionNumber().toVersionString());
	      }
	      if (isiOS) {
	        appleMapsSupported = VersionUtils.isVersionGreaterThanOrEqual("6", os.getVersionNumber().toVersionString());
	      }
	    }
	    return appleMapsSupported;
	  }
	  
	  /**
	   * The standard edit form has nothing to apply here, since device edits arrive through the
	   * AJAX actions. Returning true lets the caller proceed.
	   */
	  protected boolean readObjectChangesFromRequest()
	  {
	    return true;
	  }
	  
	  /**
	   * The create link opens the advanced search page with id=-1 and o=c instead of a device
	   * form, because devices are not created from this page.
	   */
	  protected void createDynamicURLs()
	  {
	    createURL = (new AdvancedMobileDeviceSearchHTMLResponse().getRespondToURI() + "?id=-1&o=c");
	  }
	  
	  /**
	   * The flag is set to false only when the user lacks read rights on advanced searches. When
	   * the user has those rights, the attribute is left unset.
	   */
	  public void doPrivilegeChecks()
	  {
	    if (!user.isPrivileged(new AdvancedMobileDeviceSearch().getPrivilegeRead())) {
	      request.setAttribute("isPrivilegedForAdvancedSearchRead", Boolean.valueOf(false));
	    }
	  }
	
	/**
	 * Builds a map from attribute ID to a clone holding the submitted value, without touching the
	 * device's own attributes. Only pop-up menu and text types are read, and only when the request
	 * has a parameter named by the attribute's identifier. A request without such parameters
	 * yields an empty map.
	 */
	protected Map<Integer, MobileDeviceExtensionAttribute> readExtensionAttributesForSection(String section)
	{
		Map<Integer, MobileDeviceExtensionAttribute> updatedExtensionAttributes = new HashMap<Integer, MobileDeviceExtensionAttribute>();
		for (MobileDeviceExtensionAttribute dea : device.getExtensionAttributesForSection(section))
		{
			MobileDeviceExtensionAttribute ea = dea.getClone();
			if (ea.getType() == ComputerExtensionAttribute.TYPE_POPUP_MENU || ea.getType() == ComputerExtensionAttribute.TYPE_TEXT)
			{
				if (request.getParameter(ea.getIdentifier()) != null)
				{
					ea.setValueOnClient(request.getParameter(ea.getIdentifier()));
					updatedExtensionAttributes.put(ea.getID(), ea);
				}
			}
		}
		return updatedExtensionAttributes;
	}
  
  	
	/**
	 * Returns true if the extension attributes were updated
	 */
	private boolean updateExtensionAttributesForSection(Map<Integer, MobileDeviceExtensionAttribute> eas, String section, Document xmldoc, Element root)
	{
		// Walks the device's attributes for the section and skips any that were not submitted. A
		// changed value is copied onto the device's own attribute. Every submitted value is echoed
		// into the XML, changed or not. All changes are saved in one updateExtensionAttributes
		// call, and the true result tells callers to recalculate.
		boolean shouldSave = false;
		for (MobileDeviceExtensionAttribute dea : device.getExtensionAttributesForSection(section))
		{
			MobileDeviceExtensionAttribute ea = eas.get(dea.getID());
			if (ea == null)
			{
				continue;
			}
			if (!StringUtils.equals(ea.getValueOnClient(), dea.getValueOnClient()))
			{
				dea.setValueOnClient(ea.getValueOnClient());
				shouldSave = true;
			}
			XMLUtils.addElementToDocument(xmldoc, root, ea.getIdentifier(), ea.getValueOnClient());
		}
		if (shouldSave)
		{
			MobileDeviceHelper.updateExtensionAttributes(device);
		}
		return shouldSave;
	}
	
	/**
	 * Returns true if the extension attributes were updated
	 */
	private boolean updateExtensionAttributesForSection(String section, Document xmldoc, Element root)
	{
		// Reads the submitted values and applies them in one step, for callers that need no
		// confirmation between the two.
		Map<Integer, MobileDeviceExtensionAttribute> eas = readExtensionAttributesForSection(section);
		return updateExtensionAttributesForSection(eas, section, xmldoc, root);
	}
  
  /**
   * Dispatches on ajaxAction, and the first matching branch handles the request. Names that match
   * no branch go to the icon responder, and anything it does not claim returns 400. Most branches
   * return 0 after writing XML elements under root.
   */
  public int respondToAJAXRequest(Document xmldoc, Element root)
  {
	// The icon responder is built up front but is consulted only after every named action has
	// failed to match.
	IconAjaxResponder iconAjaxResponder = new IconAjaxResponder();
    if (ajaxAction.equals(AJAX_ACTION_UPDATE_GENERAL))
    {
    	// When the site check reports an error, the method returns before any general field is
    	// changed or saved.
    	boolean hasError = applySiteAddedWarningForGeneral(xmldoc, root, request, device);
    	if (hasError)
    	{
    		return 0;
    	}
    	
  		// The asset tag and Apple TV password are touched only if either differs from the request.
  		// The null checks stop a missing parameter from clearing a stored value.
  		if (!device.getAssetTag().equals(request.getParameter(FIELD_ASSET_TAG)) || !device.getTvPassword().equals(request.getParameter(FIELD_APPLETV_PASSWORD)))
  		{    
  			if (request.getParameter(FIELD_ASSET_TAG) != null) {
  	          device.setAssetTag(request.getParameter(FIELD_ASSET_TAG));
  	        }
  			if (null != request.getParameter(FIELD_APPLETV_PASSWORD)) {
  				device.setTvPassword(request.getParameter(FIELD_APPLETV_PASSWORD));
  	        }
  		}
  		// Echo the stored asset tag and Apple TV password back so the page shows the saved values
  		XMLUtils.addElementToDocument(xmldoc, root, FIELD_ASSET_TAG, device.getAssetTag());
  		XMLUtils.addElementToDocument(xmldoc, root, FIELD_APPLETV_PASSWORD, device.getTvPassword());
	         
  		// The site ID must be numeric or parseInt throws. An ID with no site stores that null
  		// lookup result and echoes "None". A real site also refreshes the device's site
  		// dependencies under the device's assigned user.
  		if (request.getParameter(FIELD_SITE) != null)
        {
          Site site = SiteHelper.getSiteByID(Integer.parseInt(request.getParameter(FIELD_SITE)));
          
          SiteHelper.updateSiteForObject(device, new Site[] { site });
          if (site == null)
          {
            XMLUtils.addElementToDocument(xmldoc, root, FIELD_SITE, "None");
          }
          else
          {
            device.getSiteDependencies().processSiteDependencies(UserHelper.getUserForObject(device), new SiteChangeAction(device), SiteDependency.SiteDependencyTrigger.SiteRefresh);
            
            XMLUtils.addElementToDocument(xmldoc, root, FIELD_SITE, site.getName());
          } 
        }
        
      	// If FIELD_DEVICE_NAME_TYPE is present, the name becomes admin-managed with the submitted
      	// value. If it is absent, the name becomes user-managed with no fixed value.
      	if (request.getParameter(FIELD_DEVICE_NAME_TYPE) != null)
      	{
	        String deviceName = request.getParameter(FIELD_DEVICE_NAME);
	        // Setting name to blank results in name reverting to pre existing managed name
	        if (deviceName.trim().equals("")) {
	        	deviceName = device.getManagedName();
	        }
	        DeviceName dn = new DeviceName();
	        dn.setDeviceNameType(DeviceNameType.AdminManaged);
	        dn.setDeviceNameValue(deviceName);
	        device.setDeviceName(dn);
	        
	        // A DeviceName command is queued and a check-in push sent only when the chosen name
	        // differs from the device's current name. For example, "Cart-12" against a current
	        // "iPad 5" queues the command.
	        if (!device.getName().equals(deviceName))
	        {
		        MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(device.getMDMCapableType());
		        mdmc.setCommand(MDMCommand.DeviceName);
		        mdmc.setDeviceName(deviceName);
		        List<AppleMDMCapable> devices = new LinkedList<AppleMDMCapable>();
		        devices.add(device);
	          	MDMHelper.addToQueue(mdmc, devices, 0);
	          	PushNotificationUtility.sendCheckInNotification(device);
	        }
      	}
      	else
      	{
      		DeviceName dn = new DeviceName();
      		dn.setDeviceNameType(DeviceNameType.UserManaged);
      		device.setDeviceName(dn);
      	}
    	
    	// The general fields are saved before the general-section attributes, so recalculate sees
    	// both. Unlike the hardware and extension attribute branches, this branch recalculates
    	// whether or not an attribute changed.
    	MobileDeviceHelper.getInstance(device).updateGeneral(device);
    	updateExtensionAttributesForSection(MobileDeviceExtensionAttribute.DISPLAY_SECTION_GENERAL, xmldoc, root);
      	MobileDeviceHelper.getInstance(device).recalculate(device);
    	CRUDObjectHistory.addEvent(device, user, "Edited");
      
      return 0;
    }
    
    // The hardware and extension attribute sections only change extension attributes. They
    // recalculate only when a value changed, but they log the history event every time.
    if (ajaxAction.equals(AJAX_ACTION_UPDATE_HARDWARE))
    {
    	if (updateExtensionAttributesForSection(MobileDeviceExtensionAttribute.DISPLAY_SECTION_HARDWARE, xmldoc, root))
    	{
			MobileDeviceHelper.getInstance(device).recalculate(device);
    	}
    	CRUDObjectHistory.addEvent(device, user, "Edited");
    	return 0;
    }
    
    if (ajaxAction.equals(AJAX_ACTION_UPDATE_EXTENSION_ATTRIBUTES))
    {
    	if (updateExtensionAttributesForSection(MobileDeviceExtensionAttribute.DISPLAY_SECTION_EXTENSION_ATTRIBUTES, xmldoc, root))
    	{
			MobileDeviceHelper.getInstance(device).recalculate(device);
    	}
    	CRUDObjectHistory.addEvent(device, user, "Edited");
    	return 0;
    }
    
    if (ajaxAction.equals(AJAX_ACTION_UPDATE_LOCATION))
    {
    	return respondToAjaxUpdateLocation(xmldoc, root);
    }
    
    // FIELD_PURCHASED_OR_LEASED must be present, or equals throws NullPointerException.
    // FIELD_LIFE_EXPECTANCY must be an integer, or parseInt throws. Only the exact value
    // "Purchased" marks the device purchased; any other value means leased.
    if (ajaxAction.equals("AJAX_ACTION_UPDATE_PURCHASING"))
    {
    	PurchasingInformation pi = device.getPurchasingInformation();
    	
    	pi.setPurchased(request.getParameter("FIELD_PURCHASED_OR_LEASED").equals("Purchased"));
    	pi.setPoNumber(request.getParameter("FIELD_PO_NUMBER"));
    	pi.setPoDate(DateUtils.getGCFromRequest(request, "FIELD_PO_DATE"));
    	pi.setVendor(request.getParameter("FIELD_VENDOR"));
    	pi.setWarrantyDate(DateUtils.getGCFromRequest(request, "FIELD_WARRANTY_EXPIRES"));
	    pi.setAppleCareID(request.getParameter("FIELD_APPLE_CARE_ID"));
    	pi.setLeaseDate(DateUtils.getGCFromRequest(request, "FIELD_LEASE_EXPIRES"));
    	pi.setPurchasePrice(request.getParameter("FIELD_PURCHASE_PRICE"));
    	pi.setLifeExpectancy(Integer.parseInt(request.getParameter("FIELD_LIFE_EXPECTANCY")));
    	pi.setPurchasingAccount(request.getParameter("FIELD_PURCHASING_ACCOUNT"));
    	pi.setPurchasingContact(request.getParameter("FIELD_PURCHASING_CONTACT"));
    	
    	// Purchasing-section attributes are applied before the purchasing record is saved. The
    	// saved record is then echoed through the helper so the page shows the stored values.
    	updateExtensionAttributesForSection(MobileDeviceExtensionAttribute.DISPLAY_SECTION_PURCHASING, xmldoc, root);
    	MobileDeviceHelper.getInstance(device).updatePurchasingInformation(device);
    	PurchasingInformationHelper.addPurchasingToXML(pi, xmldoc, root, request);
    	
    	CRUDObjectHistory.addEvent(device, user, "Edited Purchasing");
    	return 0;
    }
    
    if (ajaxAction.equals(AJAX_ACTION_GSX_LOOKUP))
    {
    	// Personal devices and devices with a blank serial number skip the warranty lookup and
    	// return 0 with no elements added.
    	if (device.isPersonal() || StringUtils.isBlank(device.getSerialNumber())) {
    		return 0;
    	}
    	
		GSXService gsxService = GSXService.getInstance();
		GSXSession gsxSession = null;
		try
		{
			// A session is opened for each lookup. The finally block closes it even after a
			// failure or the early return, and it passes null if openSession itself threw.
			gsxSession = gsxService.openSession();
			WarrantyResponse detail = gsxService.getWarranty(gsxSession, device.getSerialNumber());
			PurchasingInformation pi = device.getPurchasingInformation();
			
			// The AppleCare element is always written. A blank reference becomes a single space,
			// so the page still overwrites the field.
			if (StringUtils.isNotBlank(detail.getWarrantyReferenceNo())) {
				XMLUtils.addElementToDocument(xmldoc, root, FIELD_APPLE_CARE_ID, detail.getWarrantyReferenceNo());
			} else {
				XMLUtils.addElementToDocument(xmldoc, root, FIELD_APPLE_CARE_ID, " ");
			}
			
			// A parseable estimated purchase date is split at its slashes and "20" is put before
			// the year part. For example, "06/15/14" becomes month "06", day "15" and year "2014".
			// An unparseable date sends -1 for all three parts.
			String poDateString = detail.getEstimatedPurchaseDate();
			Date poDate = GSXUtils.appleGSXDateFormat(poDateString);
			if (poDate != null)
			{
				pi.setPoDate(poDate);
				int pos1 = poDateString.indexOf("/");
				int pos2 = poDateString.indexOf("/",pos1 + 1);
				String month = poDateString.substring(0, pos1);
				String day = poDateString.substring(pos1 + 1, pos2);
				String year = "20" + poDateString.substring(pos2 + 1);
				XMLUtils.addDateToDocument(xmldoc, root, FIELD_PO_DATE, month, day, year);
			}
			else
			{
				 XMLUtils.addDateToDocument(xmldoc, root, FIELD_PO_DATE, "-1", "-1", "-1");
			}
			
			// The warranty date is the later of the coverage end and the contract coverage end. It
			// is formatted as MM/dd/yyyy and split the same way, so 9 March 2016 sends "03", "09"
			// and "2016". This branch changes pi in memory but calls no save method.
			String ced = detail.getCoverageEndDate();
			String cced = detail.getContractCoverageEndDate();
			Date d1 = GSXUtils.appleGSXDateFormat(ced);
			Date d2 = GSXUtils.appleGSXDateFormat(cced);
			Date latestDate = GSXUtils.getLatestDate(d1, d2);
			if (latestDate != null)
			{
				String warrantyDateString = new SimpleDateFormat("MM/dd/yyyy").format(latestDate);
				pi.setWarrantyDate(latestDate);
				int pos1 = warrantyDateString.indexOf("/");
				int pos2 = warrantyDateString.indexOf("/",pos1 + 1);
				String month = warrantyDateString.substring(0, pos1);
				String day = warrantyDateString.substring(pos1 + 1, pos2);
				String year = warrantyDateString.substring(pos2 + 1);
				XMLUtils.addDateToDocument(xmldoc, root, FIELD_WARRANTY_EXPIRES, month, day, year);
			}
			else
			{
				XMLUtils.addDateToDocument(xmldoc, root, FIELD_WARRANTY_EXPIRES, "-1", "-1", "-1");
			}
			
			return 0;
		}
		catch (Exception e)
		{
			// Any exception is reported as a "failure" element holding its message, and the
			// request still returns 0.
			XMLUtils.addElementToDocument(xmldoc, root, "failure", e.getMessage());
			return 0;
		}
		finally
		{
			gsxService.closeSession(gsxSession);
		}
    }
    
    // The attachment is identified only by its numeric ID. lastSideTab makes the reloaded page
    // open on the Attachments tab.
    if (ajaxAction.equals(AJAX_ACTION_DELETE_ATTACHMENT))
    {
    	FileAttachment attachment = new FileAttachment();
      attachment.setID(Integer.parseInt(request.getParameter("attachmentID")));
      session.setAttribute("lastSideTab", "Attachments");
      SpringBridge.beans().getFileAttachmentHelper().unassignAttachmentToObject(attachment, device);
      return 0;
    }
    
    // Searches every directory server for the username. After user migration, local users matching
    // *username* are merged in. A local user also found in the directory list is merged into that
    // entry and emitted later. A local-only user is emitted at once with this device's building,
    // department and room. uniqueUsers prevents a username from being emitted twice. Example:
    // local {ann, bob} and directory {bob, cy} emit ann, then bob (merged), then cy.
    if (ajaxAction.equals(AJAX_ACTION_USERNAME_LOOKUP))
    {
    	String username = request.getParameter(FIELD_USERNAME);
    	List<String> uniqueUsers = new ArrayList<String>();
    	List<LocationInformation> ldapUsers = LDAPLookupHelper.searchForUserLocationInAllServers(username, true, false);
    	if (UserMigrationHelper.hasUserMigrationOccurred()) {
    		List<String> searchTerms = CollectionUtils.arrayListWithObjects("*" + username + "*");
    		List<User> matchingUsers = UserHelper.getUsersBySimpleSearch(currentSite, searchTerms, user);
    		for (User u : matchingUsers) {
    			if (!uniqueUsers.contains(u.getUsername())) {
    				boolean found = false;
    				for (LocationInformation info : ldapUsers) {
    					if (info.getUsername().equals(u.getUsername())) {
    						info.mergeUser(u);
    						found = true;
    						break;
    					}
    				}
    				if (!found) {
    					LocationInformation li = new LocationInformation();
    					li.setUsername(u.getUsername());
    					li.setBuilding(device.getLocationInformation().getBuilding());
    					li.setDepartment(device.getLocationInformation().getDepartment());
    					li.setRoom(device.getLocationInformation().getRoom());
    					
    					li.mergeUser(u);
    					Element userElement = xmldoc.createElementNS(null, "user");
    			        XMLUtils.addLocationToXML(li, xmldoc, userElement);
    			        root.appendChild(userElement);
    			        uniqueUsers.add(u.getUsername());
    				}
    			}
    		}
    	}
    	// Inside this loop, the name user refers to the directory entry and hides the logged-in
    	// user field.
    	for (LocationInformation user : ldapUsers) {
    		if (!uniqueUsers.contains(user.getUsername())) {
	  	        Element userElement = xmldoc.createElementNS(null, "user");
	  	        XMLUtils.addLocationToXML(user, xmldoc, userElement);
	  	        root.appendChild(userElement);
	  	        uniqueUsers.add(user.getUsername());
    		}
    	}
    	return 0;
    }
    
    if (ajaxAction.equals(AJAX_ACTION_SEND_MDM_COMMAND))
    {
    	// Determine which API command to run
    	String commandName = request.getParameter("command");
    	
    	// Whether a command was issued to the device
    	boolean issuedCommand = false;
    	
    	// The MDM command to process
    	MDMCommand command = MDMCommand.fromString(commandName);
    	
    	// Stores all the information we need to add the command to the database
    	AbstractCommand mdmCommand = null;
    	
    	// The lock message and phone number come straight from the request and may be null if they
    	// were not sent.
    	if (command == MDMCommand.DeviceLock)
		{
    		// Capture the additional parameters from the request
    		String lockMessage = request.getParameter("lockmessage");
    		String phoneNumber = request.getParameter("phonenumber");
    		
    		// Create the command xml
    		AbstractCommand lockCommand = new LockCommand(device.getMDMCapableType(), "", lockMessage, phoneNumber);
    		mdmCommand = CommandFactory.createCommand(device.getMDMCapableType(), lockCommand, MDMCommand.DeviceLock, device.getId(), 0);
    		issuedCommand = true;
		}
    	else if (command == MDMCommand.UpdateInventory)
		{
    		mdmCommand = CommandFactory.createCommand(device.getMDMCapableType(), MDMCommand.UpdateInventory, device.getId());
    		issuedCommand = true;
		}
    	else if (command == MDMCommand.EraseDevice)
		{
			// If activation lock is enabled and a bypass code is known, clear the lock when requested
			if (device.isActivationLockEnabled())
			{
    			// The activation lock is cleared only when it is enabled, a bypass code is stored
    			// and clearActiviationLock is "true"; a missing parameter reads as false. If
    			// clearing fails, the method returns 400 with the service status and message, and
    			// no erase is queued.
    			if (!StringUtils.isEmpty(device.getActivationLockBypassCode()))
    			{
		    		// Clear the activation lock
		    		Boolean doClear = Boolean.valueOf(request.getParameter("clearActiviationLock"));
		    		if (doClear)
		    		{
			    		ActivationLockResponse lockResponse = ActivationLockService.clearActivationLock(device);
			    		if (!lockResponse.isSuccess())
			    		{
		            		XMLUtils.addElementToDocument(xmldoc, root, "command", commandName);
		            		XMLUtils.addElementToDocument(xmldoc, root, "responseStatus", lockResponse.getStatus());
		            		XMLUtils.addElementToDocument(xmldoc, root, "responseMessage", lockResponse.getMessage());
		            		return 400;
		    	    	}
		    		}
    			}
			}
			
			// Clear the device
    		mdmCommand = CommandFactory.createCommand(device.getMDMCapableType(), MDMCommand.EraseDevice, device.getId());
    		issuedCommand = true;
		}
    	else if (command == MDMCommand.UnmanageDevice)
    	{
    		mdmCommand = CommandFactory.createCommand(device.getMDMCapableType(), MDMCommand.UnmanageDevice, device.getId());
    		issuedCommand = true;
    	}
    	else if (command == MDMCommand.MarkAsUnmanaged)
    	{
    		// MarkAsUnmanaged queues nothing and deletes the management data directly.
    		// issuedCommand stays false, so no push is sent and this branch echoes the command
    		// name itself.
    		MobileDeviceHelper.getInstance(device).deleteManagementInformation(device, false);
    		XMLUtils.addElementToDocument(xmldoc, root, "command", commandName);
    	}
    	else if (command == MDMCommand.CorporateWipe)
    	{
    		// CorporateWipe queues an UnmanageDevice command, created with the iPhone capable type
    		// whatever the device's own type is.
    		mdmCommand = CommandFactory.createCommand(MDMCapableType.iPhone, MDMCommand.UnmanageDevice, device.getId());
    		issuedCommand = true;
    	}
    	else if (command == MDMCommand.MarkAsCorporateWipe)
    	{
    		MobileDeviceHelper.getInstance(device).deleteManagementInformation(device, false);
    		XMLUtils.addElementToDocument(xmldoc, root, "command", commandName);
    	}
    	else if (command == MDMCommand.ClearPasscode)
		{
    		// Capture the additional parameters from the request
    		String passcode = request.getParameter("passcode");
    		
    		// Create the command xml
    		AbstractCommand clearCommand = new ClearPasscodeCommand(device.getMDMCapableType(), passcode);
    		mdmCommand = CommandFactory.createCommand(device.getMDMCapableType(), clearCommand, MDMCommand.ClearPasscode, device.getId(), 0);
    		issuedCommand = true;
		}
		else if (command == MDMCommand.ClearRestrictionsPassword)
		{
    		// Create the command xml
    		AbstractCommand clearCommand = new ClearRestrictionsPasswordCommand(device.getMDMCapableType());
    		mdmCommand = CommandFactory.createCommand(device.getMDMCapableType(), clearCommand, MDMCommand.ClearRestrictionsPassword, device.getId(), 0);
    		issuedCommand = true;
		}
    	else if (command.name().startsWith(MDMCommand.Settings.getCommandName()))
    	{
    		mdmCommand = CommandFactory.createCommand(device.getMDMCapableType(), command, device.getId());
    		issuedCommand = true;
    	}
    	else if (command == MDMCommand.RequestMirroring)
		{
    		mdmCommand = CommandFactory.createCommand(device.getMDMCapableType(), command, device.getId());
    		issuedCommand = true;
		}
    	else if (command == MDMCommand.StopMirroring)
		{
    		mdmCommand = CommandFactory.createCommand(device.getMDMCapableType(), command, device.getId());
    		issuedCommand = true;
		}
    	else if (command == MDMCommand.BlankPush)
		{
    		// BlankPush leaves mdmCommand null. The insert step below treats null as success, so
    		// only a check-in push is sent.
    		issuedCommand = true;
		}
		else if (command == MDMCommand.DeviceName)
		{
			// The name type must parse as an integer, and determineDeviceName resolves the final
			// name against this device. Any exception is logged, and issuedCommand stays false, so
			// nothing is queued or echoed.
			try
			{
				String deviceNameType = request.getParameter("devicenametype");
				String deviceName = request.getParameter("devicename");
				
				AbstractCommand deviceNameCommand = new DeviceNameCommand(device.getMDMCapableType(), DeviceName.determineDeviceName(
				   DeviceNameType.fromValue(Integer.parseInt(deviceNameType)), deviceName, device).getDeviceNameValue());
				mdmCommand = CommandFactory.createCommand(device.getMDMCapableType(), deviceNameCommand, MDMCommand.DeviceName, device.getId(), 0);
				issuedCommand = true;
			} 
			catch (Exception e)
			{
				jamfLog.error("There was a problem sending the DeviceName command", e);
			}
		}
		else if (command == MDMCommand.Wallpaper)
		{
    		// Capture the additional parameters from the request
    		String wallpaperSetting = request.getParameter("wallpapersetting");
    		// The wallpaper must have been uploaded into the session first; without it the request
    		// gets 400. An icon with ID -1 has not been stored yet, so it is created first and the
    		// command uses its new ID.
    		Icon wallpaper = (Icon) session.getAttribute("UPLOADED_WALLPAPER");
    		
    		if (wallpaper == null)
    		{
    			XMLUtils.addElementToDocument(xmldoc, root, "command", commandName);
				XMLUtils.addElementToDocument(xmldoc, root, "responseMessage", "No wallpaper image selected");
    			return 400;
    		}
    		if (wallpaper.getID() == -1) {
    			wallpaper.create(null);
    		}
    		
    		// Create the command xml
    		AbstractCommand wallpaperCommand = new WallpaperCommand(device.getMDMCapableType(), wallpaper.getID(), wallpaperSetting);
    		mdmCommand = CommandFactory.createCommand(device.getMDMCapableType(), wallpaperCommand, MDMCommand.Wallpaper, device.getID(), 0);
    		issuedCommand = true;
    		
    		// The upload is removed from the session after use, so the next wallpaper command
    		// needs a fresh upload.
    		session.removeAttribute("UPLOADED_WALLPAPER");
		}
    	else if (command == MDMCommand.DisableLostMode)
		{
    		// Disabling lost mode clears the enabled date to 0 and saves at once. It also casts
    		// the device to MobileIOSDevice, which throws ClassCastException for any other device
    		// type.
    		mdmCommand = CommandFactory.createCommand(device.getMDMCapableType(), MDMCommand.DisableLostMode, device.getId());
    		device.setLostModeEnabledDate(0L);
    		new MobileIOSDeviceHelper().update(((MobileIOSDevice) device));
    		issuedCommand = true;
		}
    	else if (command == MDMCommand.DeleteUser)
		{
    		// Capture the additional parameters from the request
    		String managedAppleId = request.getParameter("managedAppleId");
    		// force reads as false when it is missing. A blank managed Apple ID returns 400 before
    		// any command is built.
    		boolean forceDelete = Boolean.valueOf(request.getParameter("force"));
    		
    		if (!StringUtils.isNotBlank(managedAppleId))
    		{
    			XMLUtils.addElementToDocument(xmldoc, root, "command", commandName);
        		XMLUtils.addElementToDocument(xmldoc, root, "responseMessage", "Managed Apple ID may not be blank for Delete User command.");
    			return 400;
    		}
    		
    		MobileDeviceManagementCommand deleteUserCommand = new DeleteUserCommand(device, managedAppleId, forceDelete);
    		mdmCommand = CommandFactory.createCommand(device.getMDMCapableType(), deleteUserCommand, MDMCommand.DeleteUser, device.getID(), 0);
    		issuedCommand = true;
		}
    	else if (command == MDMCommand.LogOutUser)
		{
    		LogOutUserCommand logoutCommand = new LogOutUserCommand(device.getMDMCapableType());
    		mdmCommand = CommandFactory.createCommand(device.getMDMCapableType(), logoutCommand, MDMCommand.LogOutUser, device.getID(), 0);
    		issuedCommand = true;
		}
    	else if (command == MDMCommand.EnableLostMode)
		{
    		// Capture the additional parameters from the request
    		String lostMessage = request.getParameter("lostMessage");
    		String lostPhone = request.getParameter("lostPhone");
    		String lostFootnote = request.getParameter("lostFootnote");
    		
			// The lost-mode text and the enabled time are saved on the device before the command
			// is queued. cancelCommand resets the date if the command is later cancelled.
			device.setLostMessage(lostMessage);
			device.setLostPhone(lostPhone);
			device.setLostFootnote(lostFootnote);
			device.setLostModeEnabledDate(new Date());
			new MobileIOSDeviceHelper().update(((MobileIOSDevice) device));
			mdmCommand = CommandFactory.createCommand(device.getMDMCapableType(), MDMCommand.EnableLostMode, device.getId());
    		issuedCommand = true;
		}
		else if (command == MDMCommand.DeviceLocation)
		{
			mdmCommand = CommandFactory.createCommand(device.getMDMCapableType(), MDMCommand.DeviceLocation, device.getId());
			issuedCommand = true;
		}
		
		// Issued commands are inserted, and a null command counts as success. A check-in push
		// follows only on success, and a failed push is only logged. The command name is echoed
		// whenever a command was issued, even if the insert failed. An unmatched command echoes
		// nothing and still returns 0.
		if (issuedCommand)
		{
			boolean commandSuccess = (mdmCommand == null ? true : CommandFactory.insertCommand(mdmCommand, user));
			
			// Log out debug information
			jamfLog.debug("Sending command: " + commandName + " to device: " + device.getName());
			
			if (commandSuccess)
			{
				boolean pushSent = PushNotificationUtility.sendCheckInNotification(device);
				if (!pushSent)
				{
					jamfLog.warn("Failed to send APNS check in notification");
				}
			}
			XMLUtils.addElementToDocument(xmldoc, root, "command", commandName);
		}
      return 0;
    }
    
    // Pending and failed cancellations use the same routine, each with its own list, so the count
    // it echoes refers to that list.
    if (ajaxAction.equals(AJAX_ACTION_CANCEL_MDM_COMMAND_PENDING))
    {
    	return cancelCommand(device.getPendingCommands(), xmldoc, root);
    }
    
    if (ajaxAction.equals(AJAX_ACTION_CANCEL_MDM_COMMAND_FAILED))
    {
    	return cancelCommand(device.getFailedCommands(), xmldoc, root);
    }

	// A non-numeric appId or a missing source returns 400 before anything is deleted. If the
	// delete succeeds, the first app with that ID is removed from the pending or failed list. The
	// response echoes the action or "failed", the appId and, for a known source, the size of the
	// remaining list.
	if (ajaxAction.equals(AJAX_ACTION_CANCEL_APP_INSTALL))
	{
		boolean success = true;
		int appId = -1;
		String source = request.getParameter("source");
		try
		{
			appId = Integer.parseInt(request.getParameter("appId"));
		}
		catch (NumberFormatException e)
		{
			success = false;
		}
		// The &= keeps success false once the ID failed to parse, even when source is present.
		success &= source != null;
		if (!success) return 400;
		success = MDMHelper.deleteMobileDeviceAppInstallCommand(device.getId(), appId);
		if (success)
		{
			if (source.equals("pending"))
			{
				List<InstalledApplication> installedApplications = device.getPendingApplications();
				int idx = -1;
				for (int i=0; i<installedApplications.size(); i++)
				{
					if (installedApplications.get(i).getId() == appId)
					{
						idx = i;
						break;
					}
				}
				if (idx != -1) device.getPendingApplications().remove(idx);
			}
			else if (source.equals("failed"))
			{
				List<InstalledApplication> installedApplications = device.getFailedApplications();
				int idx = -1;
				for (int i=0; i<installedApplications.size(); i++)
				{
					if (installedApplications.get(i).getId() == appId)
					{
						idx = i;
						break;
					}
				}
				if (idx != -1) device.getFailedApplications().remove(idx);
			}
		}
		XMLUtils.addElementToDocument(xmldoc, root, "action", success ? ajaxAction : "failed");
		XMLUtils.addElementToDocument(xmldoc, root, "appId", appId);

		if (source.equals("pending"))
		{
			XMLUtils.addElementToDocument(xmldoc, root, "count", device.getPendingApplications().size());
		}
		else if (source.equals("failed"))
		{
			XMLUtils.addElementToDocument(xmldoc, root, "count", device.getFailedApplications().size());
		}
		
		return 0;
	}

    // Mirrors the app cancellation for eBooks, using ebookId and the device's pending or failed
    // eBook lists.
    if (ajaxAction.equals(AJAX_ACTION_CANCEL_EBOOK_INSTALL))
	{
		boolean success = true;
		int ebookId = -1;
		String source = request.getParameter("source");
		try
		{
			ebookId = Integer.parseInt(request.getParameter("ebookId"));
		}
		catch (NumberFormatException e)
		{
			success = false;
		}
		success &= source != null;
		if (!success) return 400;
		success = EBookDeployment.deleteEBookInstallCommand(device.getId(), ebookId);
		if (success)
		{
			if (source.equals("pending"))
			{            
				List<InstalledEBook> pendingEBooks = device.getPendingEBooks();
				int idx = -1;
				for (int i=0; i<pendingEBooks.size(); i++)
				{
					if (pendingEBooks.get(i).getId() == ebookId)
					{
						idx = i;
						break;
					}
				}
				if (idx != -1) device.getPendingEBooks().remove(idx);
			}
			else if (source.equals("failed"))
			{
				List<InstalledEBook> failedEBooks = device.getFailedEBooks();
				int idx = -1;
				for (int i=0; i<failedEBooks.size(); i++)
				{
					if (failedEBooks.get(i).getId() == ebookId)
					{
						idx = i;
						break;
					}
				}
				if (idx != -1) device.getFailedEBooks().remove(idx);
			}
		}
		XMLUtils.addElementToDocument(xmldoc, root, "action", success ? ajaxAction : "failed");
		XMLUtils.addElementToDocument(xmldoc, root, "ebookId", ebookId);
		
		if (source.equals("pending"))
		{
			XMLUtils.addElementToDocument(xmldoc, root, "count", device.getPendingEBooks().size());
		}
		else if (source.equals("failed"))
		{
			XMLUtils.addElementToDocument(xmldoc, root, "count", device.getFailedEBooks().size());
		}
		
		return 0;
	}
    
    // The bypass code is returned only to users with the view privilege, and each read is written
    // to the audit log. Without the privilege, the request falls through to the later checks.
    if (ajaxAction.equals(AJAX_ACTION_READ_BYPASS_CODE) && user.isPrivileged(PrivilegeHelper.PRIVILEGE_JSS_VIEW_ACTIVATION_LOCK_BYPASS_CODE))
    {
    	XMLUtils.addElementToDocument(xmldoc, root, "code", device.getActivationLockBypassCode());
    	SpringBridge.beans().getJSSAuditHelper().log(request, user, device.new ActivationCodeBypassAuditor(), "Mobile Device Inventory Page");
    	return 0;
    }
    
    // Queues an erase without clearing the activation lock and requires the wipe privilege. The
    // "success" element carries the command name on success or "failed" on failure.
    if (ajaxAction.equals(AJAX_ACTION_CLEAR_LOCK_FAILED_CONTINUE) && user.isPrivileged(PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_WIPE))
    {	
    	String command = MDMCommand.EraseDevice.getCommandName();
		
		// Clear the device
		AbstractCommand mdmCommand = CommandFactory.createCommand(device.getMDMCapableType(), MDMCommand.EraseDevice, device.getId());
		boolean commandSuccess = (mdmCommand == null ? true : CommandFactory.insertCommand(mdmCommand, user));
		
		// Log out debug information
		jamfLog.debug("Sending command: " + command + " to device: " + device.getName());
		
		if (commandSuccess)
		{
			boolean pushSent = PushNotificationUtility.sendCheckInNotification(device);
			if (!pushSent)
			{
				jamfLog.warn("Failed to send APNS check in notification");
			}
		}
		
		XMLUtils.addElementToDocument(xmldoc, root, "success", (commandSuccess ? command : "failed"));
    	return 0;
    }
    
    // Returns JSON for the subcommands of one command. Subcommands whose error code is -1 are
    // skipped. accumulate turns repeated keys into arrays, so two failed app installs give
    // {"Install Application":["x","y"]}. The JSON goes straight to the response with return 1, and
    // any exception returns 400.
    if (ajaxAction.equals(AJAX_ACTION_COMMAND_DETAILS))
    {
    	try
    	{
    		JSONObject commandDetailsWrapper = new JSONObject();
    		JSONObject commandDetails = new JSONObject();
    		
    		Integer commandID = Integer.parseInt(request.getParameter("commandID"));
    		List<BYOProfileSubcommand> subcommands = BYOProfileSubcommandCommandHelper.getSubcommandByCommandID(commandID);
    		
    		for (BYOProfileSubcommand sub : subcommands)
    		{
    			if (sub.getMdmErrorCode() != -1)
    			{
    				String key;
    				if (sub.getApplicationId() != -1) {
    					key = "Install Application";
    				} else {
    					key = "Install Profile";
    				}
    				
    				commandDetails.accumulate(key, sub.getMdmErrorDescription());
    			}
		
				// These puts run inside the loop, so a command with no subcommands produces an
				// empty JSON object.
				commandDetailsWrapper.put("commandID", commandID);
				commandDetailsWrapper.put("subcommandDetails", commandDetails);
    		}

    		response.setContentType("application/json");
    		response.setHeader("Cache-Control", "no-store");
    		String responseString = commandDetailsWrapper.toString();
    		response.getOutputStream().write(responseString.getBytes(EncodingUtils.DEFAULT_CHARSET));
    		
    		return 1;
    	}
    	catch(Exception e)
    	{
    		return 400;
    	}
    }
    
    // The icon responder is the last handler to try before the request is treated as unknown.
    if (iconAjaxResponder.respondsTo(ajaxAction))
    	{
    		int responseStatus = iconAjaxResponder.respondToAjaxRequest(ajaxAction, xmldoc, root, request);
    		return responseStatus;
    	}
    
    jamfLog.debug("Unknown AJAX Request: " + ajaxAction);
    return 400;
    }
  
  /**
   * Builds the new location from building and department IDs, the room and the user fields. After
   * user migration, a non-blank username resolves to a local user, then a directory user, and
   * finally a new User built from the trimmed request fields. A blank username leaves the location
   * without user details. It returns 2 when confirmation is needed and 0 otherwise.
   */
  private int respondToAjaxUpdateLocation(Document xmldoc, Element root)
  {
    LocationInformation location = new LocationInformation();
    
    BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
    location.setBuilding(buildingHelper.getBuildingByID(request.getParameter("FIELD_BUILDING")));
    
    DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
    location.setDepartment(departmentHelper.getDepartmentByID(request.getParameter("FIELD_DEPARTMENT")));
    location.setRoom(request.getParameter("FIELD_ROOM"));
    User u = null;
    if (UserMigrationHelper.hasUserMigrationOccurred()) {
    	String username = request.getParameter("FIELD_USERNAME");
    	if (StringUtils.isNotBlank(username)) {
    		u = UserHelper.getUserByUsername(username);
    		if (u != null) {
    			// When the site check for the found user reports an error, the method returns 0
    			// before anything is saved.
    			boolean hasError = applySiteAddedWarningForEditLocation(xmldoc, root, request, device, u, user);
    	    	if (hasError)
    	    	{
    	    		return 0;
    	    	}
    		}
    		
    		if (u == null) {
    			LDAPObject o = LDAPLookupHelper.lookupUserByUsername(username, device.getExtensionAttributes());
    			if (o != null) {
    				u = o.toUser();
    			} else {
    				u = new User();
    				u.setUsername(StringUtils.trim(request.getParameter("FIELD_USERNAME")));
    				u.setRealname(StringUtils.trim(request.getParameter("FIELD_REAL_NAME")));
    				u.setEmail(StringUtils.trim(request.getParameter("FIELD_EMAIL_ADDRESS")));
    				u.setPhone(StringUtils.trim(request.getParameter("FIELD_PHONE")));
    				u.setPosition(StringUtils.trim(request.getParameter("FIELD_POSITION")));
    			}
    		}
    		if (u != null) {
    			// Fields typed for the device's current user replace the looked-up values, so
    			// edits to that user's name, email, phone or position take effect. The device must
    			// have a non-null user here.
    			if (username.equals(device.getUser().getUsername())) {
		    		u.setRealname(request.getParameter("FIELD_REAL_NAME"));
			        u.setEmail(request.getParameter("FIELD_EMAIL_ADDRESS"));
			        u.setPhone(request.getParameter("FIELD_PHONE"));
			        u.setPosition(request.getParameter("FIELD_POSITION"));
    			}
    			
    			location.setUsername(u.getUsername());
    	    	location.setRealname(u.getRealname());
    	        location.setEmail(u.getEmail());
    	        location.setPhone(u.getPhone());
    	        location.setPosition(u.getPosition());
    		}
    	}
    } else {
    	location.setUsername(request.getParameter("FIELD_USERNAME"));
    	location.setRealname(request.getParameter("FIELD_REAL_NAME"));
        location.setEmail(request.getParameter("FIELD_EMAIL_ADDRESS"));
        location.setPhone(request.getParameter("FIELD_PHONE"));
        location.setPosition(request.getParameter("FIELD_POSITION"));
    }
    boolean needsConfirmation = processUpdateLocation(xmldoc, root, location, u);
    return needsConfirmation ? 2 : 0;
  }
  
  /**
   * If the change needs confirmation and FIELD_CONFIRM_SUBMIT is not "true", only the verification
   * is attached and nothing is saved. The result is needsConfirmation even after a confirmed save,
   * so a confirmed resubmit still makes the caller return 2.
   */
  protected boolean processUpdateLocation(Document xmldoc, Element root, LocationInformation location, User u)
  {
	    MobileDeviceLocationSaveConfirmation saveConfirmation = confirmLocation(location);
	    boolean needsConfirmation = saveConfirmation.needsConfirmation();
	    
	    if (needsConfirmation && !Boolean.parseBoolean(request.getParameter("FIELD_CONFIRM_SUBMIT")))
	    {
	      saveConfirmation.attachSaveVerification(xmldoc, root);
	    }
	    else
	    {
	    	// After migration, the user record is saved before the device-to-user link, so the
	    	// link points at the stored user. Site dependencies are refreshed only when both a
	    	// user and a device site exist.
	    	if (UserMigrationHelper.hasUserMigrationOccurred()) {
	    		if (u != null) {
	    			UserHelper.getInstance().save(u, user);
	    		}
	    		MobileDeviceHelper.getDefaultInstance().updateUser(device, u, location);
	    		if (u != null && device.getSite() != null) {
	    			device.getSiteDependencies().processSiteDependencies(u, new SiteChangeAction(device), 
							SiteDependency.SiteDependencyTrigger.SiteRefresh);
	    		}
	   	    } else {
	   	    	MobileDeviceHelper.getInstance(device).updateLocation(device, location);
	   	    }
	    	handleLocationUpdated(xmldoc, root, location);
	    }
	    
	    return needsConfirmation;
  }
  
    /**
     * The confirmation compares the current location and location-section attributes with the
     * submitted location and the submitted attribute clones.
     */
    protected MobileDeviceLocationSaveConfirmation confirmLocation(LocationInformation location)
    {
    	Map<Integer, MobileDeviceExtensionAttribute> eas = readExtensionAttributesForSection(MobileDeviceExtensionAttribute.DISPLAY_SECTION_LOCATION);
		MobileDeviceLocationSaveConfirmation saveConfirmation = new MobileDeviceLocationSaveConfirmation(
		            device.getLocationInformation(), 
		            location, 
		            device.getExtensionAttributesForSection(MobileDeviceExtensionAttribute.DISPLAY_SECTION_LOCATION),
		            eas
		    		);
        return saveConfirmation;
    }
    
    /**
     * Logs the edit and echoes the saved location as a user element. It then applies the
     * location-section attributes and recalculates only if any changed.
     */
    protected void handleLocationUpdated(Document xmldoc, Element root, LocationInformation location)
    {
	    CRUDObjectHistory.addEvent(device, user, "Edited Location");
	    
	    Element userElement = xmldoc.createElementNS(null, "user");
	    XMLUtils.addLocationToXML(location, xmldoc, userElement);
	    root.appendChild(userElement);
	    
	    if (updateExtensionAttributesForSection(MobileDeviceExtensionAttribute.DISPLAY_SECTION_LOCATION, xmldoc, root)) {
			MobileDeviceHelper.getInstance(device).recalculate(device);
	    }
    }
  
  private void lookupHistory()
  {
    // Loads the location history onto the device for the history view.
    MobileDeviceHelper.lookupLocationHistory(device);
  }
  
  /**
   * Sorts the groups that contain this device into smart or static lists. A group with automated
   * management is also added to the automated list. Each scope lookup catches NamingException on
   * its own and records the error on that ScopeCount, so the other two lists still show. When a
   * site is active, every list is filtered to that site.
   */
  private void lookupManagement()
  {
    ScopeCount<IOSConfigurationProfile> profiles = new ScopeCount();
    ScopeCount<EBook> eBooks = new ScopeCount();
    ScopeCount<MobileDeviceApp> apps = new ScopeCount();
    List<MobileDeviceGroup> smartGroups = new ArrayList<MobileDeviceGroup>();
    List<MobileDeviceGroup> staticGroups = new ArrayList<MobileDeviceGroup>();
    List<MobileDeviceGroup> automatedGroups = new ArrayList<MobileDeviceGroup>();
    for (MobileDeviceGroup group : MobileDeviceGroupHelper.getMobileDeviceGroups()) {
      if (group.getObjectIDs().contains(device.getID()))
      {
        if (group.isSmart()) {
          smartGroups.add(group);
        } else {
          staticGroups.add(group);
        }
        if (group.isAutomatedManagementEnabled()) {
        	automatedGroups.add(group);
        }
      }
    }
    // Scope is evaluated for the device together with its assigned user.
    DeployableTarget target = new DeployableTarget().setMobileDevice(device).setUser(device.getUser());
    try
    {
      profiles.getObjectList().addAll(DeployableObject.getInScope(target, IOSConfigurationProfileHelper.getProfiles()));
    }
    catch (NamingException e)
    {
      profiles.setLookupError(e);
      jamfLog.debug("Error looking up iOS config profiles in scope: " + e);
    }
    try
    {
      eBooks.getObjectList().addAll(DeployableObject.getInScope(target, EBookHelper.getEBooks()));
    }
    catch (NamingException e)
    {
      eBooks.setLookupError(e);
      jamfLog.debug("Error looking up eBooks in scope: " + e);
    }
    try
    {
      apps.getObjectList().addAll(DeployableObject.getInScope(target, MobileDeviceAppHelper.getMobileDeviceApps()));
    }
    catch (NamingException e)
    {
      apps.setLookupError(e);
      jamfLog.debug("Error looking up Apps in scope: " + e);
    }
    if (currentSite != null)
    {
      currentSite.filterArrayList(smartGroups);
      currentSite.filterArrayList(staticGroups);
      currentSite.filterArrayList(profiles.getObjectList());
      currentSite.filterArrayList(eBooks.getObjectList());
      currentSite.filterArrayList(apps.getObjectList());
      currentSite.filterArrayList(automatedGroups);
    }
    request.setAttribute("smartGroups", smartGroups);
    request.setAttribute("staticGroups", staticGroups);
    request.setAttribute("automatedGroups", automatedGroups);
    request.setAttribute("profiles", profiles);
    request.setAttribute("eBooks", eBooks);
    request.setAttribute("apps", apps);
  }
  
  /**
   * Creation is checked against the advanced search create privilege, which matches createURL
   * pointing at that page.
   */
  public boolean isCreateable()
  {
    return user.isPrivileged(new AdvancedMobileDeviceSearch().getPrivilegeCreate());
  }
  
  /**
   * Devices cannot be cloned or edited through the standard form; changes go through the AJAX
   * actions instead.
   */
  public boolean isCloneable()
  {
    return false;
  }
  
  public boolean isEditable()
  {
    return false;
  }
  
  /**
   * One app name and version bucket from an app search, holding the IDs of the devices that have
   * it. prepareListView reads mobileDeviceIDs directly. The random uuid is replaced with an index
   * during that search.
   */
  public static class SearchResultCategory
  {
    String name = "";
    String version = "";
    String shortVersion = "";
    Set<Integer> mobileDeviceIDs = new HashSet();
    List<Integer> reportIDs = new ArrayList();
    private String uuid = UUID.randomUUID().toString();
    
    public SearchResultCategory() {}
    
    public String getName()
    {
      return name;
    }
    
    public void setName(String name)
    {
      // The setters trim their input, so passing null throws NullPointerException.
      this.name = name.trim();
    }
    
    public String getVersion()
    {
      return version;
    }
    
    public void setVersion(String version)
    {
      this.version = version.trim();
    }
    
    public String getShortVersion()
    {
      return shortVersion;
    }
    
    public void setShortVersion(String shortVersion)
    {
      this.shortVersion = shortVersion.trim();
    }
    
    public Set<Integer> getMobileDeviceIDs()
    {
      return mobileDeviceIDs;
    }
    
    public List<Integer> getReportIDs()
    {
      return reportIDs;
    }
    
    public String getFullName()
    {
      // Example: name "Reader", short version "2.1" and version "210" give "Reader 2.1 (210)". An
      // empty short version leaves "Reader (210)" after trim, and an empty version leaves "Reader
      // 2.1".
      String fn = (name + " " + shortVersion).trim();
      if (!version.equals("")) {
        fn = fn + " (" + version + ")";
      }
      return fn;
    }
    
    public String getUID()
    {
      return uuid;
    }
    
    public void setUID(String s)
    {
      uuid = s;
    }
    
    public void setUID(int i)
    {
      uuid = Integer.toString(i);
    }
    
    /**
     * The clone keeps the name, versions and uid but starts with empty device and report ID
     * collections. prepareListView relies on this to count devices separately per building and
     * department.
     */
    public SearchResultCategory getClone()
    {
      SearchResultCategory clone = new SearchResultCategory();
      clone.name = name;
      clone.version = version;
      clone.shortVersion = shortVersion;
      clone.uuid = uuid;
      return clone;
    }
    
    /**
     * Orders categories by full name, ignoring case.
     */
    public static Comparator<SearchResultCategory> CompareName = new Comparator<SearchResultCategory>()
    {
      public int compare(SearchResultCategory element1, SearchResultCategory element2)
      {
        return element1.getFullName().compareToIgnoreCase(element2.getFullName());
      }
    };
    
    public static List<SearchResultCategory> sortByName(List<SearchResultCategory> a)
    {
      // Sorts the given list in place and returns that same list.
      Collections.sort(a, CompareName);
      return a;
    }
  }
  
  /**
   * commandId must parse as an integer. A command found by that ID is deleted and removed from the
   * given list. Cancelling EnableLostMode also resets the device's lost-mode date and saves it.
   * The response echoes the action, ID, command and remaining count; an unknown ID returns 400.
   */
  private int cancelCommand(List<MobileDeviceManagementCommand> commands, Document xmldoc, Element root)
  {
    String commandId = request.getParameter("commandId");
    int id = Integer.parseInt(commandId);
    MobileDeviceManagementCommand mdmc = new MDMCommandHelper().read(id, null);
    
    if (mdmc != null)
    {
      MDMHelper.deleteCommand(mdmc);
      commands.remove(mdmc);
      if (mdmc.getCommand() == MDMCommand.EnableLostMode)
      {
        device.setLostModeEnabledDate(0L);
        new MobileIOSDeviceHelper().update(((MobileIOSDevice) device));
      }
      XMLUtils.addElementToDocument(xmldoc, root, "action", ajaxAction);
      XMLUtils.addElementToDocument(xmldoc, root, "commandId", commandId);
      XMLUtils.addElementToDocument(xmldoc, root, "command", mdmc.getCommand().toString());
      XMLUtils.addElementToDocument(xmldoc, root, "count", Integer.valueOf(commands.size()));
      return 0;
    }
    return 400;
  }
  
  public static InputField.SelectOptions getWallpaperOptionsAsSelectOptions()
  {
    // Values 1, 2 and 3 label lock screen, home screen and both, in the order they appear in the
    // select.
    InputField.SelectOptions options = new InputField.SelectOptions();
    options.addOption(1, "Lock Screen");
    options.addOption(2, "Home Screen");
    options.addOption(3, "Both");
    return options;
  }
  
  public static InputField.SelectOptions getEnableLostModeOptionsAsSelectOptions()
  {
    // Values 1, 2 and 3 label message with phone, message only and phone only.
    InputField.SelectOptions options = new InputField.SelectOptions();
    options.addOption(1, "Message and Phone Number");
    options.addOption(2, "Message Only");
    options.addOption(3, "Phone Number Only");
    return options;
  }
}
