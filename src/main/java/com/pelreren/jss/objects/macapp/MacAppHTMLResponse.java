/*
 * Serves the list, edit and AJAX views for Mac apps. prepareListView refreshes MacAppHelper's data
 * and adds one row of display values per app, with the VPP columns built from per-app total and
 * remaining code counts. readObjectChangesFromRequest copies form fields onto macApp, the typed
 * view of targetObject set by castObject. It records validation errors and returns false when the
 * name, bundle ID, version or URL is missing or the name is a duplicate, then lets the superclass
 * read the shared fields. The extra AJAX paths build a VPP code table in parallel on the thread
 * pool, push updates for this app, or pass icon selection to the inherited handler.
 */
package com.pelreren.jss.objects.macapp;

import com.pelreren.jss.appmaintenance.updater.MacAppProxy;
import com.pelreren.jss.appmaintenance.updater.app.AppUpdaterFactory;
import com.pelreren.jss.appmaintenance.updater.app.mac.MacAppUpdater;
import com.pelreren.jss.frontend.InternalAJAXResponse;
import com.pelreren.jss.frontend.VppAppDisplayHelper;
import com.pelreren.jss.frontend.selfservice.ITunesStoreObjectHTMLResponse;
import com.pelreren.jss.frontend.selfservice.SelfServiceObject;
import com.pelreren.jss.frontend.selfservice.SelfServiceObjectHTMLResponse;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.volumepurchasecode.VolumePurchaseCode;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.HTMLEncoding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MacAppHTMLResponse extends ITunesStoreObjectHTMLResponse<MacApp> {

  /**
   * Logs debug traces while fields are read, and errors from parsing and the AJAX paths.
   */
  private static Logger jamfLog = Logger.getLogger(SelfServiceObjectHTMLResponse.class);

  public static final String TAB_GENERAL = "General";
  public static final String FIELD_DISPLAY_NAME = "FIELD_DISPLAY_NAME";
  public static final String FIELD_VERSION = "FIELD_VERSION";
  public static final String FIELD_BUNDLE_ID = "FIELD_BUNDLE_ID_FOR_APP_STORE";
  public static final String FIELD_DEPLOY_AS_MANAGED = "deployAsManaged";
  public static final String FIELD_REMOVE_APP = "removeApp";
  public static final String FIELD_PREVENT_BACKUP = "preventBackup";
  public static final String FIELD_APP_ARCHIVE_FILE = "App";
  public static final String FIELD_PROVISIONING_PROFILE = "provisioningProfile";
  public static final String FIELD_IS_FREE = "isFree";
  public static final String FIELD_APP_URL = "appUrl";
  public static final String FIELD_DEPLOYMENT_METHOD = "FIELD_DEPLOYMENT_METHOD";
  public static final String FIELD_DESCRIPTION = "description";

  public static final String TAB_VPP = "VPP Codes";
  public static final String TAB_VPP_COMBINED = "VPP";

  public static final String FIELD_UPLOAD_VPP_SPREADSHEET = "FIELD_UPLOAD_VPP_SPREADSHEET";

  public static final String TAB_MANAGED_APP_CONFIGURATION = "App Configuration";
  public static final String FIELD_CONFIGURATION_PLIST = "FIELD_CONFIGURATION_PLIST";
  public static final String FIELD_VPP_DEVICE_BASED_HEADER = "FIELD_VPP_DEVICE_BASED_HEADER";
  public static final String FIELD_ASSIGN_DEVICE_LICENSES = "FIELD_ASSIGN_DEVICE_LICENSES";
  public static final String FIELD_VPP_ADMIN_ACCOUNT = "FIELD_VPP_ADMIN_ACCOUNT";
  public static final String FIELD_VPP_DEVICE_BASED_NO_LICENSES = "FIELD_VPP_DEVICE_BASED_NO_LICENSES";
  public static final String FIELD_VPP_DEVICE_BASED_INELIGIBLE = "FIELD_VPP_DEVICE_BASED_INELIGIBLE";
  public static final String FIELD_AUTOUPDATE_MAC_APP = "FIELD_AUTOUPDATE_MAC_APP";
  public static final String FIELD_MAC_APP_ITUNES_SYNC = "FIELD_MAC_APP_ITUNES_SYNC";
  public static final String FIELD_ITUNES_SYNC_TIME = "FIELD_ITUNES_SYNC_TIME";
  public static final String FIELD_ITUNES_DEFAULT_REGION = "FIELD_ITUNES_DEFAULT_REGION";

  public static final String AJAX_ACTION_SEND_UPDATES = "AJAX_ACTION_SEND_UPDATES";

  public static final String VPP_CODES = "VPP_CODES";

  /**
   * Typed alias of targetObject that the methods below read and write; it stays null until
   * castObject runs.
   */
  MacApp macApp;

  public MacAppHTMLResponse() {
    respondToURI = "macApps.html";
    redirectParentURI = "macApps.html";
    includePageListObjects = "selfservice/categorizedSelfServiceObjects.jsp";
    includePageCRUDForObject = "macApp.jsp";
    targetObject = new MacApp();
    parentTabURI = "computers.html";
    uploadURL = getDefaultUploadURL();
  }

  @Override
  protected void castObject() {
    macApp = (MacApp) targetObject;
  }

  /**
   * Prepares to create a new object
   */
  @Override
  protected int initailizeCreateObjectFromITunes(String country, String adamId) {
    // Looks the app up in the App Store by country and adamId. If nothing is found the user is
    // redirected to the search wizard and a temporary-redirect status is returned; otherwise the
    // found app becomes the target.
    MacApp app = new MacAppHelper().findFromAppStore(country, adamId);
    if (app == null) {
      try {
        response.sendRedirect(new MacAppAssistant().getRespondToURI());
        return HttpServletResponse.SC_TEMPORARY_REDIRECT;
      } catch (IOException e) {
        jamfLog.error("Unable to send to mobile device app assistant");
        return -1;
      }
    } else {
      targetObject = app;
      return -1;
    }
  }

  /**
   * List all objects
   */
  @Override
  protected int prepareListView() {
    // The helper's data is refreshed before its app list is copied into a new list. When the
    // adamId filter step redirects, the list page is not built.
    new MacAppHelper().refresh();
    List<MacApp> apps = new ArrayList<MacApp>(MacAppHelper.getMacApps());
    if (handleAdamIdFilteringAndRedirectToReadIfNecessary(apps)) {
      return HttpServletResponse.SC_TEMPORARY_REDIRECT;
    }

    pageTitle = "Mac App Store Apps";
    createURL = new MacAppAssistant().getRespondToURI();
    listHeadings.add("Name");
    listHeadings.add("Version");
    listHeadings.add("Source");
    listHeadings.add("VPP Type");
    listHeadings.add("Total Purchased");
    listHeadings.add("In Use");
    listHeadings.add("Remaining");

    // Counts for every app are fetched in one call, keyed by app ID, with the left value passed as
    // total codes and the right as remaining codes; an app with no entry shows 0 and 0.
    final Map<Integer, Pair<Integer, Integer>> codeCounts = MacAppHelper.getAllTotalAndFreeCodeCountsForApps();

    for (MacApp macApp : apps) {
      Pair<Integer, Integer> counts = codeCounts.get(macApp.getID());
      listObjects.add(macApp);
      buildDisplayFields(macApp, counts != null ? counts.getLeft() : 0, counts != null ? counts.getRight() : 0);
    }
    return 0;
  }

  /**
   * Appends the version and source, then the VPP columns. Device-based licensing uses license
   * counts, free App Store apps and in-house apps get blank VPP columns, and other App Store apps
   * show code counts; for example, a paid app with the pair (50, 12) shows 50 total and 12
   * remaining.
   */
  private void buildDisplayFields(MacApp macApp, int totalCodes, int remainingCodes) {
    macApp.getDisplayFieldValues().add(macApp.getVersion());
    if (macApp.getType() == App.AppType.AppStore) {
      macApp.getDisplayFieldValues().add("App Store");

      if (macApp.isAssignVppDeviceBasedLicenses()) {
        VppAppDisplayHelper.addLicenseDisplayFields(macApp, totalCodes, remainingCodes);
      } else if (macApp.isFree()) {
        VppAppDisplayHelper.addBlankVppDisplayFields(macApp);
      } else {
        VppAppDisplayHelper.addCodeDisplayFields(macApp, totalCodes, remainingCodes);
      }
    } else {
      // In-house app
      macApp.getDisplayFieldValues().add("In-House");
      VppAppDisplayHelper.addBlankVppDisplayFields(macApp);
    }
  }

  @Override
  protected int prepareObjectView() {
    return 2;
  }

  /**
   * Process changes to the object
   */
  @Override
  protected boolean readObjectChangesFromRequest() {
    jamfLog.debug("Updating macApp from request...");
    boolean ok = true;

    // Name
    String name = request.getParameter(FIELD_DISPLAY_NAME);
    // A blank name records an error on the General tab and keeps the old name; reading goes on, so
    // every field error is reported in one pass.
    if (StringUtils.isBlank(name)) {
      ok = false;
      this.addErrorToRequest(FIELD_DISPLAY_NAME, "", TAB_GENERAL, null, null, null);
    } else {
      macApp.setName(name.trim());
    }

    // Only full-access users on a site-aware server can change the app's site from the form.
    if (SiteHelper.isSiteAware() && user.getAccessLevel() == Account.FULL_ACCESS) {
      jamfLog.debug("Setting SiteID to :" + request.getParameter("FIELD_SITE"));
      macApp.setSiteForEdit(request.getParameter("FIELD_SITE"));
      jamfLog.debug("SiteID:" + macApp.getSite().getID());
    }

    // Runs after the name is set, so it checks the submitted name.
    if (MacAppHelper.nameExists(macApp)) {
      ok = false;
      this.addErrorToRequest(FIELD_DISPLAY_NAME, "Duplicate", TAB_GENERAL, null, null, null);
    }

    // Bundle ID
    String bundleID = request.getParameter(FIELD_BUNDLE_ID);
    if (StringUtils.isBlank(bundleID)) {
      ok = false;
      this.addErrorToRequest(FIELD_BUNDLE_ID, "");
    } else {
      macApp.setBundleID(bundleID.trim());
    }

    // Version
    String version = request.getParameter(FIELD_VERSION);
    // The version is replaced only when the field is given, and the error fires only if the app
    // still has no version, so a blank field keeps an existing version.
    if (StringUtils.isNotBlank(version)) {
      macApp.setVersion(version.trim());
    }
    if (macApp.getVersion().isEmpty()) {
      ok = false;
      this.addErrorToRequest(FIELD_VERSION, "", TAB_GENERAL, null, null, null);
    }

    // Description
    String description = request.getParameter(FIELD_DESCRIPTION);
    if (StringUtils.isNotBlank(description)) {
      macApp.setDescription(description.trim());
    }

    // For these checkboxes, a present parameter means checked and an absent one means unchecked.
    macApp.setFree(request.getParameter(FIELD_IS_FREE) != null);
    macApp.setAssignVppDeviceBasedLicenses(request.getParameter(FIELD_ASSIGN_DEVICE_LICENSES) != null);
    // A missing or non-numeric admin account ID is logged and stored as -1, the same value used
    // when device-based licensing is off.
    if (macApp.isAssignVppDeviceBasedLicenses()) {
      int vppAdminAccountId = -1;
      try {
        vppAdminAccountId = Integer.parseInt(request.getParameter(FIELD_VPP_ADMIN_ACCOUNT));
      } catch (NumberFormatException e) {
        jamfLog.error("Error parsing VPP admin account ID");
      }
      macApp.setVppAdminAccountId(vppAdminAccountId);
    } else {
      macApp.setVppAdminAccountId(-1);
    }

    // App URL
    String appUrl = request.getParameter(FIELD_APP_URL);
    if (StringUtils.isBlank(appUrl)) {
      ok = false;
      this.addErrorToRequest(FIELD_APP_URL, "", TAB_GENERAL, null, null, null);
    } else {
      macApp.setiTunesStoreURL(appUrl.trim());
    }

    // Deployment method
    macApp.setDeploymentMethod(SelfServiceObject.DeploymentOptions.getByValue(request.getParameter(FIELD_DEPLOYMENT_METHOD)));

    // Any non-blank value turns description and icon sync on; a blank region leaves the stored
    // region unchanged.
    macApp.setKeepDescriptionAndIconUpToDate(StringUtils.isNotBlank(request.getParameter(FIELD_MAC_APP_ITUNES_SYNC)));

    String iTunesRegion = request.getParameter(FIELD_ITUNES_DEFAULT_REGION);
    if (StringUtils.isNotBlank(iTunesRegion)) {
      macApp.setITunesRegion(iTunesRegion);
    }

    // The sync time is read only when its hour field was submitted; DateUtils combines the
    // FIELD_ITUNES_SYNC_TIME fields into seconds after midnight.
    if (request.getParameter(FIELD_ITUNES_SYNC_TIME + "_hour") != null) {
      int secondsAfterMidnight = DateUtils.getSecondsAfterMidnightFromRequest(request, FIELD_ITUNES_SYNC_TIME);
      macApp.setITunesSyncTime(secondsAfterMidnight);
    }

    // Set the remaining common values
    super.readObjectChangesFromRequest();

    // The result covers only the checks in this method; the superclass call's return value is not
    // used.
    return ok;
  }

  /**
   * Respond to custom CRUD actions
   */
  @Override
  protected int respondToCustomAction() {

    // Empties all three code collections, flags that they were cleared, then re-reads the form
    // onto the app.
    if (userAction.equals("clearVPPCodes")) {
      macApp.getUploadedVPPCodes().clear();
      macApp.getVppCodes().clear();
      macApp.getVppCodesMap().clear();
      macApp.setVppCodesWereCleared(true);
      readObjectChangesFromRequest();
    }
    return 2;
  }

  @Override
  public boolean isCloneable() {
    return false;
  }

  @Override
  public MacApp getDeployableObject() {
    return macApp;
  }

  @Override
  public InternalAJAXResponse generateInternalAJAXResponse(String requestParameter) {
    // VPP_CODES, matched case-insensitively, returns a response that builds one JSON row per code:
    // the encoded code, "Redeemed" or "Available", the redemption date, the encoded user, and a
    // device link or an empty string. Any other parameter goes to the superclass.
    if (VPP_CODES.equalsIgnoreCase(requestParameter)) {
      return new InternalAJAXResponse() {
        @Override
        public int process() throws IOException {
          if (getDeployableObject() != null) {
            List<VolumePurchaseCode> vppCodes = getDeployableObject().getVppCodes();
            // The latch starts at one per code and each task counts down in finally, so await
            // returns even when building a row throws; with no codes the count is 0 and await
            // returns at once.
            final CountDownLatch latch = new CountDownLatch(vppCodes.size());
            // Pool threads add rows concurrently, so they land in completion order, not in
            // getVppCodes order.
            final Vector<JSONArray> vppResponse = new Vector<JSONArray>();
            for (final VolumePurchaseCode code : vppCodes) {
              ThreadPool.submit(new PriorityRunnable() {
                @Override
                public void run() {
                  try {
                  JSONArray array = new JSONArray();
                  array.put(HTMLEncoding.encodeHTML(code.getCode()));
                  array.put(code.isRedeemed() ? "Redeemed" : "Available");
                  array.put(DateUtils.getDisplayDateTime(code.getDateRedeemed(), request));
                  array.put(HTMLEncoding.encodeHTML(code.getUsedByUser()));
                  // The device link is added only for a positive device ID with a loaded device;
                  // the ID is an int and the displayed name is HTML-encoded.
                  if (code.getUsedByMobileDeviceID() > 0 && code.getMobileDevice() != null) {
                    array.put("<a href=\"mobileDevices.html?id=" + code.getUsedByMobileDeviceID() + "\">" + HTMLEncoding.encodeHTML(code.getMobileDevice().getNameForList()) + "</a>");
                  } else {
                    array.put("");
                  }
                  vppResponse.add(array);
                  } finally {
                    latch.countDown();
                  }
                }
              });
            }
            try {
              latch.await();
            } catch (InterruptedException e) {
              // ignore
            }
            // Writes all rows after every task has counted down, or earlier if the wait is
            // interrupted.
            writeAOData(vppResponse);
            return HttpServletResponse.SC_TEMPORARY_REDIRECT;
          } else {
            jamfLog.error("Unable to process VPP_CODES InternalAJAXResponse. Deployable Object was null.");
            return HttpServletResponse.SC_TEMPORARY_REDIRECT;
          }
        }
      };
    } else {
      return super.generateInternalAJAXResponse(requestParameter);
    }
  }

  @Override
  public boolean isWaitingOnUserMigration() {
    return false;
  }

  @Override
  public int respondToAJAXRequest(Document xmldoc, Element root) {
    // Icon selection goes to the inherited handler, and send-updates passes this app alone,
    // wrapped in a proxy, to the MacApp updater. Any other action gets a 400 status.
    if (ajaxAction.equals("AJAX_ACTION_ICON_SELECTED")) {
      return respondToIconSelectionAjaxRequest(xmldoc, root);
    } else if (ajaxAction.equals(AJAX_ACTION_SEND_UPDATES)) {
      List<MacAppProxy> appProxies = Collections.singletonList(new MacAppProxy(macApp));
      ((MacAppUpdater) AppUpdaterFactory.buildAppUpdaterFor(MacApp.class)).sendUpdates(appProxies);
      return 0;
    } else {
      return HttpServletResponse.SC_BAD_REQUEST;
    }
  }
}
