package com.pelreren.jss.mdm.ipcu;

import java.util.UUID;

/**
 * One payload of a configuration profile, kept as its property list dictionary.
 */
public class Payload
{
    private final DefaultData data;

    protected Payload(String payloadType)
    {
        data = new DefaultData();
        data.put("PayloadType", payloadType);
        data.put("PayloadUUID", UUID.randomUUID().toString().toUpperCase());
        data.put("PayloadVersion", 1);
    }

    public String getPayloadType()
    {
        return (String) data.get("PayloadType");
    }

    public String getPayloadUUID()
    {
        return (String) data.get("PayloadUUID");
    }

    protected DefaultData getData()
    {
        return data;
    }
}
