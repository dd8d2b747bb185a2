/*
 * Sets up a jsam row with enabled healthcare listener settings, two managed iPhones in one unique
 * room and a device key under the jsam's uuid. It then posts signed hclactionrequest LOCK actions
 * for that room, for an empty room and for a blank room, checking the answer codes and the count
 * of queued commands.
 */
package com.pelreren.jss.client.communication;

import static com.pelreren.jss.client.communication.ClientITSupport.insert;
import static com.pelreren.jss.client.communication.ClientITSupport.mobileDevice;
import static com.pelreren.jss.client.communication.ClientITSupport.post;
import static com.pelreren.jss.client.communication.ClientITSupport.request;
import static com.pelreren.jss.client.communication.ClientITSupport.storeKey;
import static com.pelreren.jss.client.communication.ClientITSupport.unique;
import static com.pelreren.jss.client.communication.ClientITSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;

import org.junit.Test;

/**
 * A healthcare listener action for a room queues the default command (EraseDevice, as the
 * lock knob is not set) for each device in the room and answers HCL_ACK; a room without devices is
 * acknowledged too, a blank one answers HCL_ERROR.
 */
public class HCLActionIT
{
    @Test
    public void queuesTheDefaultCommandForTheRoomsDevices() throws Exception
    {
        String uuid = unique("jsam");
        int jsam = insert("INSERT INTO jsams (name, uuid) VALUES (?,?)", uuid, uuid);
        // enabled=1 here is what lets the actions be acted on; port 8080 and empty IP lists
        // complete the row.
        insert("INSERT INTO hcl_settings (jsam_id, enabled, name, version, port, single_ips, range_ips, device_inventory_field, hcl_field_type) "
            + "VALUES (?,1,'Healthcare Listener',1,8080,'','',-1,0)", jsam);
        String room = unique("room");
        int first = mobileDevice(unique("udid"), room);
        int second = mobileDevice(unique("udid"), room);
        // The uuid serves as the stored key's id, the request's deviceId and the signature key id
        // alike.
        KeyPair key = storeKey(uuid);

        ClientITSupport.Answer answer = post(request("JSAM", uuid, "hclactionrequest", action(room)), key, uuid, null, null);
        assertEquals(200, answer.status);
        assertTrue(answer.body, answer.body.contains("<responseCode>HCL_ACK</responseCode>"));
        // Counting only these two device ids keeps commands queued by other tests out of the
        // expected 2; value returns text, hence "2".
        assertEquals("2", value("SELECT COUNT(*) FROM mobile_device_management_commands WHERE command='EraseDevice' AND device_id IN (?,?)", first, second));

        // A fresh unique room holds no devices, yet the answer must still contain HCL_ACK.
        assertTrue(post(request("JSAM", uuid, "hclactionrequest", action(unique("room"))), key, uuid, null, null).body.contains("HCL_ACK"));
        // A room of a single space counts as blank and must give HCL_ERROR.
        assertTrue(post(request("JSAM", uuid, "hclactionrequest", action(" ")), key, uuid, null, null).body.contains("HCL_ERROR"));
    }

    private static String action(String room)
    {
        // The room goes into hclAttribute unescaped; unique() output has only letters, digits and
        // hyphens, so the XML stays well formed.
        return "<hclAction><hclActionType>LOCK</hclActionType><hclAttribute>" + room + "</hclAttribute></hclAction>";
    }
}
