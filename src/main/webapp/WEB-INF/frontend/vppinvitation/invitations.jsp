<%@ page contentType="text/html;charset=UTF-8" import="java.util.List, java.util.Map, com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicense, com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationUsage, com.pelreren.jss.utils.HTMLEncoding" %><%
    @SuppressWarnings("unchecked")
    Map<VPPInvitationUsage, List<VPPProgramLicense>> invitations = (Map<VPPInvitationUsage, List<VPPProgramLicense>>) request.getAttribute("INVITATIONS");
%><!DOCTYPE html>
<html><head><title>VPP Invitations</title></head>
<body>
<h1>Your VPP invitations</h1>
<% if (invitations == null || invitations.isEmpty()) { %><p id="noInvitations">You have no VPP invitations.</p><% } else { %>
<ul>
<% for (Map.Entry<VPPInvitationUsage, List<VPPProgramLicense>> e : invitations.entrySet()) { %>
<li><a href="vppInvitation.html?invitation=<%= HTMLEncoding.encodeHTML(e.getKey().getInvitationUid()) %>">Invitation</a>
<ul><% for (VPPProgramLicense license : e.getValue()) { if (license != null) { %><li><%= HTMLEncoding.encodeHTML(license.getName()) %></li><% } } %></ul></li>
<% } %>
</ul>
<% } %>
</body></html>
