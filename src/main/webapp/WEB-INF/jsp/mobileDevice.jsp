<%@ include file="top.jspf" %>
<%@ page import="com.pelreren.jss.objects.mobiledevice.MobileDevice, com.pelreren.jss.objects.inventory.LocationInformation" %>
<% MobileDevice device = (MobileDevice) target; LocationInformation location = device.getLocationInformation(); %>
<h2 class="deviceName"><%= HTMLEncoding.encodeHTML(device.getName()) %></h2>
<p>Serial Number <span class="serialNumber"><%= HTMLEncoding.encodeHTML(device.getSerialNumber()) %></span></p>
<p>UDID <span class="udid"><%= HTMLEncoding.encodeHTML(device.getUdid()) %></span></p>
<h3>User and Location</h3>
<p>Username <span class="username"><%= HTMLEncoding.encodeHTML(location == null ? "" : location.getUsername()) %></span></p>
<p>Full Name <span class="realname"><%= HTMLEncoding.encodeHTML(location == null ? "" : location.getRealname()) %></span></p>
<p>Email Address <span class="email"><%= HTMLEncoding.encodeHTML(location == null ? "" : location.getEmail()) %></span></p>
<p>Management commands: DeviceLock, UpdateInventory (ajaxAction=AJAX_ACTION_SEND_MDM_COMMAND&amp;command=...)</p>
</body></html>
