/*
 * Runs every step of the mobile device invitation assistant over HTTP against a GreenMail SMTP
 * server started on a free local port. The smtp_server table is emptied and given one enabled row
 * pointing at that server, so the invitations go there, and the finally block stops GreenMail and
 * empties the table again. Each post names the step just completed in lastStep and expects the
 * next step's marker in the response; an invalid address must keep the recipients step. At the end
 * two mails must arrive with the chosen subject and an enrollment link, and two invitation rows
 * for the tagged addresses must be marked EmailSent.
 */
package com.pelreren.jss.objects.mobiledeviceinvitation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelreren.jss.ITSupport;
import com.pelreren.jss.SetUpServerData;
import com.pelreren.jss.frontend.Browser;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * Over HTTP: mobileDeviceInvitationAssistant.html runs its steps (method, security,
 * recipients, message, complete) and mails one invitation to each recipient through the SMTP
 * server (GreenMail here); an address list with a bad address keeps the recipients step.
 */
public class MobileDeviceInvitationAssistantIT
{
    @Test
    public void sendsTheInvitationToEachRecipient() throws Exception
    {
        // Binding to port 0 lets the system pick a free port; the socket is closed at once so
        // GreenMail can bind the same port.
        int port;
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try (Connection db = ITSupport.jdbc())
        {
            // Emptying the table first leaves a single server row, the one that points at
            // GreenMail.
            db.prepareStatement("DELETE FROM smtp_server").executeUpdate();
            PreparedStatement ps = db.prepareStatement("INSERT INTO smtp_server (enabled, host, port, sender_email_address, sender_display_name) VALUES (1,'127.0.0.1',?,'jss@example.org','JSS')");
            ps.setInt(1, port);
            ps.executeUpdate();
        }
        // The finally block runs even when an assertion fails, so the SMTP server stops and no
        // server row is left for later tests.
        try
        {
            String tag = "j16" + System.nanoTime();
            Browser browser = new Browser(SetUpServerData.ADMIN, SetUpServerData.ADMIN_PASSWORD);
            String uri = "/mobileDeviceInvitationAssistant.html";
            assertTrue(browser.get(uri).body.contains("STAGE_CHOOSE_METHOD"));
            assertTrue(browser.post(uri, "lastStep", "STAGE_CHOOSE_METHOD", "FIELD_INVITATION_TYPE", "0", "FIELD_INVITATION_METHOD", "0").body.contains("STAGE_SECURITY"));
            // The expiry date is set 30 days ahead so it is in the future when the security step
            // checks it.
            assertTrue(browser.post(uri, "lastStep", "STAGE_SECURITY", "FIELD_EXPIRES", LocalDate.now().plusDays(30).toString()).body.contains("STAGE_RECIPIENTS"));
            // A value that is not an address must keep the assistant on the recipients step
            // instead of moving on.
            assertTrue(browser.post(uri, "lastStep", "STAGE_RECIPIENTS", "FIELD_RECIPIENTS_EMAIL", "not an address").body.contains("STAGE_RECIPIENTS"));
            // The two addresses are separated by a newline, and both carry the tag so the database
            // check below can find exactly them.
            assertTrue(browser.post(uri, "lastStep", "STAGE_RECIPIENTS", "FIELD_RECIPIENTS_EMAIL", "a-" + tag + "@example.org\nb-" + tag + "@example.org").body.contains("STAGE_MESSAGE"));
            Browser.Page complete = browser.post(uri, "lastStep", "STAGE_MESSAGE", "FIELD_SENDER", "IT", "FIELD_REPLY_TO", "", "FIELD_SUBJECT", "Enroll " + tag, "FIELD_MESSAGE", "Tap %@");
            // The completion page must report 2 successes, one per recipient.
            assertTrue(complete.body, complete.body.contains("STAGE_COMPLETE") && complete.body.contains("<span class=\"success\">2</span>"));

            MimeMessage[] mails = smtp.getReceivedMessages();
            // GreenMail was started for this test only, so its received messages are exactly the
            // invitations this assistant sent.
            assertEquals(2, mails.length);
            assertEquals("Enroll " + tag, mails[0].getSubject());
            assertTrue(mails[0].getContent().toString().contains("enroll/?invitation="));
            try (Connection db = ITSupport.jdbc())
            {
                // The LIKE pattern on the tag matches both recipients, and only rows with last
                // action EmailSent are counted.
                PreparedStatement ps = db.prepareStatement("SELECT COUNT(*) FROM mobile_device_invitations WHERE sent_to LIKE ? AND last_action='EmailSent'");
                ps.setString(1, "%" + tag + "%");
                ResultSet rs = ps.executeQuery();
                rs.next();
                assertEquals(2, rs.getInt(1));
            }
        }
        finally
        {
            smtp.stop();
            try (Connection db = ITSupport.jdbc())
            {
                db.prepareStatement("DELETE FROM smtp_server").executeUpdate();
            }
        }
    }
}
