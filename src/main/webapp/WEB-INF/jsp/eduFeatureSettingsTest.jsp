<%@ include file="top.jspf" %>
<p id="testResult" class="<%= Boolean.TRUE.equals(request.getAttribute("testSucceeded")) ? "success" : "error" %>"><%= HTMLEncoding.encodeHTML(request.getAttribute("testResult")) %></p>
<p><a href="eduFeatureSettings.html?id=0&amp;o=r">Done</a></p>
</body></html>
