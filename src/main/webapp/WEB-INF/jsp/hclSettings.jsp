<%@ include file="top.jspf" %>
<%@ page import="com.pelreren.jss.core.objects.HclCommand, com.pelreren.jss.frontend.InputField, com.pelreren.jss.objects.jsam.healthcarelistener.*" %>
<% HclSettings hcl = (HclSettings) target; %>
<%@ include file="formTop.jspf" %>
<p>Infrastructure Manager <%= HTMLEncoding.encodeHTML(request.getAttribute(HclSettingsHTMLResponse.FIELD_IM_NAME)) %></p>
<p><label><input type="checkbox" name="FIELD_HCL_ENABLED" value="true"<%= hcl.isEnabled() ? " checked" : "" %>> Enabled</label></p>
<p>Display Name <input name="FIELD_HCL_NAME" value="<%= HTMLEncoding.encodeHTML(hcl.getName()) %>"><%= error(request, "FIELD_HCL_NAME") %></p>
<p>Port <input name="FIELD_HCL_PORT" value="<%= hcl.getPort() == null ? "" : hcl.getPort() %>"><%= error(request, "FIELD_HCL_PORT") %></p>
<p>ADT messages
<label><input type="checkbox" name="FIELD_HCL_ADT_A02" value="true"<%= hcl.getHclCommands().contains(HclCommand.A02) ? " checked" : "" %>> A02</label>
<label><input type="checkbox" name="FIELD_HCL_ADT_A03" value="true"<%= hcl.getHclCommands().contains(HclCommand.A03) ? " checked" : "" %>> A03</label><%= error(request, "FIELD_HCL_ADT_TEXT") %></p>
<p>Device inventory field <select name="FIELD_HCL_DEVICE_INVENTORY_FIELD">
<% for (InputField.SelectOption option : HclSettingsHTMLResponse.getUserInventoryFields().getOptions()) { %>
<option value="<%= option.getValue() %>"<%= option.getValue().equals(String.valueOf(hcl.getDeviceInventoryField())) ? " selected" : "" %>><%= HTMLEncoding.encodeHTML(option.getLabel()) %></option>
<% } %></select><%= error(request, "FIELD_HCL_DEVICE_INVENTORY_FIELD") %></p>
<%@ include file="formButtons.jspf" %>
