/*
 * Builds the list of infrastructure managers for the view-all screen, one entry per server, each
 * showing which add-on applications that server has configured. All LPS and HCL settings are
 * loaded once and indexed by server ID, so each server needs only two map lookups and no
 * per-server query. A server gets an LDAP Proxy entry when LPS settings exist for its ID, and a
 * Healthcare Listener entry when HCL settings exist. Servers with neither still appear, with an
 * empty application list.
 */
package com.pelreren.jss.objects.jsam;

import com.pelreren.jss.core.objects.HclSettings;
import com.pelreren.jss.core.objects.HclStatusCode;
import com.pelreren.jss.core.service.HclSettingsService;
import com.pelreren.jss.objects.jsam.lpsserversettings.LpsServerSettings;
import com.pelreren.jss.objects.jsam.lpsserversettings.LpsServerSettingsHelper;
import com.pelreren.jss.service.mappers.HclSettingsMapper;
import com.pelreren.jss.utils.DateUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class will be a helper for getting a Set of InfrastructureManagerDisplay Objects
 */
@Component
public class InfrastructureManagerDisplayService {

    @Autowired
    JsamHelper jsamHelper;

    @Autowired
    HclSettingsService hclSettingsService;

    @Autowired
    LpsServerSettingsHelper lpsServerSettingsHelper;

    @Autowired
    HclSettingsMapper hclSettingsMapper;

    /**
     * This method returns a Set of InfrastructureManagerDisplay, which will be used for the view all command
     */
    public Set<InfrastructureManagerDisplay> getInfrastructureManagersDisplay() {
        // A LinkedHashSet keeps the order in which servers are added below, so the view shows them
        // in the order the loop visits them.
        Set<InfrastructureManagerDisplay> infrastructureManagerMap = new LinkedHashSet<>();
        // Copying into a HashSet drops servers that are equal under Jsam.equals. It also sets the
        // loop order, which is the HashSet's iteration order rather than the helper's order.
        Set<Jsam> jsams = new HashSet<>(jsamHelper.getJsamServers());

        Map<Integer, LpsServerSettings> lpsServerSettingsMap = new HashMap<>();
        // If two LPS records share a server ID, the later one replaces the earlier, so at most one
        // LPS entry is shown per server.
        for (LpsServerSettings lps : lpsServerSettingsHelper.getAllLpsServerSettings()) {
            lpsServerSettingsMap.put(lps.getJsamId(), lps);
        }
        // Same indexing as for LPS: for a repeated server ID, the last HCL record wins.
        Map<Integer, HclSettings> hclSettingsMap = new HashMap<>();
        for (HclSettings hcl : hclSettingsService.getAll()) {
            hclSettingsMap.put(hcl.getJsamId(), hcl);
        }

        for (Jsam jsam : jsams) {
            InfrastructureManagerDisplay infrastructureManager = new InfrastructureManagerDisplay(jsam);

            LpsServerSettings lpsServerSettings = lpsServerSettingsMap.get(jsam.getID());
            if (lpsServerSettings != null) {
                // The LPS entry has no link, name or version of its own and is always shown
                // enabled and not in error; only its presence is reported.
                ApplicationDisplay application = new ApplicationDisplay();
                application.setAppName(JsamConstants.LPS_DISPLAY_NAME);
                application.setLinkUrl("");
                application.setStatus(ApplicationDisplay.Status.ENABLED);
                application.setDisplayName("");
                application.setVersion("");
                // Both entries take the server's own last check-in time, not a time kept by the
                // application.
                application.setLastCheckIn(DateUtils.getGCFromEpoch(jsam.getLastCheckinEpoch()));
                application.setInErrorState(false);
                infrastructureManager.getApplications().add(application);
            }

            HclSettings hclSettings = hclSettingsMap.get(jsam.getID());
            if (hclSettings != null) {
                ApplicationDisplay application = new ApplicationDisplay();
                application.setAppName(JsamConstants.HCL_DISPLAY_NAME);
                // The hyperlink is taken from the CRUD form of the settings produced by the
                // mapper.
                application.setLinkUrl(hclSettingsMapper.coreToCrud(hclSettings).getHyperlink());
                application.setStatus(hclSettings.isEnabled() ? ApplicationDisplay.Status.ENABLED : ApplicationDisplay.Status.DISABLED);
                application.setDisplayName(hclSettings.getName());
                application.setVersion(hclSettings.getBundleVersion());
                application.setLastCheckIn(DateUtils.getGCFromEpoch(jsam.getLastCheckinEpoch()));
                // An error is flagged only for BIND_ERROR or ERROR; a missing status object counts
                // as no error, and the null check prevents a NullPointerException.
                application.setInErrorState(hclSettings.getHclStatus() != null && (hclSettings.getHclStatus().getStatusCode() == HclStatusCode.BIND_ERROR || hclSettings.getHclStatus().getStatusCode() == HclStatusCode.ERROR));
                infrastructureManager.getApplications().add(application);
            }

            infrastructureManagerMap.add(infrastructureManager);
        }

        return infrastructureManagerMap;
    }

}
