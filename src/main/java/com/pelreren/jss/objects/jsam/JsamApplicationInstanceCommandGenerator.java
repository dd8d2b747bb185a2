package com.pelreren.jss.objects.jsam;

import com.pelreren.communication.beans.JSAMCommand;
import com.pelreren.communication.beans.JSAMServiceApplicationInstance;

import java.util.List;

/**
 * Generates the commands that need to be sent to the application instance of the jsam server.
 */
public interface JsamApplicationInstanceCommandGenerator {
    /**
     * lastState is the stored server; newState is what the server reports for one installed
     * application.
     */
    List<JSAMCommand> getCommands(Jsam lastState, JSAMServiceApplicationInstance newState);
}
