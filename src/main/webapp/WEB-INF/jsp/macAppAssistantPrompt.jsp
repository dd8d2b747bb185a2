<%@ include file="top.jspf" %>
<%@ include file="assistantFormTop.jspf" %>
<h2>Search the Mac App Store</h2>
<p>App name <input name="FIELD_SEARCH" value="">
Store <input name="FIELD_STORE" size="4" value="US">
<button name="action" value="Search">Search</button></p>
<%@ include file="assistantButtons.jspf" %>
