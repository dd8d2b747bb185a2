/*
 * Names each state a health check can report, each with a fixed human-readable description. It
 * also turns a set of states into a list of entries that all carry the same HTTP status code.
 */
package com.pelreren.jss.server.status.serverhealth;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The states the health check reports. An empty set is a healthy server.
 */
public enum JSSHealth
{
    InitializationError("The server failed to initialize"),
    MemcachedError("The server cannot reach its Memcached servers"),
    EhcacheError("The server's Ehcache configuration failed"),
    CacheConfigurationError("The server's cache configuration is invalid"),
    DBConnectionConfigError("The server cannot connect to its database"),
    ChildNodeStartUpError("A child node cannot start while the primary node is unavailable"),
    Initializing("The server is initializing"),
    SetupAssistant("The server needs its setup assistant to be completed");

    /**
     * Set once by the constructor from the constant's argument; within this enum it is read only
     * by generateHealthSet.
     */
    private final String description;

    JSSHealth(String description)
    {
        this.description = description;
    }

    /**
     * The JSON body of a health answer: one entry per state, each with the HTTP code sent.
     */
    public static List<HealthEntry> generateHealthSet(Set<JSSHealth> healthStatus, int httpCode)
    {
        List<HealthEntry> entries = new ArrayList<HealthEntry>();
        // An empty set gives an empty list. For an EnumSet such as checkHealth returns, entries
        // come out in declaration order: {DBConnectionConfigError, Initializing} with code 503
        // gives two entries, both marked 503.
        for (JSSHealth health : healthStatus)
        {
            entries.add(new HealthEntry(health.name(), httpCode, health.description));
        }
        return entries;
    }

    static class HealthEntry
    {
        final String healthCode;
        final int httpCode;
        final String description;

        HealthEntry(String healthCode, int httpCode, String description)
        {
            this.healthCode = healthCode;
            this.httpCode = httpCode;
            this.description = description;
        }
    }
}
