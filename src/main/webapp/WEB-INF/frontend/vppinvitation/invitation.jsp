<%@ page contentType="text/html;charset=UTF-8" import="com.pelreren.jss.frontend.vpp.VPPInvitationController, com.pelreren.jss.utils.HTMLEncoding" %><%
    Object inviteURL = request.getAttribute(VPPInvitationController.ATTRIBUTE_NAME_INVITE_URL);
    Object failure = request.getAttribute(VPPInvitationController.ATTRIBUTE_NAME_FAILURE_REASON);
    Object hasDevice = request.getAttribute(VPPInvitationController.ATTRIBUTE_NAME_HAS_DEVICE_ASSIGNED);
%><!DOCTYPE html>
<html><head><title>VPP Invitation</title></head>
<body>
<h1>VPP Invitation</h1>
<% if (inviteURL != null) { %>
<p>To join your organization's Volume Purchase Program, open the App Store with your Apple ID:</p>
<p><a id="inviteURL" href="<%= HTMLEncoding.encodeHTML(inviteURL) %>">Join</a></p>
<% } %>
<% if (failure != null) { %><p id="errorText"><%= HTMLEncoding.encodeHTML(failure) %></p><% } %>
<% if (Boolean.FALSE.equals(hasDevice)) { %><p>No mobile device is assigned to you yet.</p><% } %>
</body></html>
