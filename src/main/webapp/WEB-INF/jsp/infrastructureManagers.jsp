<%@ include file="top.jspf" %>
<%@ page import="java.util.Collection, com.pelreren.jss.objects.jsam.*" %>
<table>
<tr><th>Name</th><th>Applications</th></tr>
<% for (InfrastructureManagerDisplay manager : (Collection<InfrastructureManagerDisplay>) request.getAttribute(JsamHTMLResponse.INFRASTRUCTURE_MANAGERS)) { %>
<tr><td><a href="<%= HTMLEncoding.encodeHTML(manager.getJsam().getHyperlink()) %>"><%= HTMLEncoding.encodeHTML(manager.getJsam().getNameForList()) %></a></td>
<td><% for (ApplicationDisplay app : manager.getApplications()) { %>
<% if (app.getLinkUrl().isEmpty()) { %><%= HTMLEncoding.encodeHTML(app.getAppName()) %><% } else { %><a href="<%= HTMLEncoding.encodeHTML(app.getLinkUrl()) %>"><%= HTMLEncoding.encodeHTML(app.getAppName()) %></a><% } %>
<% } %></td></tr>
<% } %>
</table>
</body></html>
