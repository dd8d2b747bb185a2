<%@ include file="assistantTop.jspf" %>
<p>Expiration date <input name="FIELD_EXPIRES"><%= error(request, "FIELD_EXPIRES") %></p>
<p><label><input type="checkbox" name="FIELD_REQUIRE_LOGIN"> Require login</label></p>
<p><label><input type="checkbox" name="FIELD_ALLOW_MULTIPLE_USES"> Allow multiple uses</label></p>
<%@ include file="assistantButtons.jspf" %>
