/*
 * Drives /JSSResource/macapplications over HTTP through ITSupport.http, using accounts made by
 * createAccount. The first case walks through create, read by ID and by name, subset read,
 * duplicate create, partial update and delete. The second case seeds a computer group and two
 * categories over JDBC. It checks that scope and Self Service categories come back as stored, and
 * that clearing the primary category leaves the Self Service one in place. xml builds a minimal
 * body, id pulls the first numeric ID out of a reply, and insert returns a generated key.
 */
package com.pelreren.jss.objects.macapp;

import static com.pelreren.jss.ITSupport.createAccount;
import static com.pelreren.jss.ITSupport.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Mac apps are created, read by id and name, changed and deleted through
 * /JSSResource/macapplications; a subset returns each part it names and no other, and a second
 * app of the same name is refused with 409. The scope is read back with all_computers and the
 * stored names of its targets; the primary category is not one of the Self Service categories.
 */
public class MacAppApiIT
{
    private static final String PASSWORD = "Secret-26";

    /**
     * Builds a body with general fields and install button text only; the name is placed into the
     * XML as given.
     */
    private static String xml(String name)
    {
        return "<mac_application><general><name>" + name + "</name><version>4.2</version><is_free>true</is_free><bundle_id>com.example.j26</bundle_id>"
            + "<url>https://apps.example/mac/id26</url></general><self_service><install_button_text>Get</install_button_text></self_service></mac_application>";
    }

    /**
     * Takes the first <id> match, for example "42" from "<id>42</id>", so it expects the app's ID
     * to be the first id element in the reply; if there is none, it fails with the body as its
     * message.
     */
    private static String id(String body)
    {
        Matcher m = Pattern.compile("<id>(\\d+)</id>").matcher(body);
        assertTrue(body, m.find());
        return m.group(1);
    }

    @Test
    public void macAppsAreManagedThroughTheApi() throws Exception
    {
        String admin = "j26admin" + System.nanoTime();
        createAccount(admin, PASSWORD, "Create Mac App Store Apps", "Read Mac App Store Apps", "Update Mac App Store Apps", "Delete Mac App Store Apps");
        String name = "J26 Editor " + System.nanoTime();

        // Posting to id 0 creates a new app; 201 is expected, and the reply carries the new ID.
        ITSupport.Reply created = http("POST", "/JSSResource/macapplications/id/0", "application/xml", xml(name), admin, PASSWORD);
        assertEquals(created.body, 201, created.status);
        String appID = id(created.body);
        String byID = http("GET", "/JSSResource/macapplications/id/" + appID, null, null, admin, PASSWORD).body;
        assertTrue(byID, byID.contains("<name>" + name + "</name><version>4.2</version><is_free>true</is_free><bundle_id>com.example.j26</bundle_id>")
            && byID.contains("<install_button_text>Get</install_button_text>"));
        // Spaces in the name are sent as %20 for the lookup by name.
        assertEquals(appID, id(http("GET", "/JSSResource/macapplications/name/" + name.replace(" ", "%20"), null, null, admin, PASSWORD).body));

        // General&Scope names two parts; the check confirms that self_service and vpp are left
        // out.
        String parts = http("GET", "/JSSResource/macapplications/id/" + appID + "/subset/General&Scope", null, null, admin, PASSWORD).body;
        assertTrue(parts, parts.contains("<general>") && parts.contains("<scope>") && !parts.contains("<self_service>") && !parts.contains("<vpp>"));

        // Posting the same name again must give 409.
        assertEquals(409, http("POST", "/JSSResource/macapplications/id/0", "application/xml", xml(name), admin, PASSWORD).status);
        // The PUT carries only the version; the GET after it confirms that the version changed to
        // 4.3.
        ITSupport.Reply changed = http("PUT", "/JSSResource/macapplications/id/" + appID, "application/xml",
            "<mac_application><general><version>4.3</version></general></mac_application>", admin, PASSWORD);
        assertEquals(changed.body, 200, changed.status);
        assertTrue(http("GET", "/JSSResource/macapplications/id/" + appID, null, null, admin, PASSWORD).body.contains("<version>4.3</version>"));

        assertEquals(200, http("DELETE", "/JSSResource/macapplications/id/" + appID, null, null, admin, PASSWORD).status);
        assertFalse(http("GET", "/JSSResource/macapplications", null, null, admin, PASSWORD).body.contains(name));
        // An ID that no stored app has gives 404.
        assertEquals(404, http("GET", "/JSSResource/macapplications/id/99999999999", null, null, admin, PASSWORD).status);
    }

