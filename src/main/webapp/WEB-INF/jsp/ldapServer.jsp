<%@ include file="top.jspf" %>
<%@ page import="org.json.*, com.pelreren.jss.objects.system.ldap.*" %>
<% LDAPServer server = (LDAPServer) target;
   JSONObject lps = (JSONObject) request.getAttribute(LDAPServerHTMLResponse.LPS_DATA); %>
<%@ include file="formTop.jspf" %>
<p>Display Name <input name="FIELD_DISPLAY_NAME" value="<%= HTMLEncoding.encodeHTML(server.getName()) %>"><%= error(request, "FIELD_DISPLAY_NAME") %></p>
<p>Hostname <input name="FIELD_HOSTNAME" value="<%= HTMLEncoding.encodeHTML(server.getHostname()) %>"><%= error(request, "FIELD_HOSTNAME") %></p>
<p>Port <input name="FIELD_PORT" value="<%= server.getPort() %>"><%= error(request, "FIELD_PORT") %></p>
<p><label><input type="checkbox" name="FIELD_USE_SSL"<%= server.isSsl() ? " checked" : "" %>> Use SSL</label></p>
<p><label><input type="checkbox" name="FIELD_USE_PROXY_SERVER"<%= lps.getBoolean("useProxyServer") ? " checked" : "" %>> Use an LDAP proxy</label></p>
<p>Proxy server <select name="FIELD_PROXY_SERVER"><option value="">Choose</option>
<% String port = "";
   JSONArray proxies = lps.getJSONArray("proxyServers");
   for (int i = 0; i < proxies.length(); i++) {
       JSONObject proxy = proxies.getJSONObject(i);
       boolean current = proxy.has("bindPort");
       if (current) { port = String.valueOf(proxy.get("bindPort")); } %>
<option value="<%= proxy.getInt("jsamId") %>"<%= current ? " selected" : "" %>><%= HTMLEncoding.encodeHTML(proxy.optString("jsamDisplayName")) %> (<%= HTMLEncoding.encodeHTML(proxy.optString("jsamHostname")) %>)</option>
<% } %></select><%= error(request, "FIELD_PROXY_SERVER") %></p>
<p>Proxy port <input name="FIELD_PROXY_PORT" value="<%= port %>"><%= error(request, "FIELD_PROXY_BINDING_ADDRESS") %></p>
<%@ include file="formButtons.jspf" %>
