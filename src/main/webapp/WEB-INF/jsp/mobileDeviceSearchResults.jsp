<%@ include file="top.jspf" %>
<%@ page import="com.pelreren.jss.objects.mobiledevice.MobileDevice, com.pelreren.jss.objects.mobiledevice.MobileDeviceSearchResult" %>
<% MobileDeviceSearchResult result = (MobileDeviceSearchResult) request.getAttribute("mobileDeviceSearchResult"); %>
<% if (result != null) { %>
<h2><%= HTMLEncoding.encodeHTML(result.getTitle()) %></h2>
<table>
<tr><th>Name</th><th>Serial Number</th><th>UDID</th></tr>
<% for (MobileDevice device : result.getMobileDevices()) { %>
<tr><td><a href="mobileDevices.html?id=<%= device.getID() %>&amp;o=r"><%= HTMLEncoding.encodeHTML(device.getName()) %></a></td><td><%= HTMLEncoding.encodeHTML(device.getSerialNumber()) %></td><td><%= HTMLEncoding.encodeHTML(device.getUdid()) %></td></tr>
<% } %>
</table>
<% } else { %>
<table>
<tr><% for (String heading : htmlResponse.getListHeadings()) { %><th><%= HTMLEncoding.encodeHTML(heading) %></th><% } %></tr>
<% for (CRUDObject object : htmlResponse.getListObjects()) { %>
<tr><td><a href="<%= htmlResponse.getRespondToURI() %>?id=<%= object.getID() %>&amp;o=r"><%= HTMLEncoding.encodeHTML(object.getName()) %></a></td>
<% for (String value : object.getDisplayFieldValues()) { %><td><%= HTMLEncoding.encodeHTML(value) %></td><% } %></tr>
<% } %>
</table>
<% if (htmlResponse.isCreateable()) { %><p><a href="<%= htmlResponse.getRespondToURI() %>?id=-1&amp;o=c">New</a></p><% } %>
<% } %>
</body></html>
