<%@ include file="top.jspf" %>
<%@ page import="com.pelreren.jss.objects.system.logging.Logging" %>
<% Logging logging = (Logging) target; %>
<%@ include file="formTop.jspf" %>
<p><label><input type="checkbox" name="FIELD_DEBUG_MODE"<%= logging.isDebug() ? " checked" : "" %>> Debug mode</label></p>
<p><label><input type="checkbox" name="FIELD_DEBUG_MESSAGE_QUEUE"<%= logging.isDebugMessageQueue() ? " checked" : "" %>> Debug the message queue</label></p>
<p><label><input type="checkbox" name="FIELD_LOG_STATEMENTS"<%= logging.isLogStatements() ? " checked" : "" %>> Log SQL statements</label></p>
<% if (request.getAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON") != null) { %>
<p><button name="action" value="${ACTION_ALTERNATIVE_ACTION_BUTTON}">${ACTION_ALTERNATIVE_ACTION_BUTTON}</button></p>
<pre><%= HTMLEncoding.encodeHTML(logging.getTailLog(100)) %></pre>
<% } %>
<%@ include file="formButtons.jspf" %>
