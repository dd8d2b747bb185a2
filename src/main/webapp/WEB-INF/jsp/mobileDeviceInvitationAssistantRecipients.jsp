<%@ include file="assistantTop.jspf" %>
<p>Email addresses<br><textarea name="FIELD_RECIPIENTS_EMAIL" rows="4" cols="60"><%= HTMLEncoding.encodeHTML(request.getAttribute("FIELD_RECIPIENTS_EMAIL") == null ? "" : request.getAttribute("FIELD_RECIPIENTS_EMAIL")) %></textarea><%= error(request, "FIELD_RECIPIENTS_EMAIL") %></p>
<%@ include file="assistantButtons.jspf" %>
