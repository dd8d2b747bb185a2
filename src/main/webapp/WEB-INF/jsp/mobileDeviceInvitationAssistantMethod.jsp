<%@ include file="assistantTop.jspf" %>
<%@ page import="com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationAssistant, com.pelreren.jss.frontend.InputField" %>
<p>Enrollment type <select name="FIELD_INVITATION_TYPE"><% for (InputField.SelectOption o : MobileDeviceInvitationAssistant.getTypeChoices().getOptions()) { %><option value="<%= o.getValue() %>"><%= HTMLEncoding.encodeHTML(o.getLabel()) %></option><% } %></select></p>
<p>Method <select name="FIELD_INVITATION_METHOD"><% for (InputField.SelectOption o : MobileDeviceInvitationAssistant.getMethodChoices().getOptions()) { %><option value="<%= o.getValue() %>"><%= HTMLEncoding.encodeHTML(o.getLabel()) %></option><% } %></select></p>
<%@ include file="assistantButtons.jspf" %>
