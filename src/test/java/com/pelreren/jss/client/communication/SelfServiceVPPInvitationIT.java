/*
 * Builds the chain from an iPhone to a VPP invitation: a user linked to the device, a VPP admin
 * account, the user's registered VPP account, an invitation for that admin account, and a valid
 * usage row tying the invitation to the user and VPP account. A signed
 * selfservicevppinvitationsrequest naming the invitation must list it with its organization name
 * and queue exactly one InviteToProgram command for the device.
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

import org.junit.Test;

/**
 * A device's signed Self Service VPP invitations request lists the open invitations of the
 * device's user, and queues InviteToProgram for the invitation it names.
 */
public class SelfServiceVPPInvitationIT
{
    @Test
    public void listsTheUsersInvitationsAndQueuesTheOneAskedFor() throws Exception
    {
        String udid = unique("udid");
        int device = mobileDevice(udid, "");
        String name = unique("user");
        int user = insert("INSERT INTO user_object (username, realname, email) VALUES (?,?,'')", name, name);
        // Links the user object to this device's id with object_type 21.
        insert("INSERT INTO user_objects (user_object_id, object_type, object_id) VALUES (?,21,?)", user, device);
        // The organization name is unique per run, so the orgName expected in the answer can only
        // come from this test's admin account.
        String org = unique("Castor Org");
        int account = insert("INSERT INTO vpp_admin_accounts (name) VALUES (?)", org);
        String guid = unique("guid");
        int vppUser = insert("INSERT INTO vpp_user_accounts (user_object_id, vpp_admin_account_id, account_guid, status) VALUES (?,?,?,'Registered')", user, account, guid);
        // The invitation's name repeats the organization name.
        int invitation = insert("INSERT INTO vpp_invitations (vpp_admin_account_id, name, method) VALUES (?,?,1)", account, org);
        // The usage row, with valid 1, joins the invitation, the user and the user's VPP account.
        insert("INSERT INTO vpp_invitation_usage (invitation_id, user_id, vpp_user_account_id, valid) VALUES (?,?,?,1)", invitation, user, vppUser);
        // The request names the same invitation id, so that is the one whose command is expected
        // to be queued.
        String asked = "<selfServiceVPPInvitations><invitations><invitation><invitationId>" + invitation + "</invitationId></invitation></invitations></selfServiceVPPInvitations>";

        ClientITSupport.Answer answer = post(request("iPhone", device, "selfservicevppinvitationsrequest", asked), storeKey(udid), udid, null, null);
        assertEquals(200, answer.status);
        assertTrue(answer.body, answer.body.contains("<command>com.pelreren.jamf.selfservicevppinvitationsresponse</command>"));
        assertTrue(answer.body, answer.body.contains("<invitation><invitationId>" + invitation + "</invitationId><orgName>" + org + "</orgName></invitation>"));
        // profile_id is matched against the user's VPP account id, tying the single queued command
        // to vppUser.
        assertEquals("1", value("SELECT COUNT(*) FROM mobile_device_management_commands WHERE device_id=? AND command='InviteToProgram' AND profile_id=?", device, vppUser));
    }
}
