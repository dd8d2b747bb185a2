/*
 * A version number, four timeouts and a list of proxy connections. The scalar fields are Integer
 * and stay null until set.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * LDAP proxy server settings as sent on the wire; connections are added through getConnections().
 */
public class JSAMLpsServerSettings
{
    private Integer version;
    /**
     * Going by their names, these four timeouts are counts of seconds.
     */
    private Integer serverStartTimeoutSeconds;
    private Integer serverShutdownTimeoutSeconds;
    private Integer transferThreadStartTimeoutSeconds;
    private Integer transferThreadShutdownTimeoutSeconds;
    /**
     * Final and empty at first, so each listener is added to the list that getConnections returns
     * rather than the list being replaced.
     */
    private final List<JSAMLpsConnectionSettings> connections = new ArrayList<>();

    public void setVersion(Integer version)
    {
        this.version = version;
    }

    public void setServerStartTimeoutSeconds(Integer serverStartTimeoutSeconds)
    {
        this.serverStartTimeoutSeconds = serverStartTimeoutSeconds;
    }

    public void setServerShutdownTimeoutSeconds(Integer serverShutdownTimeoutSeconds)
    {
        this.serverShutdownTimeoutSeconds = serverShutdownTimeoutSeconds;
    }

    public void setTransferThreadStartTimeoutSeconds(Integer transferThreadStartTimeoutSeconds)
    {
        this.transferThreadStartTimeoutSeconds = transferThreadStartTimeoutSeconds;
    }

    public void setTransferThreadShutdownTimeoutSeconds(Integer transferThreadShutdownTimeoutSeconds)
    {
        this.transferThreadShutdownTimeoutSeconds = transferThreadShutdownTimeoutSeconds;
    }

    public List<JSAMLpsConnectionSettings> getConnections()
    {
        return connections;
    }
}
