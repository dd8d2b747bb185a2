<%@ include file="top.jspf" %>
<%@ page import="java.util.List, java.util.Map, com.pelreren.jss.edu.settings.*" %>
<% EduFeatureSettings edu = (EduFeatureSettings) target;
   List<AppleSchoolManagerInstance> asms = (List<AppleSchoolManagerInstance>) request.getAttribute(EduFeatureSettingsHTMLResponse.ATT_ASM_INSTANCE_LIST);
   Map<AppleSchoolManagerInstance, String> lastSync = (Map<AppleSchoolManagerInstance, String>) request.getAttribute(EduFeatureSettingsHTMLResponse.ATT_ASM_LAST_SYNC);
   Map<AppleSchoolManagerInstance, String> nextSync = (Map<AppleSchoolManagerInstance, String>) request.getAttribute(EduFeatureSettingsHTMLResponse.ATT_ASM_NEXT_SYNC); %>
<%@ include file="formTop.jspf" %>
<p><label><input type="checkbox" name="FIELD_ENABLE_EDUCATION_PROFILE" value="true"<%= edu.isEnableEducationProfile() ? " checked" : "" %>> Education profile</label></p>
<p><label><input type="checkbox" name="FIELD_ENABLE_APPLE_SCHOOL_MANAGER" value="true"<%= edu.isEnableAppleSchoolManager() ? " checked" : "" %>> Apple School Manager integration</label></p>
<p><label><input type="checkbox" name="FIELD_ENABLE_PHOTO_SERVER" value="true"<%= edu.isEnablePhotosServer() ? " checked" : "" %>> Student photo server</label>
URL <input name="FIELD_PHOTO_SERVER_URL" value="<%= HTMLEncoding.encodeHTML(edu.getPhotosServerURL()) %>"><%= error(request, "FIELD_PHOTO_SERVER_URL") %>
<button name="action" value="Test">Test</button></p>
<% if (asms != null) { %>
<table id="asmInstances"><tr><th>Apple School Manager</th><th>Last sync</th><th>Next sync</th><th></th></tr>
<% for (AppleSchoolManagerInstance asm : asms) { %>
<tr><td><%= HTMLEncoding.encodeHTML(asm.getName()) %></td><td><%= HTMLEncoding.encodeHTML(lastSync.get(asm)) %></td><td><%= HTMLEncoding.encodeHTML(nextSync.get(asm)) %></td>
<td><a href="eduFeatureSettings.html?id=0&amp;ajaxAction=AJAX_ACTION_MANUAL_ASM_LINK&amp;asmId=<%= asm.getID() %>"><%= HTMLEncoding.encodeHTML(request.getAttribute(EduFeatureSettingsHTMLResponse.FIELD_ASM_FORCE_SYNC_BUTTON)) %></a></td></tr>
<% } %></table>
<% } %>
<%@ include file="formButtons.jspf" %>
