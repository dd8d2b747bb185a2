package com.pelreren.jss.client.communication;

import static com.pelreren.jss.client.communication.ClientITSupport.mobileDevice;
import static com.pelreren.jss.client.communication.ClientITSupport.post;
import static com.pelreren.jss.client.communication.ClientITSupport.request;
import static com.pelreren.jss.client.communication.ClientITSupport.unique;
import static org.junit.Assert.assertEquals;

import com.pelreren.jss.ITSupport;

import org.junit.Test;

/**
 * An unsigned Self Service request is served when its basic credentials authenticate, and
 * refused with a wrong password or without the header. An unknown command or unreadable XML is a
 * bad request.
 */
public class ClientBasicAuthIT
{
    @Test
    public void servesValidCredentialsAndRefusesWrongOrMissingOnes() throws Exception
    {
        String user = unique("client-auth");
        ITSupport.createAccount(user, "right-password");
        // No key is stored for this device, so basic auth is its only credential.
        String xml = request("iPhone", mobileDevice(unique("udid"), ""), "selfserviceiosreenrollmentrequest", "");

        assertEquals(200, post(xml, null, null, user, "right-password").status);
        assertEquals(401, post(xml, null, null, user, "wrong-password").status);
        assertEquals(401, post(xml, null, null, null, null).status);
        // Still 400 with valid credentials, so the command name is checked after authentication.
        assertEquals(400, post(xml.replace("selfserviceiosreenrollmentrequest", "unknownrequest"), null, null, user, "right-password").status);
        // An unparsable body with good credentials also gives 400.
        assertEquals(400, post("not xml", null, null, user, "right-password").status);
    }
}
