<%@ page contentType="text/html;charset=UTF-8" import="com.pelreren.jss.utils.HTMLEncoding" %><!DOCTYPE html>
<html><head><title>Setup Assistant</title></head>
<body>
<h1>Setup Assistant</h1>
<% if (request.getAttribute("setupError") != null) { %><p class="error"><%= HTMLEncoding.encodeHTML(request.getAttribute("setupError")) %></p><% } %>
<form method="post">
<p>Activation code <input name="activationCode" value="<%= HTMLEncoding.encodeHTML(request.getParameter("activationCode")) %>"></p>
<p>Institution name <input name="institutionName" value="<%= HTMLEncoding.encodeHTML(request.getParameter("institutionName")) %>"></p>
<p>Username <input name="username" value="<%= HTMLEncoding.encodeHTML(request.getParameter("username")) %>"></p>
<p>Password <input type="password" name="password"></p>
<p>Email <input name="email" value="<%= HTMLEncoding.encodeHTML(request.getParameter("email")) %>"></p>
<p>Server URL <input name="jssUrl" value="<%= HTMLEncoding.encodeHTML(request.getParameter("jssUrl")) %>"></p>
<p><label><input type="checkbox" name="eulaAccepted" value="true"<%= request.getParameter("eulaAccepted") != null ? " checked" : "" %>> I accept the licence agreement</label></p>
<p><button>Set up</button></p>
</form>
</body></html>
