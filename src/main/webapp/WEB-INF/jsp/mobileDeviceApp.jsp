<%@ include file="top.jspf" %>
<%@ page import="com.pelreren.jss.objects.mobiledeviceapp.*, com.pelreren.jss.objects.app.App" %>
<% MobileDeviceApp app = (MobileDeviceApp) target;
   boolean store = app.getType() == App.AppType.AppStore; %>
<%@ include file="appFormTop.jspf" %>
<h2>General</h2>
<% if (request.getAttribute("ACTION_DELETE_WARNING") != null) { %><p id="deleteWarning"><%= HTMLEncoding.encodeHTML(request.getAttribute("ACTION_DELETE_WARNING")) %></p><% } %>
<% String nameField = store ? MobileDeviceAppHTMLResponse.FIELD_DISPLAY_NAME_FOR_APP_STORE : MobileDeviceAppHTMLResponse.FIELD_DISPLAY_NAME_FOR_IN_HOUSE;
   String versionField = store ? MobileDeviceAppHTMLResponse.FIELD_VERSION_FOR_APP_STORE : MobileDeviceAppHTMLResponse.FIELD_VERSION_FOR_IN_HOUSE;
   String bundleField = store ? MobileDeviceAppHTMLResponse.FIELD_BUNDLE_ID_FOR_APP_STORE : MobileDeviceAppHTMLResponse.FIELD_BUNDLE_ID_FOR_IN_HOUSE; %>
<p>Name <input name="<%= nameField %>" value="<%= HTMLEncoding.encodeHTML(app.getName()) %>"><%= error(request, nameField) %></p>
<p>Version <input name="<%= versionField %>" value="<%= HTMLEncoding.encodeHTML(app.getVersion()) %>"><%= error(request, versionField) %></p>
<p>Bundle ID <input name="<%= bundleField %>" value="<%= HTMLEncoding.encodeHTML(app.getBundleID()) %>"><%= error(request, bundleField) %></p>
<% if (store) { %>
<p>App Store URL <input name="appUrl" size="60" value="<%= HTMLEncoding.encodeHTML(app.getiTunesStoreURL()) %>"><%= error(request, MobileDeviceAppHTMLResponse.FIELD_APP_URL) %></p>
<p><label><input type="checkbox" name="isFree"<%= app.isFree() ? " checked" : "" %>> Free</label></p>
<% } else { %>
<% if (app.getHostingLocation() == -1) { %><input type="hidden" name="hostingLocation" value="1"><% } %>
<p>External URL <input name="externalURL" size="60" value="<%= HTMLEncoding.encodeHTML(app.getExternalURL()) %>"><%= error(request, MobileDeviceAppHTMLResponse.FIELD_EXTERNAL_URL) %></p>
<% } %>
<p>Description<br><textarea name="description" rows="4" cols="60"><%= HTMLEncoding.encodeHTML(app.getDescription()) %></textarea></p>
<p>Distribution <select name="deployment"><option value="prompt">Install automatically/prompt users to install</option>
<option value="selfservice"<%= app.isDeployedViaSelfService() ? " selected" : "" %>>Make available in Self Service</option></select></p>
<p><label><input type="checkbox" name="deployAsManaged"<%= app.isDeployAsManagedApp() ? " checked" : "" %>> Managed app</label>
<label><input type="checkbox" name="removeApp"<%= app.isRemoveAppWhenMDMProfileIsRemoved() ? " checked" : "" %>> Remove with the MDM profile</label>
<label><input type="checkbox" name="preventBackup"<%= app.isPreventBackupOfAppData() ? " checked" : "" %>> Prevent backup of app data</label></p>
<p><label><input type="checkbox" name="FIELD_DESCRIPTION_ICON_SYNC"<%= app.keepDescriptionAndIconUpToDate() ? " checked" : "" %>> Keep the description and icon up to date</label></p>
<h2>App Configuration</h2>
<p><textarea name="FIELD_CONFIGURATION_PLIST" rows="6" cols="60"><%= HTMLEncoding.encodeHTML(app.getManagedAppConfiguration().getConfigurationPlist()) %></textarea><%= error(request, MobileDeviceAppHTMLResponse.FIELD_CONFIGURATION_PLIST) %></p>
<%@ include file="appSelfService.jspf" %>
