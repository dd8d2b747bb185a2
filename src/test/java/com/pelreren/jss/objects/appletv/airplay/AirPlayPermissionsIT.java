/*
 * Drives airPlayPermissions.html through Browser as an account created with Create and Read
 * AirPlay Permissions rights. An invalid save is refused on the same page with status 200 and both
 * validation messages. A valid save redirects with 302, shows in the list and leaves a room-based
 * row in airplay_permission_mappings. The devices come from
 * AirPlayPermissionStorageTest.storeDevice, two in one room and one elsewhere.
 */
package com.pelreren.jss.objects.appletv.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;
import com.pelreren.jss.frontend.Browser;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * Over HTTP: airPlayPermissions.html saves a permission mapped by room, and the devices of the
 * room are then mapped to its Apple TV; a permission without a name or mapping field is refused.
 */
public class AirPlayPermissionsIT
{
    @Test
    public void savingAPermissionMapsDevicesToTheAppleTVOfTheirRoom() throws Exception
    {
        long n = System.nanoTime();
        String room = "Room " + n;
        int iPad = AirPlayPermissionStorageTest.storeDevice("ipad-" + n, "iPad7,5", room);
        int appleTV = AirPlayPermissionStorageTest.storeDevice("atv-" + n, "AppleTV5,3", room);
        AirPlayPermissionStorageTest.storeDevice("ipad-elsewhere-" + n, "iPad7,5", "Other " + n);
        String user = "pages-j6-" + n;
        ITSupport.createAccount(user, "secret", "Create AirPlay Permissions", "Read AirPlay Permissions");
        Browser browser = new Browser(user, "secret");

        // An id of -1 asks for a new permission. A name of a single space and a mapping field of
        // -1 are each invalid.
        Browser.Page refused = browser.post("/airPlayPermissions.html", "id", "-1", "action", "Save", "FIELD_DISPLAY_NAME", " ", "FIELD_MAPPING_FIELD", "-1");
        assertEquals(200, refused.status);
        assertTrue(refused.body.contains("Display name is required"));
        assertTrue(refused.body.contains("Must select mapping field"));

        // The list check below expects the mapping field value 0 to appear as Room.
        assertEquals(302, browser.post("/airPlayPermissions.html", "id", "-1", "action", "Save", "FIELD_DISPLAY_NAME", "AirPlay " + n, "FIELD_MAPPING_FIELD", "0").status);
        String list = browser.get("/airPlayPermissions.html").body;
        assertTrue(list.contains("AirPlay " + n + "</a>") && list.contains("<td>Room</td>"));
        try (Connection db = ITSupport.jdbc())
        {
            // Exactly one mapping row exists for this Apple TV, and it belongs to the iPad in its
            // room. The device in the other room is absent.
            ResultSet rs = db.createStatement().executeQuery("SELECT mobile_device_id, apple_tv_id FROM airplay_permission_mappings WHERE apple_tv_id = " + appleTV);
            assertTrue(rs.next());
            assertEquals(iPad, rs.getInt(1));
            assertTrue(!rs.next());
        }
    }
}
