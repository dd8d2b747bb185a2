/*
 * The scalar settings have setters, while the three lists are final and start empty, so callers
 * fill them in place through the getters. Version and port are Integer, so they stay null until
 * set.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * Healthcare listener settings as sent on the wire; list values are added through the getters.
 */
public class JSAMHclServerSettings
{
    private boolean enabled;
    private Integer version;
    private Integer port;
    /**
     * Single allowed addresses go here; ipRanges holds inclusive start-to-end ranges.
     */
    private final List<String> ips = new ArrayList<>();
    private final List<IpRanges> ipRanges = new ArrayList<>();
    private final List<String> adtCommands = new ArrayList<>();

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setVersion(Integer version)
    {
        this.version = version;
    }

    public void setPort(Integer port)
    {
        this.port = port;
    }

    public List<String> getIps()
    {
        return ips;
    }

    public List<IpRanges> getIpRanges()
    {
        return ipRanges;
    }

    public List<String> getAdtCommands()
    {
        return adtCommands;
    }

    /**
     * An inclusive range of allowed sender addresses.
     */
    public static class IpRanges
    {
        /**
         * Both bounds are kept as plain strings with no parsing or ordering check.
         */
        private String start;
        private String end;

        public void setStart(String start)
        {
            this.start = start;
        }

        public void setEnd(String end)
        {
            this.end = end;
        }
    }
}
