<%@ include file="assistantTop.jspf" %>
<%@ page import="com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitation" %>
<% MobileDeviceInvitation invitation = (MobileDeviceInvitation) target; %>
<p>Sender <input name="FIELD_SENDER" value="<%= HTMLEncoding.encodeHTML(invitation.getSentFrom()) %>"></p>
<p>Reply to <input name="FIELD_REPLY_TO" value="<%= HTMLEncoding.encodeHTML(invitation.getReplyTo()) %>"></p>
<p>Subject <input name="FIELD_SUBJECT" value="<%= HTMLEncoding.encodeHTML(invitation.getSubject()) %>"></p>
<p>Message<br><textarea name="FIELD_MESSAGE" rows="6" cols="60"><%= HTMLEncoding.encodeHTML(invitation.getMessage()) %></textarea></p>
<%@ include file="assistantButtons.jspf" %>
