/*
 * Calls /JSSResource/mobiledeviceapplications over HTTP with a new account's name and password,
 * and checks status codes and XML bodies. The first test runs an app through create, reads by id,
 * name and bundle id, a subset read, a refused duplicate, a partial PUT and a delete. The second
 * test stores two versions under one bundle id, then checks the 409 for that bundle id and the 404
 * for an oversized id. Names, bundle ids and accounts carry nanoTime so that runs do not collide.
 */
package com.pelreren.jss.objects.mobiledeviceapp;

import static com.pelreren.jss.ITSupport.createAccount;
import static com.pelreren.jss.ITSupport.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Mobile device apps are created, read by id, name and bundle id, changed and deleted through
 * /JSSResource/mobiledeviceapplications; a second app with the same bundle id and version is
 * refused with 409, and a subset returns only its parts. A bundle id two apps share is answered
 * with 409, and an id too large for an int with 404.
 */
public class MobileDeviceAppApiIT
{
    private static final String PASSWORD = "Secret-27";

    /**
     * Places name, bundle id and version into a fixed body. The body also sets a store URL, free,
     * managed deployment and the Self Service description that the read-back checks for.
     */
    private static String xml(String name, String bundleID, String version)
    {
        return "<mobile_device_application><general><name>" + name + "</name><bundle_id>" + bundleID + "</bundle_id><version>" + version + "</version>"
            + "<itunes_store_url>https://apps.example/app/id1</itunes_store_url><free>true</free><deploy_as_managed_app>true</deploy_as_managed_app></general>"
            + "<self_service><self_service_description>Notes app</self_service_description></self_service></mobile_device_application>";
    }

    /**
     * Returns the first <id> number in the body, for example 57 from <general><id>57</id>; the
     * test fails if the body has none.
     */
    private static String id(String body)
    {
        Matcher m = Pattern.compile("<id>(\\d+)</id>").matcher(body);
        assertTrue(body, m.find());
        return m.group(1);
    }

    @Test
    public void appsAreManagedThroughTheApi() throws Exception
    {
        String admin = "j27admin" + System.nanoTime();
        createAccount(admin, PASSWORD, "Create Mobile Device Apps", "Read Mobile Device Apps", "Update Mobile Device Apps", "Delete Mobile Device Apps");
        String name = "J27 Notes " + System.nanoTime();
        String bundle = "com.example.j27." + System.nanoTime();

        // POST to id/0 creates a new app and must answer 201 with the new id in the body.
        ITSupport.Reply created = http("POST", "/JSSResource/mobiledeviceapplications/id/0", "application/xml", xml(name, bundle, "1.0"), admin, PASSWORD);
        assertEquals(created.body, 201, created.status);
        String appID = id(created.body);

        String byID = http("GET", "/JSSResource/mobiledeviceapplications/id/" + appID, null, null, admin, PASSWORD).body;
        assertTrue(byID, byID.contains("<name>" + name + "</name>") && byID.contains("<bundle_id>" + bundle + "</bundle_id>") && byID.contains("<free>true</free>")
            && byID.contains("<self_service_description>Notes app</self_service_description>"));
        // The space in the name is sent as %20 in the path.
        assertEquals(appID, id(http("GET", "/JSSResource/mobiledeviceapplications/name/" + name.replace(" ", "%20"), null, null, admin, PASSWORD).body));
        assertEquals(appID, id(http("GET", "/JSSResource/mobiledeviceapplications/bundleid/" + bundle, null, null, admin, PASSWORD).body));

        // Subset names are joined with & inside the path. Only general and self_service may come
        // back, with no scope or vpp.
        String general = http("GET", "/JSSResource/mobiledeviceapplications/id/" + appID + "/subset/General&SelfService", null, null, admin, PASSWORD).body;
        assertTrue(general, general.contains("<general>") && general.contains("<self_service>") && !general.contains("<scope>") && !general.contains("<vpp>"));

        // A different name with the same bundle id and version is refused with 409.
        ITSupport.Reply duplicate = http("POST", "/JSSResource/mobiledeviceapplications/id/0", "application/xml", xml(name + " copy", bundle, "1.0"), admin, PASSWORD);
        assertEquals(duplicate.body, 409, duplicate.status);

        // The body carries only general/version. Afterwards, the lookup by bundle id and version
        // 2.0 must find the app.
        ITSupport.Reply changed = http("PUT", "/JSSResource/mobiledeviceapplications/id/" + appID, "application/xml",
            "<mobile_device_application><general><version>2.0</version></general></mobile_device_application>", admin, PASSWORD);
        assertEquals(changed.body, 200, changed.status);
        assertTrue(http("GET", "/JSSResource/mobiledeviceapplications/bundleid/" + bundle + "/version/2.0", null, null, admin, PASSWORD).body.contains("<version>2.0</version>"));

        // After the delete, the id answers 404 and the list no longer contains the name.
        assertEquals(200, http("DELETE", "/JSSResource/mobiledeviceapplications/id/" + appID, null, null, admin, PASSWORD).status);
        assertEquals(404, http("GET", "/JSSResource/mobiledeviceapplications/id/" + appID, null, null, admin, PASSWORD).status);
        assertFalse(http("GET", "/JSSResource/mobiledeviceapplications", null, null, admin, PASSWORD).body.contains(name));
    }

    @Test
    public void sharedBundleIDAndLargeIDAreAnsweredWithTheirErrors() throws Exception
    {
        String reader = "j27shared" + System.nanoTime();
        // Only create and read are granted, which is all this test needs.
        createAccount(reader, PASSWORD, "Create Mobile Device Apps", "Read Mobile Device Apps");
        String bundle = "com.example.j27shared." + System.nanoTime();
        assertEquals(201, http("POST", "/JSSResource/mobiledeviceapplications/id/0", "application/xml", xml("J27 One " + bundle, bundle, "1.0"), reader, PASSWORD).status);
        // The same bundle id is accepted under a different version, unlike the same-version
        // duplicate in the first test.
        assertEquals(201, http("POST", "/JSSResource/mobiledeviceapplications/id/0", "application/xml", xml("J27 Two " + bundle, bundle, "2.0"), reader, PASSWORD).status);

        ITSupport.Reply shared = http("GET", "/JSSResource/mobiledeviceapplications/bundleid/" + bundle, null, null, reader, PASSWORD);
        assertEquals(shared.body, 409, shared.status);
        // The whole body must be exactly this message.
        assertEquals("bundle id is not unique", shared.body);
        // 99999999999 is larger than Integer.MAX_VALUE (2147483647) and must answer 404.
        assertEquals(404, http("GET", "/JSSResource/mobiledeviceapplications/id/99999999999", null, null, reader, PASSWORD).status);
    }
}
