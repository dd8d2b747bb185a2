/*
 * Holds a profile's payloads in the order they were added. Callers can iterate over them, check
 * whether any held payload has a given type, and set the profile's identifier, UUID and display
 * name in its data. addPayload compares UUIDs against every held payload before appending, so a
 * profile never holds two payloads with equal UUIDs.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.utils.MethodSelector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The outer payload of a configuration profile, holding its other payloads.
 */
public class Configuration extends Payload implements Iterable<Payload>
{
    /**
     * Lets code written against MethodSelector key or compare Configurations by their payload
     * UUID.
     */
    public static final MethodSelector<Configuration, String> UUID_SELECTOR = new MethodSelector<Configuration, String>()
    {
        @Override
        public String performMethod(Configuration o)
        {
            return o.getPayloadUUID();
        }
    };

    private final List<Payload> payloads = new ArrayList<Payload>();

    public Configuration()
    {
        super("Configuration");
    }

    @Override
    public Iterator<Payload> iterator()
    {
        // Iterates the held list itself, so remove through this iterator drops the payload from
        // the profile.
        return payloads.iterator();
    }

    /**
     * Refuses a payload whose UUID the profile already holds.
     */
    public void addPayload(Payload payload) throws ConfigurationProfileException
    {
        // Linear scan: adding n payloads costs about n²/2 UUID comparisons. A rejected payload
        // leaves the list unchanged.
        for (Payload p : payloads)
        {
            if (p.getPayloadUUID().equals(payload.getPayloadUUID()))
            {
                throw new ConfigurationProfileException("The profile already holds payload " + payload.getPayloadUUID());
            }
        }
        payloads.add(payload);
    }

    /**
     * Calls equals on the argument, so a null payloadType throws, while a held payload with a null
     * type simply does not match.
     */
    public boolean payloadContains(String payloadType)
    {
        for (Payload p : payloads)
        {
            if (payloadType.equals(p.getPayloadType()))
            {
                return true;
            }
        }
        return false;
    }

    public void setPayloadIdentifier(String payloadIdentifier)
    {
        getData().put("PayloadIdentifier", payloadIdentifier);
    }

    public void setPayloadUUID(String payloadUUID)
    {
        getData().put("PayloadUUID", payloadUUID);
    }

    public void setPayloadDisplayName(String payloadDisplayName)
    {
        getData().put("PayloadDisplayName", payloadDisplayName);
    }
}
