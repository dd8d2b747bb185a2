<%@ include file="top.jspf" %>
<%@ page import="com.pelreren.jss.frontend.InputField, com.pelreren.jss.objects.system.sso.*" %>
<% SSOSettings sso = (SSOSettings) target; %>
<form method="post" action="<%= htmlResponse.getRespondToURI() %>" enctype="multipart/form-data">
<input type="hidden" name="id" value="<%= target.getID() %>">
<% if (request.getAttribute("actionError") != null) { %><p class="error"><%= HTMLEncoding.encodeHTML(request.getAttribute("actionError")) %></p><% } %>
<p><label><input type="checkbox" name="FIELD_ENABLED_JSS"<%= sso.isEnabledJss() ? " checked" : "" %>> Single sign-on for the server</label></p>
<p><label><input type="checkbox" name="FIELD_ENABLED_OSX"<%= sso.isEnabledOsx() ? " checked" : "" %>> Single sign-on for Self Service</label></p>
<p><label><input type="checkbox" name="FIELD_ENABLED_ENROLLMENT"<%= sso.isEnabledEnrollment() ? " checked" : "" %>> Single sign-on for enrollment</label></p>
<p><label><input type="checkbox" name="FIELD_ENABLED_BYPASS"<%= sso.isEnabledBypass() ? " checked" : "" %>> Allow bypass</label></p>
<p>Identity provider <select name="FIELD_SELECT_PROVIDER">
<% for (InputField.SelectOption option : SSOSettingsHTMLResponse.getIdpProviderOptions().getOptions()) { %>
<option<%= option.getValue().equals(sso.getProviderName()) ? " selected" : "" %>><%= HTMLEncoding.encodeHTML(option.getLabel()) %></option>
<% } %></select><%= error(request, "FIELD_SELECT_PROVIDER") %>
 Other <input name="FIELD_OTHER_PROVIDER" value="<%= HTMLEncoding.encodeHTML(sso.getOtherProviderTypeName()) %>"><%= error(request, "FIELD_OTHER_PROVIDER") %></p>
<p>Entity ID <input name="FIELD_ENTITY_ID" value="<%= HTMLEncoding.encodeHTML(sso.getEntityID()) %>"><%= error(request, "FIELD_ENTITY_ID") %></p>
<p>Metadata source <select name="FIELD_SELECT_METADATA_SOURCE">
<% for (InputField.SelectOption option : SSOSettingsHTMLResponse.getMetadataSources(request).getOptions()) { %>
<option value="<%= option.getValue() %>"<%= option.getValue().equals(sso.getMetadataSource().getName()) ? " selected" : "" %>><%= HTMLEncoding.encodeHTML(option.getLabel()) %></option>
<% } %></select><%= error(request, "FIELD_SELECT_METADATA_SOURCE") %>
 URL <input name="FIELD_SOURCE_URL" value="<%= HTMLEncoding.encodeHTML(sso.getIdpURL()) %>"><%= error(request, "FIELD_SOURCE_URL") %>
 File <%= HTMLEncoding.encodeHTML(sso.getMetadataFileName()) %> <input type="file" name="FIELD_SOURCE_FILE"><%= error(request, "FIELD_SOURCE_FILE") %></p>
<p>Signing certificate <select name="FIELD_SELECT_CERTIFICATE">
<% for (InputField.SelectOption option : SSOSettingsHTMLResponse.getCertificateChoices(request).getOptions()) { %>
<option value="<%= option.getValue() %>"<%= option.getValue().equals(sso.getKeystore().getKeystoreSetupType().getName()) ? " selected" : "" %>><%= HTMLEncoding.encodeHTML(option.getLabel()) %></option>
<% } %></select><%= error(request, "FIELD_SELECT_CERTIFICATE") %>
 Keystore <input type="file" name="FIELD_SSO_KEYSTORE_FILE"><%= error(request, "FIELD_SSO_KEYSTORE_FILE") %>
 Keystore password <input type="password" name="FIELD_KEYSTORE_PASSWORD"><%= error(request, "FIELD_KEYSTORE_PASSWORD") %>
 Key <select name="FIELD_KEY_NAME">
<% for (InputField.SelectOption option : SSOSettingsHTMLResponse.getCertKeyOptions(new SSOKeystoreHelper(sso.getKeystore())).getOptions()) { %>
<option<%= option.getValue().equals(sso.getKeystore().getKeyAlias()) ? " selected" : "" %>><%= HTMLEncoding.encodeHTML(option.getLabel()) %></option>
<% } %></select><%= error(request, "FIELD_KEY_NAME") %>
 Key password <input type="password" name="FIELD_KEY_PASSWORD"><%= error(request, "FIELD_KEY_PASSWORD") %></p>
<p>Session timeout (minutes) <input name="FIELD_SESSION_TIMEOUT" value="<%= sso.getSessionTimeout() %>"><%= error(request, "FIELD_SESSION_TIMEOUT") %></p>
<p>Username from <select name="FIELD_SSO_USER_MAPPING_SAML"><option<%= sso.isUserAttributeEnabled() ? "" : " selected" %>>NameID</option><option<%= sso.isUserAttributeEnabled() ? " selected" : "" %>>Attribute</option></select>
 Attribute <input name="FIELD_SSO_USER_MAPPING_SAML_ATTRIBUTE_NAME" value="<%= HTMLEncoding.encodeHTML(sso.getUserAttributeName()) %>"><%= error(request, "FIELD_SSO_USER_MAPPING_SAML_ATTRIBUTE_NAME") %>
 matched with <select name="FIELD_NAMEID_MAPPING"><option value="1"<%= sso.getNameIdMapping() == 1 ? " selected" : "" %>>Username</option><option value="2"<%= sso.getNameIdMapping() == 2 ? " selected" : "" %>>Email</option></select></p>
<p>Group attribute <input name="FIELD_GROUP_MAPPING_ATTRIBUTE_NAME" value="<%= HTMLEncoding.encodeHTML(sso.getGroupAttributeName()) %>"><%= error(request, "FIELD_GROUP_MAPPING_ATTRIBUTE_NAME") %>
 RDN key <input name="FIELD_GROUP_MAPPING_RDN_KEY" value="<%= HTMLEncoding.encodeHTML(sso.getGroupRdnKey()) %>"><%= error(request, "FIELD_GROUP_MAPPING_RDN_KEY") %></p>
<% if (request.getAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON") != null) { %>
<p><button name="action" value="${ACTION_ALTERNATIVE_ACTION_BUTTON}">${ACTION_ALTERNATIVE_ACTION_BUTTON}</button></p>
<% } %>
<%@ include file="formButtons.jspf" %>
