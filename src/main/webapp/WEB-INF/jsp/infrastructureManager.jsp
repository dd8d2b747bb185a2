<%@ include file="top.jspf" %>
<%@ page import="com.pelreren.jss.objects.jsam.Jsam" %>
<% Jsam jsam = (Jsam) target; %>
<%@ include file="formTop.jspf" %>
<p>Display Name <input name="FIELD_DISPLAY_NAME" value="<%= HTMLEncoding.encodeHTML(jsam.getName()) %>"><%= error(request, "FIELD_DISPLAY_NAME") %></p>
<p>Hostname <%= HTMLEncoding.encodeHTML(jsam.getHostname()) %></p>
<p>Check-in interval (seconds) <input name="FIELD_RECURRING_CHECK_IN_FREQUENCY" value="<%= jsam.getCheckinIntervalSeconds() == null ? Jsam.DEFAULT_CHECKIN_INTERVAL_SECONDS : jsam.getCheckinIntervalSeconds() %>"><%= error(request, "FIELD_RECURRING_CHECK_IN_FREQUENCY") %></p>
<%@ include file="formButtons.jspf" %>
