/*
 * Builds the commands that bring a remote JSAM application instance's healthcare listener settings
 * in line with the settings stored for that JSAM. getCommands looks up the stored settings through
 * HclSettingsService by JSAM ID and compares their version with the version the instance reports.
 * On a mismatch it calls getJsamHl7SettingsUpdateCommand, which copies the enabled flag, version,
 * port, single IPs, IP ranges and ADT command values into one update command. HclSettingsHelper
 * raises the stored version on each update, and that is what makes a change visible here.
 */
package com.pelreren.jss.objects.jsam.healthcarelistener;

import com.pelreren.communication.beans.JSAMCommand;
import com.pelreren.communication.beans.JSAMCommandType;
import com.pelreren.communication.beans.JSAMHclServerSettings;
import com.pelreren.communication.beans.JSAMHclSettingsUpdateCommand;
import com.pelreren.communication.beans.JSAMServiceApplicationInstance;
import com.pelreren.jss.core.objects.HclCommand;
import com.pelreren.jss.core.service.HclSettingsService;
import com.pelreren.jss.objects.jsam.Jsam;
import com.pelreren.jss.objects.jsam.JsamApplicationInstanceCommandGenerator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HclJsamCommandGenerator implements JsamApplicationInstanceCommandGenerator {

    private static final Logger log = Logger.getLogger(HclJsamCommandGenerator.class);

    @Autowired
    private HclSettingsService hclSettingsService;

    public HclJsamCommandGenerator() {
    }

    @Override
    public List<JSAMCommand> getCommands(Jsam jsam, JSAMServiceApplicationInstance serviceApplicationInstance) {

        com.pelreren.jss.core.objects.HclSettings settings;

        log.debug(String.format("Remote HCL settings version [%d] for JSAM [%d] ",
                serviceApplicationInstance.getSettingsVersion(), jsam.getID()));

        List<JSAMCommand> commands = new ArrayList<>();

        settings = hclSettingsService.getByJsamId(jsam.getID());

        if (settings == null ) {
            log.debug(String.format("No HCL settings for JSAM [%d]", jsam.getID()));
        } else {
            log.debug(String.format("Database HCL settings version [%d] for JSAM [%d] ",
                    settings.getVersion(), jsam.getID()));
        }

        // An update command is sent only when settings exist and their version
        // differs from the one the remote instance reports. A disabled setting is pushed too, so
        // the remote learns it is no longer enabled.
        if (settings != null && serviceApplicationInstance.getSettingsVersion() != settings.getVersion()) {
            log.info(String.format("Updating remote HCL settings to version [%d] for JSAM [%d] ",
                    settings.getVersion(), jsam.getID()));

            JSAMHclSettingsUpdateCommand settingsUpdateCommand = getJsamHl7SettingsUpdateCommand(settings);
            commands.add(settingsUpdateCommand);
        }

        return commands;
    }

    /**
     * Maps the core settings into the wire bean. Each pair in the range list becomes an IpRanges
     * entry, with the left value as start and the right value as end. Each HclCommand contributes
     * its getValue() to the ADT command list, so the remote side receives command values rather
     * than the enum constants.
     */
    private JSAMHclSettingsUpdateCommand getJsamHl7SettingsUpdateCommand(com.pelreren.jss.core.objects.HclSettings settings) {
        JSAMHclSettingsUpdateCommand settingsUpdateCommand = new JSAMHclSettingsUpdateCommand();
        settingsUpdateCommand.setSymbolicName("healthcare-listener");
        settingsUpdateCommand.setType(JSAMCommandType.HCL_SETTINGS_UPDATE);
        JSAMHclServerSettings serverSettings = new JSAMHclServerSettings();
        serverSettings.setEnabled(settings.isEnabled());
        serverSettings.setVersion(settings.getVersion());
        serverSettings.setPort(settings.getPort());
        // IPs
        for (String ip: settings.getSingleIps()) {
            serverSettings.getIps().add(ip);
        }

        // ip ranges
        for (Pair<String, String> ipRange: settings.getRangeIps()) {
            JSAMHclServerSettings.IpRanges range = new JSAMHclServerSettings.IpRanges();
            range.setStart(ipRange.getLeft());
            range.setEnd(ipRange.getRight());
            serverSettings.getIpRanges().add(range);
        }

        // ADTs
        for (HclCommand command: settings.getHclCommands()) {
            serverSettings.getAdtCommands().add(command.getValue());
        }

        settingsUpdateCommand.setHclServerSettings(serverSettings);
        return settingsUpdateCommand;
    }

}
