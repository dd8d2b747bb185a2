<%@ include file="top.jspf" %>
<form method="get" action="mobileDevices.html">
<input type="hidden" name="queryType" value="Mobile Devices">
<p>Search mobile devices <input name="query"> <button>Search</button></p>
</form>
<% if (request.getParameter("query") != null) { %><p class="noResults">No mobile devices match "<%= HTMLEncoding.encodeHTML(request.getParameter("query")) %>".</p><% } %>
<h2>Advanced Mobile Device Searches</h2>
<ul>
<% for (CRUDObject search : htmlResponse.getListObjects()) { %><li><%= HTMLEncoding.encodeHTML(search.getName()) %></li><% } %>
</ul>
</body></html>
