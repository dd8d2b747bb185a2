package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * The answer to a check-in: the commands the manager must run and when to check in next.
 */
public class JSAMCheckinResponse
{
    /**
     * The commands element wraps one command element per entry; commands are added through
     * getCommands.
     */
    @XmlElementWrapper(name = "commands")
    @XmlElement(name = "command")
    private final List<JSAMCommand> commands = new ArrayList<JSAMCommand>();
    /**
     * An Integer, so it can stay null when no interval is set.
     */
    private Integer checkinIntervalSeconds;

    public List<JSAMCommand> getCommands()
    {
        return commands;
    }

    public void setCheckinIntervalSeconds(Integer checkinIntervalSeconds)
    {
        this.checkinIntervalSeconds = checkinIntervalSeconds;
    }
}
