<%@ include file="top.jspf" %>
<%@ page import="com.pelreren.jss.frontend.InputField, com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppAssistant" %>
<%@ include file="assistantFormTop.jspf" %>
<h2>Select the type of app</h2>
<% boolean first = true;
   for (InputField.SelectOption option : MobileDeviceAppAssistant.getNewAppChoices().getOptions()) { %>
<p><label><input type="radio" name="type" value="<%= option.getValue() %>"<%= first ? " checked" : "" %>> <%= HTMLEncoding.encodeHTML(option.getLabel()) %></label></p>
<% first = false; } %>
<%@ include file="assistantButtons.jspf" %>
