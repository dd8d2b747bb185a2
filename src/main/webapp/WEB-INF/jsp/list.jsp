<%@ include file="top.jspf" %>
<table>
<tr><% for (String heading : htmlResponse.getListHeadings()) { %><th><%= HTMLEncoding.encodeHTML(heading) %></th><% } %></tr>
<% for (CRUDObject object : htmlResponse.getListObjects()) { %>
<tr><td><a href="<%= HTMLEncoding.encodeHTML(object.getHyperlink()) %>"><%= HTMLEncoding.encodeHTML(object.getName()) %></a></td>
<% for (String value : object.getDisplayFieldValues()) { %><td><%= HTMLEncoding.encodeHTML(value) %></td><% } %></tr>
<% } %>
</table>
<% if (htmlResponse.isCreateable()) { %><p><a href="<%= htmlResponse.getRespondToURI() %>?id=-1&amp;o=c">New</a></p><% } %>
</body></html>