    /**
     * Runs an insert whose only parameter is a name and returns the generated key; used here for
     * the group and category rows.
     */
    private static int insert(Connection db, String sql, String name) throws Exception
    {
        PreparedStatement ps = db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        ps.setString(1, name);
        ps.executeUpdate();
        ResultSet keys = ps.getGeneratedKeys();
        keys.next();
        return keys.getInt(1);
    }

    @Test
    public void scopeAndCategoriesAreReadBackAsStored() throws Exception
    {
        String admin = "j26scope" + System.nanoTime();
        createAccount(admin, PASSWORD, "Create Mac App Store Apps", "Read Mac App Store Apps", "Update Mac App Store Apps");
        String group = "J26 Group " + System.nanoTime();
        int groupID;
        int primary;
        int shown;
        try (Connection db = ITSupport.jdbc())
        {
            // A static computer group: every smart flag is 0.
            groupID = insert(db, "INSERT INTO computer_groups (computer_group_name, is_smart_group, notify_on_change, is_smart) VALUES (?,0,0,0)", group);
            primary = insert(db, "INSERT INTO categories (name) VALUES (?)", "J26 Primary " + System.nanoTime());
            shown = insert(db, "INSERT INTO categories (name) VALUES (?)", "J26 Shown " + System.nanoTime());
        }
        String name = "J26 Scoped " + System.nanoTime();
        // Scopes the app to all computers and one group, with the primary category under general
        // and the second category shown in Self Service.
        ITSupport.Reply created = http("POST", "/JSSResource/macapplications/id/0", "application/xml", "<mac_application><general><name>" + name
            + "</name><version>1.0</version><bundle_id>com.example.j26s</bundle_id><url>https://apps.example/mac/id27</url><category><id>" + primary + "</id></category></general>"
            + "<scope><all_computers>true</all_computers><computer_groups><computer_group><id>" + groupID + "</id></computer_group></computer_groups></scope>"
            + "<self_service><install_button_text>Get</install_button_text><self_service_categories><category><id>" + shown + "</id><display_in>true</display_in></category>"
            + "</self_service_categories></self_service></mac_application>", admin, PASSWORD);
        assertEquals(created.body, 201, created.status);
        String appID = id(created.body);

        String scope = http("GET", "/JSSResource/macapplications/id/" + appID + "/subset/Scope", null, null, admin, PASSWORD).body;
        // The group comes back with its stored name next to its ID, and the mobile device scope
        // element is absent.
        assertTrue(scope, scope.contains("<all_computers>true</all_computers>") && !scope.contains("all_mobile_devices")
            && scope.contains("<computer_groups><computer_group><id>" + groupID + "</id><name>" + group + "</name></computer_group></computer_groups>"));

        String shownIn = "<category><id>" + shown + "</id>";
        String selfService = http("GET", "/JSSResource/macapplications/id/" + appID + "/subset/SelfService", null, null, admin, PASSWORD).body;
        // The Self Service part lists only the shown category, not the primary one.
        assertTrue(selfService, selfService.contains(shownIn) && !selfService.contains("<category><id>" + primary + "</id>"));
        // Category -1 clears the primary category; the read-back shows it as None, while the Self
        // Service category stays.
        ITSupport.Reply cleared = http("PUT", "/JSSResource/macapplications/id/" + appID, "application/xml",
            "<mac_application><general><category><id>-1</id></category></general></mac_application>", admin, PASSWORD);
        assertEquals(cleared.body, 200, cleared.status);
        String after = http("GET", "/JSSResource/macapplications/id/" + appID, null, null, admin, PASSWORD).body;
        assertTrue(after, after.contains("<category><id>-1</id><name>None</name></category>") && after.contains(shownIn) && !after.contains("<category><id>" + primary + "</id>"));
    }
}
