package com.pelreren.jss.edu.sync;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The unique identifiers received in one sync, by roster list (persons, classes, courses,
 * locations); what a list did not bring is deleted when the sync succeeds.
 */
public class AppleDataMap
{
    private final ConcurrentMap<String, Set<String>> received = new ConcurrentHashMap<String, Set<String>>();

    public void addReceived(String list, String uniqueIdentifier)
    {
        getReceived(list).add(uniqueIdentifier);
    }

    public Set<String> getReceived(String list)
    {
        // Two threads may both find no set here. putIfAbsent keeps whichever set was stored first
        // and the second get returns it, so both threads add to the same set.
        Set<String> ids = received.get(list);
        if (ids == null)
        {
            received.putIfAbsent(list, Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>()));
            ids = received.get(list);
        }
        return ids;
    }
}
