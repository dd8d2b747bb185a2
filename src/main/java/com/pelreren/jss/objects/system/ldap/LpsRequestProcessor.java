/*
 * Validates and applies the proxy (LPS) part of an LDAP server form. It reads the
 * `FIELD_USE_PROXY_SERVER` checkbox, the `FIELD_PROXY_SERVER` JSAM id and the `FIELD_PROXY_PORT`
 * parameter. `validateLpsProxyServerSettings` records field errors on the HTML response, and
 * `processValidLpsRequest` is meant for a request that passed it. The processor compares the
 * requested state with the `LDAPServer`'s current connection settings id. It then adds, replaces
 * or removes the stored LPS connection settings and writes the new id, or -1, back onto the
 * `LDAPServer`.
 */
package com.pelreren.jss.objects.system.ldap;

import com.google.common.base.Preconditions;
import com.pelreren.jss.objects.jsam.Jsam;
import com.pelreren.jss.objects.jsam.JsamHelper;
import com.pelreren.jss.objects.jsam.lpsserversettings.LpsConnectionSettings;
import com.pelreren.jss.objects.jsam.lpsserversettings.LpsServerSettingsHelper;
import com.pelreren.jss.spring.SpringBridge;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class LpsRequestProcessor {
    /**
     * Value returned when the port parameter is missing or not an integer.
     */
    private final int BIND_PORT_UNSPECIFIED = -1;

    private final LDAPServerHTMLResponse ldapServerHTMLResponse;
    private final LDAPServer ldapServer;
    private final HttpServletRequest httpServletRequest;

    public LpsRequestProcessor(LDAPServerHTMLResponse ldapServerHTMLResponse, LDAPServer ldapServer, HttpServletRequest httpServletRequest) {
        this.ldapServerHTMLResponse = ldapServerHTMLResponse;
        this.ldapServer = ldapServer;
        this.httpServletRequest = httpServletRequest;
    }

    /**
     * Checks run only when the checkbox is present, so an unchecked proxy always validates. Both
     * checks run, so both errors can be reported together. The port failure is recorded against
     * the binding-address field.
     */
    public boolean validateLpsProxyServerSettings() {
        boolean isValid = true;
        if (httpServletRequest.getParameter("FIELD_USE_PROXY_SERVER") != null) {
            if (parseRequestedProxyServerId(httpServletRequest.getParameter("FIELD_PROXY_SERVER")) == -1) {
                ldapServerHTMLResponse.addErrorToRequest("FIELD_PROXY_SERVER", "");
                isValid &= false;
            }
            if (parseRequestedLpsBindPort() == -1) {
                ldapServerHTMLResponse.addErrorToRequest("FIELD_PROXY_BINDING_ADDRESS", "");
                isValid &= false;
            }
        }
        return isValid;
    }

    /**
     * Decision table: requested on and currently off adds a connection. Both on replaces it only
     * if the JSAM, the port or the LDAP address changed. Requested off and currently on removes
     * it. Both off does nothing. Example: currently on with JSAM 3 and a request for JSAM 4 gives
     * a replace.
     */
    public void processValidLpsRequest(boolean ldapServerAddressChanged) {
        if (isRequestedUseProxyServer()) {
            if (useProxyServerChanged()) {
                addLpsConnection();
            } else if (jsamChanged() || lpsBindPortChanged() || ldapServerAddressChanged) {
                replaceLpsConnection();
            }
        } else if (useProxyServerChanged()) {
            removeLpsConnection();
        }
    }

    /**
     * Returns false when no current settings are found or the requested port does not parse, so an
     * unparseable port alone never triggers a replace.
     */
    protected boolean lpsBindPortChanged() {
        LpsConnectionSettings currentConnectionSettings = null;
        Integer currentLpsConnectionSettingsId = ldapServer.getLpsConnectionSettingsId();
        if (currentLpsConnectionSettingsId != null) {
            currentConnectionSettings = getLpsServerSettingsHelper().findLpsConnectionSettings(currentLpsConnectionSettingsId);
        }
        if (currentConnectionSettings != null && parseRequestedLpsBindPort() != BIND_PORT_UNSPECIFIED) {
            return ObjectUtils.notEqual(currentConnectionSettings.getLpsBindPort(), parseRequestedLpsBindPort());
        }
        return false;
    }

    /**
     * Remove runs first and resets the id to -1, then add stores the newly created id.
     */
    protected void replaceLpsConnection() {
        removeLpsConnection();
        addLpsConnection();
    }

    /**
     * Resetting to -1 makes `isCurrentUseProxyServer` report false afterwards.
     */
    protected void removeLpsConnection() {
        getLpsServerSettingsHelper().removeLpsConnectionSettings(ldapServer.getLpsConnectionSettingsId());
        ldapServer.setLpsConnectionSettingsId(-1);
    }

    protected void addLpsConnection() {
        Jsam jsam = getJsamHelper().getJsamById(getRequestedJsamId());
        // Guava throws `IllegalStateException` here. For example, a missing `FIELD_PROXY_SERVER`
        // yields id -1, and no JSAM is found for it.
        Preconditions.checkState(jsam != null, "No JSAM found for id [%s]", getRequestedJsamId());

        // The new settings combine the JSAM's hostname, the requested bind port and the LDAP
        // server's host, port and SSL flag. The helper returns the new id.
        int newLpsConnectionSettingsId = getLpsServerSettingsHelper().addLpsConnectionSettings(getRequestedJsamId(),
                jsam.getHostname(),
                parseRequestedLpsBindPort(),
                ldapServer.getHostname(),
                ldapServer.getPort(),
                ldapServer.isSsl());
        ldapServer.setLpsConnectionSettingsId(newLpsConnectionSettingsId);
    }

    protected Integer getRequestedJsamId() {
        // Same parsing as `parseRequestedProxyServerId`: -1 when the parameter is absent or not
        // numeric.
        return NumberUtils.toInt(httpServletRequest.getParameter("FIELD_PROXY_SERVER"), -1);
    }

    protected Integer getCurrentJsamId() {
        return getLpsServerSettingsHelper().lookupJsamIdForLpsConnectionSettingsId(ldapServer.getLpsConnectionSettingsId());
    }

    protected boolean useProxyServerChanged() {
        // True when the checkbox state differs from whether a connection id other than -1 is
        // stored.
        return isCurrentUseProxyServer() != isRequestedUseProxyServer();
    }

    protected int parseRequestedProxyServerId(String requestedProxyServerId) {
        // if parsing fails, -1 is returned
        return NumberUtils.toInt(requestedProxyServerId, -1);
    }

    protected boolean isCurrentUseProxyServer() {
        return ldapServer.getLpsConnectionSettingsId() != -1;
    }

    protected boolean isRequestedUseProxyServer() {
        // Presence alone counts as checked; the parameter's value is ignored.
        return httpServletRequest.getParameter("FIELD_USE_PROXY_SERVER") != null;
    }

    protected int parseRequestedLpsBindPort() {
        return NumberUtils.toInt(httpServletRequest.getParameter("FIELD_PROXY_PORT"), BIND_PORT_UNSPECIFIED);
    }

    protected boolean jsamChanged() {
        // Null-safe comparison. Current 3 against requested 3 gives false, while current null
        // against requested 3 gives true.
        return ObjectUtils.notEqual(getCurrentJsamId(), getRequestedJsamId());
    }

    protected LpsServerSettingsHelper getLpsServerSettingsHelper() {
        return SpringBridge.beans().getLpsServerSettingsHelper();
    }

    protected JsamHelper getJsamHelper() {
        return SpringBridge.beans().getJsamHelper();
    }
}
