<%@ page contentType="text/html;charset=UTF-8" import="java.util.Collection, com.pelreren.jss.objects.user.Account, com.pelreren.jss.utils.HTMLEncoding" %><%
    Account user = (Account) session.getAttribute("user");
%><!DOCTYPE html>
<html><head><title>Sign in</title></head>
<body>
<% if (user != null) { %>
<p>Signed in as <%= HTMLEncoding.encodeHTML(user.getUsername()) %></p>
<ul>
<% for (Object uri : (Collection<?>) application.getAttribute("pageURIs")) { %><li><a href="<%= uri %>"><%= uri %></a></li><% } %>
</ul>
<% } else { %>
<form method="post" action="login.html">
<input type="hidden" name="then" value="<%= HTMLEncoding.encodeHTML(request.getParameter("then")) %>">
<p>Username <input name="username" value="<%= HTMLEncoding.encodeHTML(request.getParameter("username")) %>"></p>
<p>Password <input type="password" name="password"></p>
<% if (request.getAttribute("passwordError") != null) { %><p class="error">${passwordError}</p><% } %>
<p><button>Sign in</button></p>
</form>
<% } %>
</body></html>
