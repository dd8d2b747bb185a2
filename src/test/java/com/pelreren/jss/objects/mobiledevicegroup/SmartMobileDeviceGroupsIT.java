/*
 * Drives the smart mobile device group page through a signed-in admin Browser and checks the
 * results in the database over JDBC. Three devices are stored, two sharing a fresh model name, and
 * a group whose Model criterion matches that name must get exactly those two as membership rows. A
 * second group defined as a member of the first must get the same members. Pointing the first
 * group back at the second must return the form with an error, and the first group's stored
 * criterion must stay Model. The helpers post the form, find a group id by its unique name and
 * read single-column results as sets.
 */
package com.pelreren.jss.objects.mobiledevicegroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;
import com.pelreren.jss.SetUpServerData;
import com.pelreren.jss.frontend.Browser;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceRows;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Over HTTP: smartMobileDeviceGroups.html saves a group with a criterion and stores the
 * devices matching it as its members, which View lists by name; criteria that would make groups
 * name each other are refused.
 */
public class SmartMobileDeviceGroupsIT
{
    @Test
    public void savesAGroupWithItsMembersAndRefusesACycle() throws Exception
    {
        // The nanoTime suffix makes the model unique, so the like criterion can match only the two
        // devices stored with it below.
        String model = "J15Model" + System.nanoTime();
        int a = MobileDeviceRows.store("j15-a", "S" + System.nanoTime(), model);
        int b = MobileDeviceRows.store("j15-b", "S" + System.nanoTime(), model);
        // Stored with a different model so the expected member set shows the criterion leaves it
        // out.
        MobileDeviceRows.store("j15-other", "S" + System.nanoTime(), "iPhone");
        Browser browser = new Browser(SetUpServerData.ADMIN, SetUpServerData.ADMIN_PASSWORD);

        String first = "j15 first " + System.nanoTime();
        // An id of -1 asks the page to create a new group; save returns the id found by name
        // afterwards.
        int firstID = save(browser, "-1", first, "Model", "like", model);
        Set<Integer> expected = new HashSet<Integer>();
        expected.add(a);
        expected.add(b);
        assertEquals(expected, members(firstID));
        // View lists the members by their names.
        Browser.Page view = browser.post("/smartMobileDeviceGroups.html", "id", "" + firstID, "action", "View");
        // Only the text after the last slash of the redirect target is kept and requested from the
        // root, so the Location header may be absolute or relative.
        String list = browser.get("/" + view.header("Location").replaceFirst("^.*/", "")).body;
        assertTrue(list, list.contains(">j15-a<") && list.contains(">j15-b<"));

        String second = "j15 second " + System.nanoTime();
        // The second group's only criterion is membership of the first, so its members must equal
        // the first group's two devices.
        save(browser, "-1", second, "Mobile Device Group", "member of", first);
        assertEquals(expected, members(groupID(second)));

        // The first group may not come to depend on the second, which depends on it.
        Browser.Page refused = post(browser, "" + firstID, first, "Mobile Device Group", "member of", second);
        // A refused save shows the form again with status 200 instead of the 302 redirect a
        // successful save gives.
        assertEquals(200, refused.status);
        assertTrue(refused.body, refused.body.contains("lead back to the group itself"));
        // The refused save must leave the stored criterion as it was, so the first group's first
        // criterion row still names Model.
        assertEquals("Model", criterion(firstID));
    }

    /**
     * Fails with the response body as the message when the save does not redirect, so a validation
     * error on the form shows in the test output.
     */
    private static int save(Browser browser, String id, String name, String field, String searchType, String value) throws Exception
    {
        Browser.Page saved = post(browser, id, name, field, searchType, value);
        assertEquals(saved.body, 302, saved.status);
        return groupID(name);
    }

    private static Browser.Page post(Browser browser, String id, String name, String field, String searchType, String value) throws Exception
    {
        // Posts exactly one criterion row, joined with and and without parentheses; the criterion
        // value and its display value are sent the same.
        return browser.post("/smartMobileDeviceGroups.html", "id", id, "action", "Save", "FIELD_SMART_MOBILE_DEVICE_GROUP_DISPLAY_NAME", name,
                "FIELD_LOGICAL_OPERATOR", "and", "FIELD_OPENING_PAREN", "", "FIELD_CRITERIA_NAME", field, "FIELD_SEARCH_TYPE", searchType,
                "FIELD_CRITERIA_VALUE", value, "FIELD_CRITERIA_DISPLAY_VALUE", value, "FIELD_CLOSING_PAREN", "");
    }

    private static int groupID(String name) throws Exception
    {
        // Takes any one id from the result set, so it relies on the nanoTime-based name being
        // unique; with no matching row iterator().next() throws NoSuchElementException.
        return Integer.parseInt(query("SELECT mobile_device_group_id FROM mobile_device_groups WHERE mobile_device_group_name=?", name).iterator().next());
    }

    private static String criterion(int groupID) throws Exception
    {
        // Returns the search field of one criterion row for the group, which is enough here
        // because each saved group has a single criterion.
        return query("SELECT search_field FROM smart_mobile_device_group_criteria WHERE mobile_device_group_id=?", groupID).iterator().next();
    }

    private static Set<Integer> members(int groupID) throws Exception
    {
        Set<Integer> ids = new HashSet<Integer>();
        for (String id : query("SELECT mobile_device_id FROM mobile_device_group_memberships WHERE mobile_device_group_id=?", groupID))
        {
            ids.add(Integer.parseInt(id));
        }
        return ids;
    }

    /**
     * Binds the single parameter with setObject, so the same helper takes a String name or an int
     * id, and collects the first column as strings; duplicate values collapse and an empty result
     * gives an empty set.
     */
    private static Set<String> query(String sql, Object param) throws Exception
    {
        try (Connection db = ITSupport.jdbc())
        {
            PreparedStatement ps = db.prepareStatement(sql);
            ps.setObject(1, param);
            ResultSet rs = ps.executeQuery();
            Set<String> values = new HashSet<String>();
            while (rs.next())
            {
                values.add(rs.getString(1));
            }
            return values;
        }
    }
}
