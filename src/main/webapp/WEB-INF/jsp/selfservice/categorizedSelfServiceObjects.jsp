<%@ include file="../top.jspf" %>
<%@ page import="com.pelreren.jss.frontend.selfservice.SelfServiceObjectHTMLResponse" %>
<% SelfServiceObjectHTMLResponse<?> listPage = (SelfServiceObjectHTMLResponse<?>) htmlResponse; %>
<h2><%= HTMLEncoding.encodeHTML(listPage.getPageTitle()) %></h2>
<% if (listPage.getListObjects().isEmpty()) { %><p id="noObjects">No <%= HTMLEncoding.encodeHTML(target.getHumanReadableNamePlural()) %></p><% } else { %>
<table id="objects">
<tr><% for (String heading : listPage.getListHeadings()) { %><th><%= HTMLEncoding.encodeHTML(heading) %></th><% } %></tr>
<% for (CRUDObject object : listPage.getListObjects()) { %>
<tr><td><a href="<%= listPage.getRespondToURI() %>?id=<%= object.getID() %>&amp;o=r"><%= HTMLEncoding.encodeHTML(object.getName()) %></a></td>
<% for (String value : object.getDisplayFieldValues()) { %><td><%= HTMLEncoding.encodeHTML(value) %></td><% } %></tr>
<% } %>
</table>
<% } %>
<% if (listPage.isCreateable()) { %><p><a id="new" href="<%= listPage.getCreateURL() %>">New</a></p><% } %>
</body></html>
