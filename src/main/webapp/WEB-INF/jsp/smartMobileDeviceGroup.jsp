<%@ include file="top.jspf" %>
<%@ page import="com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup, com.pelreren.jss.objects.inventory.ReconField" %>
<% MobileDeviceGroup group = (MobileDeviceGroup) target; %>
<%@ include file="formTop.jspf" %>
<p>Display Name <input name="FIELD_SMART_MOBILE_DEVICE_GROUP_DISPLAY_NAME" value="<%= HTMLEncoding.encodeHTML(group.getName()) %>"><%= error(request, "FIELD_SMART_MOBILE_DEVICE_GROUP_DISPLAY_NAME") %></p>
<h3>Criteria</h3><%= error(request, "FIELD_CRITERIA_ERRORS") %>
<table>
<tr><th>And/Or</th><th>(</th><th>Criteria</th><th>Operator</th><th>Value</th><th>)</th></tr>
<% for (ReconField rf : group.getCriteria()) { %>
<tr><td><input name="FIELD_LOGICAL_OPERATOR" value="<%= HTMLEncoding.encodeHTML(rf.getAndOr()) %>"></td>
<td><input name="FIELD_OPENING_PAREN" value="<%= rf.isOpeningParen() ? "(" : "" %>"></td>
<td><input name="FIELD_CRITERIA_NAME" value="<%= HTMLEncoding.encodeHTML(rf.getName()) %>"></td>
<td><input name="FIELD_SEARCH_TYPE" value="<%= HTMLEncoding.encodeHTML(rf.getSearchType()) %>"></td>
<td><input name="FIELD_CRITERIA_VALUE" value="<%= HTMLEncoding.encodeHTML(rf.getCriteria()) %>"><input type="hidden" name="FIELD_CRITERIA_DISPLAY_VALUE" value="<%= HTMLEncoding.encodeHTML(rf.getCriteriaDisplay()) %>"></td>
<td><input name="FIELD_CLOSING_PAREN" value="<%= rf.isClosingParen() ? ")" : "" %>"></td></tr>
<% } %>
</table>
<p>Members <span class="memberCount"><%= group.getObjectIDs().size() %></span></p>
<% if (request.getAttribute("VIEW_BUTTON_ENABLED") != null) { %><p><button name="action" value="View">View</button></p><% } %>
<%@ include file="formButtons.jspf" %>
