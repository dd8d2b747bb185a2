package com.pelreren.jss.objects.vppservice.reponses;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.pelreren.jss.objects.vppservice.VppServiceResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * The service directory: the URL of each service by its key (getUsersSrvUrl, ...) and the batch
 * limits of the licence management service.
 */
public class ListServicesResponse extends VppServiceResponse
{
    private final Map<String, String> serviceUrls = new HashMap<String, String>();
    private int maxBatchAssociateLicenseCount;
    private int maxBatchDisassociateLicenseCount;

    public static ListServicesResponse fromJson(String json)
    {
        ListServicesResponse response = new ListServicesResponse();
        try
        {
            JsonObject object = new JsonParser().parse(json).getAsJsonObject();
            // Every primitive top-level value is kept under its key, so the two batch counts also
            // land in the map, as strings; nested objects and arrays are skipped.
            for (Entry<String, JsonElement> entry : object.entrySet())
            {
                if (entry.getValue().isJsonPrimitive())
                {
                    response.serviceUrls.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
            // An absent or non-primitive count reads as 0.
            response.maxBatchAssociateLicenseCount = getInt(object, "maxBatchAssociateLicenseCount");
            response.maxBatchDisassociateLicenseCount = getInt(object, "maxBatchDisassociateLicenseCount");
        }
        catch (JsonParseException | IllegalStateException e)
        {
            // A top-level array or primitive makes getAsJsonObject throw IllegalStateException;
            // both failures are rethrown as JsonParseException carrying the raw answer.
            throw new JsonParseException("Error parsing API response, JSON returned: " + json, e);
        }
        return response;
    }

    private static int getInt(JsonObject object, String key)
    {
        JsonElement value = object.get(key);
        return value == null || !value.isJsonPrimitive() ? 0 : value.getAsInt();
    }

    /** The service URL under a key; null when the directory has none. */
    public String getServiceUrl(String key)
    {
        // Null also for keys holding a nested object or array, since only primitives were stored.
        return serviceUrls.get(key);
    }

    public int getMaxBatchAssociateLicenseCount()
    {
        return maxBatchAssociateLicenseCount;
    }

    public int getMaxBatchDisassociateLicenseCount()
    {
        return maxBatchDisassociateLicenseCount;
    }

    /** The directory carries no status; it counts as read when it names any service. */
    @Override
    public Integer getStatus()
    {
        // -1 when no primitive entry was read, for example from "{}"; 0 otherwise, so a directory
        // holding only the batch counts also reads as 0.
        return serviceUrls.isEmpty() ? -1 : 0;
    }
}
