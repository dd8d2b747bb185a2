<%@ include file="top.jspf" %>
<%@ page import="com.pelreren.jss.objects.startupmessages.StartupMessage" %>
<% StartupMessage message = (StartupMessage) target; %>
<%@ include file="formTop.jspf" %>
<p>Language <input name="FIELD_LANGUAGE_CODE" value="<%= HTMLEncoding.encodeHTML(message.getLanguageCode()) %>"><%= error(request, "FIELD_LANGUAGE_CODE") %></p>
<p>Description<br><textarea name="FIELD_DESCRIPTION" rows="6" cols="60"><%= HTMLEncoding.encodeHTML(message.getDescription()) %></textarea><%= error(request, "FIELD_DESCRIPTION") %></p>
<%@ include file="formButtons.jspf" %>
