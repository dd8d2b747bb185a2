/*
 * Integration tests of the VPP invitation page over HTTP against the running server. Each test
 * seeds its own rows straight through JDBC, chaining generated keys from the admin account to the
 * invitation to the usage row that carries the uid used in the URL. Every name is built from the
 * nanosecond clock, so runs do not collide. The first test signs in with accounts made by
 * createAccount and checks what each reply body shows or hides; the second covers an invitation
 * that needs no sign-in.
 */
package com.pelreren.jss.frontend.vpp;

import static com.pelreren.jss.ITSupport.createAccount;
import static com.pelreren.jss.ITSupport.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * The VPP invitation page asks for a sign-in, shows the signed-in invitee the invitation with
 * its App Store link, and refuses it to another user and to an unknown invitation.
 */
public class VPPInvitationIT
{
    private static final String PASSWORD = "Secret-17";

    /**
     * Binds values by position with setObject and returns the first generated key, or -1 when the
     * insert gives none.
     */
    private static int insert(Connection db, String sql, Object... values) throws Exception
    {
        PreparedStatement ps = db.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
        for (int i = 0; i < values.length; i++)
        {
            ps.setObject(i + 1, values[i]);
        }
        ps.executeUpdate();
        ResultSet keys = ps.getGeneratedKeys();
        return keys.next() ? keys.getInt(1) : -1;
    }

    private static ITSupport.Reply signIn(String uid, String username) throws Exception
    {
        // Only the username is URL-encoded; the uid is sent as given.
        return http("POST", "/vppInvitation.html", "application/x-www-form-urlencoded",
            "invitation=" + uid + "&username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + PASSWORD, null, null);
    }

    @Test
    public void invitationIsShownToItsInviteeOnly() throws Exception
    {
        long n = System.nanoTime();
        String invitee = "j17invitee" + n;
        String other = "j17other" + n;
        String uid = "j17-" + n;
        String inviteURL = "https://buy.example/invite/" + n;
        createAccount(invitee, PASSWORD);
        createAccount(other, PASSWORD);
        try (Connection db = ITSupport.jdbc())
        {
            int admin = insert(db, "INSERT INTO vpp_admin_accounts (name, service_token) VALUES (?, ?)", "J17 account", "token-" + n);
            int user = insert(db, "INSERT INTO user_object (username) VALUES (?)", invitee);
            insert(db, "INSERT INTO user_object (username) VALUES (?)", other);
            // Links the invitee's user row to the admin account with the invite URL. n % 1000000
            // keeps the generated id between 0 and 999999.
            int vppUser = insert(db, "INSERT INTO vpp_user_accounts (user_object_id, apple_generated_id, vpp_admin_account_id, account_guid, itunes_invite_url, status) VALUES (?,?,?,?,?,?)",
                user, n % 1000000, admin, "guid-" + n, inviteURL, "Registered");
            int invitation = insert(db, "INSERT INTO vpp_invitations (vpp_admin_account_id, login_required) VALUES (?, 1)", admin);
            // The usage row ties the uid to the invitation, the invitee and the VPP user. The
            // other account gets a user row but no usage row.
            insert(db, "INSERT INTO vpp_invitation_usage (invitation_id, user_id, invitation_uid, last_action_enum, vpp_user_account_id, valid) VALUES (?,?,?,1,?,1)",
                invitation, user, uid, vppUser);
        }

        ITSupport.Reply login = http("GET", "/vppInvitation.html?invitation=" + uid, null, null, null, null);
        // Before sign-in the page shows the login form with the invitee's name filled in, and must
        // not contain the invite URL.
        assertTrue(login.body, login.body.contains("id=\"vppInvitationLogin\"") && login.body.contains("value=\"" + invitee + "\"") && !login.body.contains(inviteURL));

        // A wrong password lands back on the login form.
        ITSupport.Reply wrongPassword = http("POST", "/vppInvitation.html", "application/x-www-form-urlencoded", "invitation=" + uid + "&username=" + invitee + "&password=wrong", null, null);
        assertTrue(wrongPassword.body, wrongPassword.body.contains("id=\"vppInvitationLogin\""));

        ITSupport.Reply shown = signIn(uid, invitee);
        assertTrue(shown.body, shown.body.contains("href=\"" + inviteURL + "\""));

        // Valid credentials of another user still do not reveal the URL.
        ITSupport.Reply refused = signIn(uid, other);
        assertTrue(refused.body, refused.body.contains("Invitation belongs to someone else.") && !refused.body.contains(inviteURL));

        ITSupport.Reply unknown = http("GET", "/vppInvitation.html?invitation=no-such-" + n, null, null, null, null);
        assertTrue(unknown.body, unknown.body.contains("id=\"accessDenied\""));
    }

    @Test
    public void invitationWithoutSignInIsShownBeforeItsVPPUserIsRegistered() throws Exception
    {
        long n = System.nanoTime();
        String uid = "open-" + n;
        try (Connection db = ITSupport.jdbc())
        {
            int admin = insert(db, "INSERT INTO vpp_admin_accounts (name, service_token) VALUES (?, ?)", "Open invitation account", "token-open-" + n);
            int invitation = insert(db, "INSERT INTO vpp_invitations (vpp_admin_account_id, login_required) VALUES (?, 0)", admin);
            // This usage row has no user and no VPP user account, since none is registered yet.
            insert(db, "INSERT INTO vpp_invitation_usage (invitation_id, invitation_uid, last_action_enum, valid) VALUES (?,?,1,1)", invitation, uid);
        }

        ITSupport.Reply page = http("GET", "/vppInvitation.html?invitation=" + uid, null, null, null, null);
        assertEquals(page.body, 200, page.status);
        assertTrue(page.body, page.body.contains("<h1>VPP Invitation</h1>"));
    }
}
