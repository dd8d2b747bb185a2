/*
 * Drives the admin pages for LDAP servers. The list shows every stored server, the object view
 * adds the proxy form data as a request attribute, and saving reads the connection fields from the
 * request into the server. Proxy settings are validated and applied by LpsRequestProcessor, which
 * is given this response, the server and the request.
 */
package com.pelreren.jss.objects.system.ldap;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.utils.StringUtils;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Admin page of the LDAP servers: the server's connection and, through LpsRequestProcessor, the
 * LDAP proxy (an infrastructure manager) it is reached through.
 */
public class LDAPServerHTMLResponse extends HTMLResponse<LDAPServer>
{
    public static final String FIELD_DISPLAY_NAME = "FIELD_DISPLAY_NAME";
    public static final String FIELD_HOSTNAME = "FIELD_HOSTNAME";
    public static final String FIELD_PORT = "FIELD_PORT";
    public static final String FIELD_USE_SSL = "FIELD_USE_SSL";
    /** Request attribute holding the proxy part of the form (LpsGetDataJsonGenerator). */
    public static final String LPS_DATA = "LPS_DATA";

    private LDAPServer ldapServer;

    public LDAPServerHTMLResponse()
    {
        respondToURI = "ldapServers.html";
        redirectParentURI = "ldapServers.html";
        includePageCRUDForObject = "ldapServer.jsp";
        targetObject = new LDAPServer();
        parentTabURI = "view/settings/all";
    }

    @Override
    protected void castObject()
    {
        ldapServer = (LDAPServer) targetObject;
    }

    @Override
    protected int prepareListView()
    {
        listHeadings.add("Name");
        listObjects.addAll(LDAPServerHelper.getLDAPServers());
        return VIEW_LIST_GENERIC;
    }

    @Override
    protected int prepareObjectView()
    {
        request.setAttribute(LPS_DATA, new LpsGetDataJsonGenerator(ldapServer.getLpsConnectionSettingsId()).generateJson());
        return VIEW_OBJECT;
    }

    /**
     * Every field is checked before the proxy connection is changed, so an invalid form changes
     * nothing.
     */
    @Override
    protected boolean readObjectChangesFromRequest()
    {
        boolean ok = true;
        String name = request.getParameter(FIELD_DISPLAY_NAME);
        // The name is set before it is checked, so the object holds the entered value whether or
        // not it passes.
        ldapServer.setName(name);
        if (StringUtils.isBlank(name))
        {
            ok = false;
            addErrorToRequest(FIELD_DISPLAY_NAME, "");
        }
        String hostname = StringUtils.trimToEmpty(request.getParameter(FIELD_HOSTNAME));
        // A missing or non-numeric port becomes -1 and fails the range check below. 389 passes; 0
        // and 70000 do not.
        int port = NumberUtils.toInt(request.getParameter(FIELD_PORT), -1);
        // This is a checkbox: SSL is on whenever the parameter is sent, whatever its value.
        boolean ssl = request.getParameter(FIELD_USE_SSL) != null;
        if (hostname.isEmpty())
        {
            ok = false;
            addErrorToRequest(FIELD_HOSTNAME, "");
        }
        if (port < 1 || port > 65535)
        {
            ok = false;
            addErrorToRequest(FIELD_PORT, "Enter a port between 1 and 65535");
        }
        // This must be computed before the setters below overwrite the stored values. Changing
        // only the port from 389 to 636 makes it true.
        boolean addressChanged = !hostname.equals(ldapServer.getHostname()) || port != ldapServer.getPort() || ssl != ldapServer.isSsl();
        ldapServer.setHostname(hostname);
        ldapServer.setPort(port);
        ldapServer.setUseSSL(ssl);

        LpsRequestProcessor lps = new LpsRequestProcessor(this, ldapServer, request);
        // &= always runs the proxy validation, even when earlier fields failed, so its errors are
        // added alongside theirs.
        ok &= lps.validateLpsProxyServerSettings();
        if (ok)
        {
            lps.processValidLpsRequest(addressChanged);
        }
        return ok;
    }
}
