/*
 * Turns the applications a server reports as installed into the commands needed to bring that
 * server in line with the stored server record. Each reported instance is routed by its symbolic
 * name to the core, LPS or HCL generator, and every generator receives the same stored record. The
 * commands are concatenated in the order the instances were reported. Instances with any other
 * symbolic name produce no commands.
 */
package com.pelreren.jss.objects.jsam;

import com.pelreren.communication.beans.JSAMCommand;
import com.pelreren.communication.beans.JSAMServiceApplicationInstance;
import com.pelreren.jss.objects.jsam.healthcarelistener.HclJsamCommandGenerator;
import com.pelreren.jss.objects.jsam.jsamcore.JsamCoreCommandGenerator;
import com.pelreren.jss.objects.jsam.lpsserversettings.LpsJsamCommandGenerator;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This factory is responsible for returning a list of commands that must be sent to an jsam server in order to sync the
 * state between JJS and the server.
 */
@Component
public class JsamCommandFactoryImpl implements JsamCommandFactory {

    @Autowired
    private JsamCoreCommandGenerator jsamCoreCommandGenerator;

    @Autowired
    private LpsJsamCommandGenerator lpsJsamCommandGenerator;

    @Autowired
    private HclJsamCommandGenerator hclJsamCommandGenerator;

    @Override
    public List<JSAMCommand> getCommands(List<JSAMServiceApplicationInstance> installedApplications, Jsam jsam) {
        // An empty list is returned, never null, when the server reports nothing or only unknown
        // applications.
        List<JSAMCommand> commands = new ArrayList<JSAMCommand>();
        // A null instance list is treated like an empty one.
        if (installedApplications != null) {
            for (JSAMServiceApplicationInstance applicationInstance : installedApplications) {
                // The constant is the receiver of equals, so an instance with a null symbolic name
                // just matches no branch instead of throwing.
                if (JsamConstants.JSAM_CORE_SYMBOLIC_NAME.equals(applicationInstance.getSymbolicName())) {
                    commands.addAll(jsamCoreCommandGenerator.getCommands(jsam, applicationInstance));
                } else if (JsamConstants.LPS_SYMBOLIC_NAME.equals(applicationInstance.getSymbolicName())) {
                    commands.addAll(lpsJsamCommandGenerator.getCommands(jsam, applicationInstance));
                } else if (JsamConstants.HCL_SYMBOLIC_NAME.equals(applicationInstance.getSymbolicName())) {
                    commands.addAll(hclJsamCommandGenerator.getCommands(jsam, applicationInstance));
                }
            }
        }
        return commands;

    }
}
