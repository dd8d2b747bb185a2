/*
 * Calls /JSSResource/webhooks over HTTP with the credentials of an account created per test with
 * the needed privileges. The first test creates two webhooks and finds both in the list. It reads
 * one by id and the other by name, then updates and deletes the second, pulling ids from the
 * response bodies with id(). The second test posts three invalid webhooks and expects 409 with the
 * matching message each time. It then confirms that no webhook under the refused name was stored.
 */
package com.pelreren.jss.objects.webhook;

import static com.pelreren.jss.ITSupport.createAccount;
import static com.pelreren.jss.ITSupport.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Over HTTP: webhooks are created, listed, read by id and name, changed and deleted through
 * /JSSResource/webhooks, and the resource refuses a webhook without a valid URL or a name.
 */
public class WebhookIT
{
    private static final String PASSWORD = "Secret-29";

    private static String xml(String name, String url)
    {
        // Builds a full webhook body; the content type is sent in short form and comes back as a
        // MIME type.
        return "<webhook><name>" + name + "</name><enabled>true</enabled><url>" + url + "</url>"
            + "<content_type>json</content_type><event>MobileDeviceUnEnrolled</event></webhook>";
    }

    private static String id(String body)
    {
        // Takes the first <id> in the body, so it is used on replies that describe a single
        // webhook.
        Matcher m = Pattern.compile("<id>(\\d+)</id>").matcher(body);
        assertTrue(body, m.find());
        return m.group(1);
    }

    @Test
    public void webhooksAreManagedThroughTheApi() throws Exception
    {
        String admin = "j29admin" + System.nanoTime();
        createAccount(admin, PASSWORD, "Create Webhooks", "Read Webhooks", "Update Webhooks", "Delete Webhooks");
        String first = "J29 hook " + System.nanoTime();
        String second = first + " two";

        // A POST to /id/0 creates a new webhook, and the 201 body carries the assigned id.
        ITSupport.Reply created = http("POST", "/JSSResource/webhooks/id/0", "application/xml", xml(first, "http://localhost/one"), admin, PASSWORD);
        assertEquals(created.body, 201, created.status);
        String firstID = id(created.body);
        // The second create posts to the collection path, without an id.
        String secondID = id(http("POST", "/JSSResource/webhooks", "application/xml", xml(second, "https://localhost/two"), admin, PASSWORD).body);

        String list = http("GET", "/JSSResource/webhooks", null, null, admin, PASSWORD).body;
        assertTrue(list, list.startsWith("<?xml") && list.contains("<webhooks><size>")
            && list.contains("<webhook><id>" + firstID + "</id><name>" + first + "</name></webhook>") && list.contains("<name>" + second + "</name>"));

        String byID = http("GET", "/JSSResource/webhooks/id/" + firstID, null, null, admin, PASSWORD).body;
        // The short content types come back as full MIME types: json as application/json here, and
        // xml as text/xml after the update.
        assertTrue(byID, byID.contains("<name>" + first + "</name><enabled>true</enabled><url>http://localhost/one</url>"
            + "<content_type>application/json</content_type><event>MobileDeviceUnEnrolled</event>"));
        // Spaces in the name are encoded as %20 for the path.
        String byName = http("GET", "/JSSResource/webhooks/name/" + second.replace(" ", "%20"), null, null, admin, PASSWORD).body;
        assertEquals(secondID, id(byName));

        // The PUT sends only url and content_type; the re-read checks that both changed.
        ITSupport.Reply changed = http("PUT", "/JSSResource/webhooks/id/" + secondID, "application/xml", "<webhook><url>http://localhost/changed</url><content_type>xml</content_type></webhook>", admin, PASSWORD);
        assertEquals(changed.body, 200, changed.status);
        String reread = http("GET", "/JSSResource/webhooks/id/" + secondID, null, null, admin, PASSWORD).body;
        assertTrue(reread, reread.contains("<url>http://localhost/changed</url><content_type>text/xml</content_type>"));

        assertEquals(200, http("DELETE", "/JSSResource/webhooks/id/" + secondID, null, null, admin, PASSWORD).status);
        // After the delete, reading the id gives 404.
        assertEquals(404, http("GET", "/JSSResource/webhooks/id/" + secondID, null, null, admin, PASSWORD).status);
    }

    @Test
    public void invalidWebhooksAreRefusedWithTheResourcesError() throws Exception
    {
        String admin = "j29check" + System.nanoTime();
        // Only create and read rights are granted, which is all this test uses.
        createAccount(admin, PASSWORD, "Create Webhooks", "Read Webhooks");
        String name = "J29 refused " + System.nanoTime();

        ITSupport.Reply badURL = http("POST", "/JSSResource/webhooks", "application/xml", xml(name, "not a url"), admin, PASSWORD);
        assertEquals(409, badURL.status);
        assertTrue(badURL.body, badURL.body.contains("Must be a valid URL"));

        ITSupport.Reply noName = http("POST", "/JSSResource/webhooks", "application/xml", xml("", "http://localhost/x"), admin, PASSWORD);
        assertEquals(409, noName.status);
        assertTrue(noName.body, noName.body.contains("Webhook name is required"));

        // An unknown event name is refused with a general assignment error rather than a message
        // about the field.
        ITSupport.Reply badEvent = http("POST", "/JSSResource/webhooks", "application/xml", xml(name, "http://localhost/x").replace("MobileDeviceUnEnrolled", "NoSuchEvent"), admin, PASSWORD);
        assertEquals(409, badEvent.status);
        assertTrue(badEvent.body, badEvent.body.contains("Problem in assignment to webhook."));
        // Neither refused post that used this name stored a webhook.
        assertEquals(404, http("GET", "/JSSResource/webhooks/name/" + name.replace(" ", "%20"), null, null, admin, PASSWORD).status);
    }
}
