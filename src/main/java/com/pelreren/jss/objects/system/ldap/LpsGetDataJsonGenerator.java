/*
 * Builds the JSON for the LDAP server form's proxy section. It reports whether an LPS connection
 * is assigned and lists every JSAM server from the JSAM helper as a proxy candidate. When a
 * connection is assigned, the JSAM it points to gets the stored bind address and port. Every other
 * JSAM gets an `inUse` flag saying whether any LPS connection settings already exist for it.
 * Helpers are fetched from `SpringBridge` on each call.
 */
package com.pelreren.jss.objects.system.ldap;

import com.pelreren.jss.objects.jsam.Jsam;
import com.pelreren.jss.objects.jsam.JsamHelper;
import com.pelreren.jss.objects.jsam.lpsserversettings.LpsConnectionSettings;
import com.pelreren.jss.objects.jsam.lpsserversettings.LpsServerSettingsHelper;
import com.pelreren.jss.spring.SpringBridge;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LpsGetDataJsonGenerator {
    protected Logger log = Logger.getLogger(LpsGetDataJsonGenerator.class);

    /**
     * -1 means no LPS connection is assigned. Any other value is the id passed to the settings
     * helper for lookups.
     */
    private final int lpsConnectionSettingsId;

    /**
     * The `Integer` is unboxed into an int, so a null argument throws `NullPointerException`.
     */
    public LpsGetDataJsonGenerator(Integer lpsConnectionSettingsId) {
        this.lpsConnectionSettingsId = lpsConnectionSettingsId;
    }

    public JSONObject generateJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("useProxyServer", isLpsConnectionAssigned());
        JSONArray proxyServers = new JSONArray();
        result.put("proxyServers", proxyServers);

        // Looked up once before the loop. The id stays null when no connection is assigned or its
        // JSAM cannot be found, so no entry receives bind settings.
        Integer currentJsamId = lookupCurrentJsamId();
        for (Jsam jsam : getJsamHelper().getJsamServers()) {
            JSONObject jsamJson = new JSONObject();
            jsamJson.put("jsamId", jsam.getID());
            jsamJson.put("jsamDisplayName", jsam.getNameForList());
            jsamJson.put("jsamHostname", jsam.getHostname());
            // Example: settings id 5 belongs to JSAM 2. JSAM 2 gets `bindAddress`/`bindPort` and
            // no `inUse`, while JSAM 1 and 3 get only `inUse`.
            if (isLpsConnectionAssigned() && ObjectUtils.equals(jsam.getID(), currentJsamId)) {
                addConnectionBindSettings(jsamJson);
            } else {
                jsamJson.put("inUse", getLpsServerSettingsHelper().lpsConnectionsExistForJsam(jsam.getID()));
            }
            proxyServers.put(jsamJson);
        }

        return result;
    }

    /**
     * Returns null when unassigned, without a warning. It also returns null when the helper finds
     * no JSAM for the id, and that case is logged as a warning.
     */
    protected Integer lookupCurrentJsamId() {
        Integer currentJsamId = null;
        if (isLpsConnectionAssigned()) {
            currentJsamId = getLpsServerSettingsHelper().lookupJsamIdForLpsConnectionSettingsId(lpsConnectionSettingsId);
            if (currentJsamId == null) {
                String message = "Unable to find the JSAM associated with LPS Connection Settings with id [%d]";
                log.warn(String.format(message, lpsConnectionSettingsId));
            }
        }
        return currentJsamId;
    }

    /**
     * If the settings row is missing, the entry ends up with neither bind fields nor an `inUse`
     * flag, only the warning.
     */
    protected void addConnectionBindSettings(JSONObject jsamJson) throws JSONException {
        LpsConnectionSettings lpsConnectionSettings = getLpsServerSettingsHelper().findLpsConnectionSettings(lpsConnectionSettingsId);
        if (lpsConnectionSettings != null) {
            jsamJson.put("bindAddress", lpsConnectionSettings.getLpsBindAddress());
            jsamJson.put("bindPort", lpsConnectionSettings.getLpsBindPort());
        } else {
            String message = "Unable to find LPS Connection Settings for id [%d]";
            log.warn(String.format(message, lpsConnectionSettingsId));
        }
    }

    protected boolean isLpsConnectionAssigned() {
        return lpsConnectionSettingsId != -1;
    }

    /**
     * Protected so the bean lookups can be overridden.
     */
    protected JsamHelper getJsamHelper() {
        return SpringBridge.beans().getJsamHelper();
    }

    protected LpsServerSettingsHelper getLpsServerSettingsHelper() {
        return SpringBridge.beans().getLpsServerSettingsHelper();
    }
}
