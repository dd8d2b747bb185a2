<%@ include file="top.jspf" %>
<%@ page import="com.pelreren.jss.frontend.InputField, com.pelreren.jss.objects.appletv.airplay.*" %>
<% AirPlayPermission permission = (AirPlayPermission) target; %>
<%@ include file="formTop.jspf" %>
<p>Display Name <input name="FIELD_DISPLAY_NAME" value="<%= HTMLEncoding.encodeHTML(permission.getDisplayName()) %>"><%= error(request, "FIELD_DISPLAY_NAME") %></p>
<p>Mapping Field <select name="FIELD_MAPPING_FIELD">
<% for (InputField.SelectOption option : AirPlayPermissionHTMLResponse.getMappingFieldOptions().getOptions()) { %>
<option value="<%= option.getValue() %>"<%= permission.getMappingField() != null && option.getValue().equals(String.valueOf(permission.getMappingField().getValue())) ? " selected" : "" %>><%= HTMLEncoding.encodeHTML(option.getLabel()) %></option>
<% } %></select><%= error(request, "FIELD_MAPPING_FIELD") %></p>
<p><label><input type="checkbox" name="FIELD_RESTRICT_DESTINATIONS"<%= permission.isRestrictDestination() ? " checked" : "" %>> Restrict destinations</label></p>
<p><label><input type="checkbox" name="FIELD_AUTOMATE_PASSWORDS"<%= permission.isAutomatePasswords() ? " checked" : "" %>> Automate passwords</label></p>
<%@ include file="formButtons.jspf" %>
