<%@ include file="top.jspf" %>
<%@ include file="appSearchResults.jspf" %>
<% java.util.List<?> results = (java.util.List<?>) session.getAttribute("macAppResults"); %>
<h2>Search results</h2>
<% if (results == null || results.isEmpty()) { %><p id="noResults">No apps were found.</p><% } else { %>
<table id="results"><%= resultRows(results, "macAppResults", htmlResponse.getRespondToURI(), request.getAttribute("lastStep")) %></table>
<% } %>
<%@ include file="assistantFormTop.jspf" %>
<%@ include file="assistantButtons.jspf" %>
