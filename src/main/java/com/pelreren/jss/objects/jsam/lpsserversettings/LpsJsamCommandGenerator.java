/*
 * Builds the commands that keep a JSAM's LDAP proxy settings in step with the database.
 * getCommands starts an empty list and passes it to handleServerSettingsUpdate. That method
 * compares the settings version the remote instance reports with the stored version, and adds one
 * update command when the remote copy is older. createUpdateSettingsCommand copies the stored
 * server timeouts and every connection into that command.
 */
package com.pelreren.jss.objects.jsam.lpsserversettings;

import com.pelreren.communication.beans.JSAMCommand;
import com.pelreren.communication.beans.JSAMCommandType;
import com.pelreren.communication.beans.JSAMLpsConnectionSettings;
import com.pelreren.communication.beans.JSAMLpsServerSettings;
import com.pelreren.communication.beans.JSAMLpsSettingsUpdateCommand;
import com.pelreren.communication.beans.JSAMServiceApplicationInstance;
import com.pelreren.jss.objects.jsam.Jsam;
import com.pelreren.jss.objects.jsam.JsamApplicationInstanceCommandGenerator;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LpsJsamCommandGenerator implements JsamApplicationInstanceCommandGenerator {

    private static final Logger log = Logger.getLogger(LpsJsamCommandGenerator.class);

    @Autowired
    private LpsServerSettingsHelper lpsServerSettingsHelper;

    @Override
    public List<JSAMCommand> getCommands(Jsam jsam, JSAMServiceApplicationInstance lpsServiceApplicationInstance) {
        List<JSAMCommand> commands = new ArrayList<JSAMCommand>();

        // The method appends to the list it is given rather than returning one, so the list holds
        // at most one command.
        handleServerSettingsUpdate(jsam, lpsServiceApplicationInstance, commands);

        return commands;
    }

    /**
     * Compare the version of the settings in the database with the version reported by JSAM and send new settings if required
     * @param jsam The JSAM
     * @param lpsServiceApplicationInstance The application instance on the JSAM
     * @param commands The list of commands
     */
    protected void handleServerSettingsUpdate(Jsam jsam, JSAMServiceApplicationInstance lpsServiceApplicationInstance, List<JSAMCommand> commands) {

        Integer remoteLpsSettingsVersion = lpsServiceApplicationInstance.getSettingsVersion();
        log.debug(String.format("Remote LPS settings version [%d] for JSAM [%d] ", remoteLpsSettingsVersion, jsam.getID()));

        LpsServerSettings lpsServerSettings = lpsServerSettingsHelper.findForJsam(jsam);
        // When no settings are stored for this JSAM, nothing is sent and the list stays unchanged.
        if (lpsServerSettings == null) {
            log.debug(String.format("No LPS settings for JSAM [%d]", jsam.getID()));
            return;
        }

        Integer dbLpsSettingsVersion = lpsServerSettings.getVersion();
        log.debug(String.format("Database LPS settings version [%d] for JSAM [%d] ", dbLpsSettingsVersion, jsam.getID()));

        // Both Integer versions are unboxed here, so both must be non-null. The check sends only
        // when the remote version is strictly lower. For example, remote 3 and stored 5 sends
        // version 5, while an equal or higher remote version sends nothing.
        if (remoteLpsSettingsVersion < dbLpsSettingsVersion) {
            log.info(String.format("Updating remote LPS settings to version [%d] for JSAM [%d] ", dbLpsSettingsVersion, jsam.getID()));
            JSAMLpsSettingsUpdateCommand settingsUpdateCommand = createUpdateSettingsCommand(lpsServerSettings);
            commands.add(settingsUpdateCommand);
        }

    }

    protected JSAMLpsSettingsUpdateCommand createUpdateSettingsCommand(LpsServerSettings lpsServerSettings) {

        JSAMLpsSettingsUpdateCommand settingsUpdateCommand = new JSAMLpsSettingsUpdateCommand();
        settingsUpdateCommand.setType(JSAMCommandType.LPS_SETTINGS_UPDATE);
        settingsUpdateCommand.setSymbolicName("ldap-proxy");

        JSAMLpsServerSettings serverSettings = new JSAMLpsServerSettings();
        // Sending the stored version lets the next comparison see the remote copy as current once
        // it has applied the command.
        serverSettings.setVersion(lpsServerSettings.getVersion());
        serverSettings.setServerStartTimeoutSeconds(lpsServerSettings.getServerStartTimeoutSeconds());
        serverSettings.setServerShutdownTimeoutSeconds(lpsServerSettings.getServerShutdownTimeoutSeconds());
        serverSettings.setTransferThreadStartTimeoutSeconds(lpsServerSettings.getTransferThreadStartTimeoutSeconds());
        serverSettings.setTransferThreadShutdownTimeoutSeconds(lpsServerSettings.getTransferThreadShutdownTimeoutSeconds());

        // Connections are copied in list order, one JSAM connection bean for each stored
        // connection. An empty list sends settings with no connections.
        for (LpsConnectionSettings lpsConnectionSettings : lpsServerSettings.getConnectionSettings()){
            JSAMLpsConnectionSettings jsamLpsConnectionSettings = new JSAMLpsConnectionSettings();
            jsamLpsConnectionSettings.setLpsBindAddress(lpsConnectionSettings.getLpsBindAddress());
            jsamLpsConnectionSettings.setLpsBindPort(lpsConnectionSettings.getLpsBindPort());
            jsamLpsConnectionSettings.setLdapServerAddress(lpsConnectionSettings.getLdapServerAddress());
            jsamLpsConnectionSettings.setLdapServerPort(lpsConnectionSettings.getLdapServerPort());
            jsamLpsConnectionSettings.setLdaps(lpsConnectionSettings.isLdaps());
            serverSettings.getConnections().add(jsamLpsConnectionSettings);
        }

        settingsUpdateCommand.setLpsServerSettings(serverSettings);
        return settingsUpdateCommand;
    }


    
}
