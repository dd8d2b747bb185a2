/*
 * Builds an AirPlay payload by appending entries to two lists in the payload's data: "Passwords"
 * (device name, ID and password) and "Whitelist" (device ID). Each add method fills a new
 * DefaultData entry and appends it through list, which creates and stores the list on first use.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.Payload;

import java.util.ArrayList;
import java.util.List;

/**
 * An AirPlay payload: the passwords of AirPlay destinations and the destinations the device may
 * use.
 */
public class AirPlay extends Payload
{
    public AirPlay()
    {
        super("com.apple.airplay");
    }

    public void addPasswords(String deviceName, String deviceId, String password)
    {
        DefaultData entry = new DefaultData();
        entry.put("DeviceName", deviceName);
        entry.put("DeviceID", deviceId);
        entry.put("Password", password);
        list("Passwords").add(entry);
    }

    public void addWhitelist(String deviceId)
    {
        DefaultData entry = new DefaultData();
        entry.put("DeviceID", deviceId);
        list("Whitelist").add(entry);
    }

    @SuppressWarnings("unchecked")
    private List<Object> list(String key)
    {
        // Unchecked cast: a value under this key that is not a List throws ClassCastException
        // here.
        List<Object> list = (List<Object>) getData().get(key);
        // The first add for a key stores a new list in the data, so later adds append to that same
        // list.
        if (list == null)
        {
            list = new ArrayList<Object>();
            getData().put(key, list);
        }
        return list;
    }
}
