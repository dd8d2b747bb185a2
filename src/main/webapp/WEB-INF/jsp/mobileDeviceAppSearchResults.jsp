<%@ include file="top.jspf" %>
<%@ page import="com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppAssistant" %>
<%@ include file="appSearchResults.jspf" %>
<% java.util.List<?> iPhone = (java.util.List<?>) session.getAttribute(MobileDeviceAppAssistant.I_PHONE_RESULTS);
   java.util.List<?> iPad = (java.util.List<?>) session.getAttribute(MobileDeviceAppAssistant.I_PAD_RESULTS);
   java.util.List<?> vpp = (java.util.List<?>) session.getAttribute(MobileDeviceAppAssistant.VPP_RESULTS);
   String uri = htmlResponse.getRespondToURI();
   Object step = request.getAttribute("lastStep"); %>
<h2>Search results</h2>
<% if ((iPhone == null || iPhone.isEmpty()) && (iPad == null || iPad.isEmpty()) && (vpp == null || vpp.isEmpty())) { %><p id="noResults">No apps were found.</p><% } else { %>
<table id="results">
<%= resultRows(iPhone, MobileDeviceAppAssistant.I_PHONE_RESULTS, uri, step) %>
<%= resultRows(iPad, MobileDeviceAppAssistant.I_PAD_RESULTS, uri, step) %>
<%= resultRows(vpp, MobileDeviceAppAssistant.VPP_RESULTS, uri, step) %>
</table>
<% } %>
<%@ include file="assistantFormTop.jspf" %>
<%@ include file="assistantButtons.jspf" %>
