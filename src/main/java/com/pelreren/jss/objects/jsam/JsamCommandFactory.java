package com.pelreren.jss.objects.jsam;

import com.pelreren.communication.beans.JSAMCommand;
import com.pelreren.communication.beans.JSAMServiceApplicationInstance;

import java.util.List;

/**
 * Works out the commands that bring an infrastructure manager's applications in line with the
 * stored settings.
 */
public interface JsamCommandFactory
{
    /**
     * Returns the commands for one infrastructure manager, given the applications it reports as
     * installed.
     */
    List<JSAMCommand> getCommands(List<JSAMServiceApplicationInstance> installedApplications, Jsam jsam);
}
