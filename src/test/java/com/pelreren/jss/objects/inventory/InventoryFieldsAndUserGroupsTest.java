/*
 * Runs against a started web application context and mixes static helpers with direct SQL through
 * DataSource.runQuery. The first case calls ReconFieldHelper.initializeReconFields before it looks
 * up fields. It then seeds one mobile device row and passes a MockHttpServletRequest and an XML
 * DOM to processChoiceRequest, which writes choices under the given root and returns a status
 * code. The second case makes users with the private user method and creates a smart group on an
 * email criterion. It then changes one user's email and asks the helper to recompute memberships
 * for that user alone.
 */
package com.pelreren.jss.objects.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.WebappContext;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.group.usergroup.SmartUserGroup;
import com.pelreren.jss.objects.group.usergroup.SmartUserGroupHelper;
import com.pelreren.jss.objects.group.usergroup.UserGroupHelper;
import com.pelreren.jss.objects.users.UserHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ReconFieldHelper loads the inventory fields and answers a value-choice request from the
 * stored devices; GroupHelper works out a smart user group's members and adds a user who comes to
 * match.
 */
public class InventoryFieldsAndUserGroupsTest
{
    /**
     * Passed to every DataSource.runQuery call in this class.
     */
    private static final Logger log = Logger.getLogger(InventoryFieldsAndUserGroupsTest.class);

    @BeforeClass
    public static void context() throws Exception
    {
        WebappContext.start();
    }

    @Test
    public void loadsFieldsAndAnswersAChoiceRequest() throws Exception
    {
        ReconFieldHelper.initializeReconFields();
        assertEquals("user_object", ReconFieldHelper.getField("Email Address", ReconFieldHelper.ReconFieldType.USER).getDatabaseTable());
        assertTrue(ReconFieldHelper.reconFieldExistsWithName("Model", ReconFieldHelper.ReconFieldType.MOBILE_DEVICE));

        String model = "J63Model" + System.nanoTime();
        // The device ID is 800,000,000 plus nanoTime modulo 100,000,000; the model carries a
        // unique suffix, so only this row can match it.
        DataSource.runQuery("INSERT INTO mobile_devices_denormalized (mobile_device_id, model, is_managed) VALUES (?, ?, 1)", log, 800000000 + (int) (System.nanoTime() % 100000000), model);
        MockHttpServletRequest request = new MockHttpServletRequest();
        // Every parameter shares the FIELD_CHOICE prefix, which is also passed to
        // processChoiceRequest as its last string argument.
        request.addParameter("FIELD_CHOICE_ID", "3");
        request.addParameter("FIELD_CHOICE_Name", "Model");
        // Only the first 12 characters are sent, for example "J63Model1234" of
        // "J63Model123456789", so the full model in the answer must come from a partial match.
        request.addParameter("FIELD_CHOICE_Value", model.substring(0, 12));
        request.addParameter("FIELD_CHOICE_Site", "");
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("response");
        doc.appendChild(root);
        // A return of 0 goes with the full model appearing in the root text; a site value that
        // names no site gives 400.
        assertEquals(0, ReconFieldHelper.processChoiceRequest(doc, root, request, ReconFieldHelper.ReconFieldType.MOBILE_DEVICE, "FIELD_CHOICE", false));
        assertTrue(root.getTextContent().contains(model));
        request.setParameter("FIELD_CHOICE_Site", "not a site");
        assertEquals(400, ReconFieldHelper.processChoiceRequest(doc, root, request, ReconFieldHelper.ReconFieldType.MOBILE_DEVICE, "FIELD_CHOICE", false));
    }

    @Test
    public void recalculatesASmartUserGroup() throws Exception
    {
        String tag = "j63" + System.nanoTime();
        // The first two emails contain the tag and the third does not, so a "like" criterion on
        // the tag should match exactly the first two users.
        int first = user(tag + "-1", tag + "@example.org");
        int second = user(tag + "-2", "x." + tag + "@example.org");
        user(tag + "-3", "someone@example.org");
        SmartUserGroup group = new SmartUserGroup();
        group.setName("j63 " + tag);
        // The criterion compares Email Address with search type "like" against the tag, joined
        // with "and".
        ReconField rf = ReconFieldHelper.getField("Email Address", ReconFieldHelper.ReconFieldType.USER);
        rf.setSearchType("like");
        rf.setCriteria(tag);
        rf.setAndOr("and");
        group.addCriteria(rf);
        SmartUserGroupHelper helper = new SmartUserGroupHelper(group);
        assertTrue(helper.create(group, null));
        assertEquals(new HashSet<Integer>(Arrays.asList(first, second)), UserGroupHelper.getUserGroupById(group.getID()).getObjectIDs());

        // The email is changed in SQL outside the group logic, so membership is only brought up to
        // date when updateGroupMemberships is called with that user; the count then rises from 2
        // to 3.
        DataSource.runQuery("UPDATE user_object SET email=? WHERE username=?", log, "late." + tag + "@example.org", tag + "-3");
        assertTrue(helper.updateGroupMemberships(Collections.singletonList(UserHelper.getUserByUsername(tag + "-3"))));
        assertEquals(3, UserGroupHelper.getUserGroupById(group.getID()).getObjectIDs().size());
    }

    /**
     * Inserts a user row with the username used as both username and real name, then looks it up
     * through UserHelper to get its generated ID.
     */
    private static int user(String username, String email) throws Exception
    {
        DataSource.runQuery("INSERT INTO user_object (username, realname, email) VALUES (?, ?, ?)", log, username, username, email);
        return UserHelper.getUserByUsername(username).getID();
    }
}
