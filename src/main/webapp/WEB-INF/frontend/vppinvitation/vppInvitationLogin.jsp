<%@ page contentType="text/html;charset=UTF-8" import="com.pelreren.jss.frontend.vpp.VPPInvitationController, com.pelreren.jss.utils.HTMLEncoding" %><%
    String invitation = request.getParameter(VPPInvitationController.ATTRIBUTE_NAME_INVITE_STRING);
    Object username = request.getAttribute("username");
%><!DOCTYPE html>
<html><head><title>VPP Invitation</title></head>
<body>
<h1>Sign in to accept the invitation</h1>
<form id="vppInvitationLogin" method="post" action="vppInvitation.html">
<% if (invitation != null) { %><input type="hidden" name="<%= VPPInvitationController.ATTRIBUTE_NAME_INVITE_STRING %>" value="<%= HTMLEncoding.encodeHTML(invitation) %>"><% } %>
<p>Username <input name="username" value="<%= username == null ? "" : HTMLEncoding.encodeHTML(username) %>"></p>
<p>Password <input type="password" name="password"></p>
<p><button type="submit">Sign In</button></p>
</form>
</body></html>
