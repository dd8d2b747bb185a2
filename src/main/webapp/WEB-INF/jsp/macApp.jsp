<%@ include file="top.jspf" %>
<%@ page import="com.pelreren.jss.objects.macapp.*, com.pelreren.jss.frontend.selfservice.SelfServiceObject" %>
<% MacApp app = (MacApp) target; %>
<%@ include file="appFormTop.jspf" %>
<h2>General</h2>
<p>Name <input name="FIELD_DISPLAY_NAME" value="<%= HTMLEncoding.encodeHTML(app.getName()) %>"><%= error(request, MacAppHTMLResponse.FIELD_DISPLAY_NAME) %></p>
<p>Version <input name="FIELD_VERSION" value="<%= HTMLEncoding.encodeHTML(app.getVersion()) %>"><%= error(request, MacAppHTMLResponse.FIELD_VERSION) %></p>
<p>Bundle ID <input name="<%= MacAppHTMLResponse.FIELD_BUNDLE_ID %>" value="<%= HTMLEncoding.encodeHTML(app.getBundleID()) %>"><%= error(request, MacAppHTMLResponse.FIELD_BUNDLE_ID) %></p>
<p>App Store URL <input name="appUrl" size="60" value="<%= HTMLEncoding.encodeHTML(app.getiTunesStoreURL()) %>"><%= error(request, MacAppHTMLResponse.FIELD_APP_URL) %></p>
<p>Description<br><textarea name="description" rows="4" cols="60"><%= HTMLEncoding.encodeHTML(app.getDescription()) %></textarea></p>
<p><label><input type="checkbox" name="isFree"<%= app.isFree() ? " checked" : "" %>> Free</label></p>
<p>Distribution <select name="FIELD_DEPLOYMENT_METHOD">
<% for (SelfServiceObject.DeploymentOptions o : SelfServiceObject.DeploymentOptions.values()) { %>
<option value="<%= o.name() %>"<%= o == app.getDeploymentMethod() ? " selected" : "" %>><%= HTMLEncoding.encodeHTML(o.toString()) %></option>
<% } %></select></p>
<p><label><input type="checkbox" name="FIELD_MAC_APP_ITUNES_SYNC"<%= app.keepDescriptionAndIconUpToDate() ? " checked" : "" %>> Keep the description and icon up to date</label></p>
<%@ include file="appSelfService.jspf" %>
