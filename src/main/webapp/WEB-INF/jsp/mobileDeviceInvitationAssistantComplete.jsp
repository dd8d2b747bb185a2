<%@ include file="assistantTop.jspf" %>
<% if (request.getAttribute("configuratorUrl") != null) { %><p>URL <span class="url"><%= HTMLEncoding.encodeHTML(request.getAttribute("configuratorUrl")) %></span></p><% } %>
<% if (request.getAttribute("success") != null) { %><p>Sent <span class="success"><%= request.getAttribute("success") %></span>, failed <span class="fail"><%= request.getAttribute("fail") %></span></p><% } %>
<%@ include file="assistantButtons.jspf" %>
