/*
 * Builds and sends one message with JavaMail. Callers add recipients, a subject, a body and an
 * optional sender, then call send(). send() looks up the SMTP server, fills the session from its
 * host and port, and hands the message to Transport. JavaMail and encoding failures are logged and
 * reported as false.
 */
package com.pelreren.jss.objects.system.smtpserver;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * One mail sent through the configured SMTP server. The sender defaults to the server's sender
 * address and name.
 */
public class SendMail
{
    private static final Logger jamfLog = Logger.getLogger(SendMail.class);

    private final List<String> recipients = new ArrayList<String>();
    private String subject = "";
    private String body = "";
    /**
     * Null means the server's sender name is used; the same holds for sendFromEmail.
     */
    private String sendFromName;
    private String sendFromEmail;
    private boolean htmlEmail;

    public void addRecipient(String address)
    {
        recipients.add(address);
    }

    public List<String> getRecipients()
    {
        return recipients;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public void setBody(String body)
    {
        this.body = body;
    }

    public void setSendFromName(String sendFromName)
    {
        this.sendFromName = sendFromName;
    }

    public void setSendFromEmail(String sendFromEmail)
    {
        this.sendFromEmail = sendFromEmail;
    }

    public void setHtmlEmail(boolean htmlEmail)
    {
        this.htmlEmail = htmlEmail;
    }

    /** Sends the mail to every recipient; false when no server is set up or sending failed. */
    public boolean send()
    {
        SMTPServerHelper.SMTPServer server = SMTPServerHelper.getSMTPServer();
        // Both cases are logged and return false before any session is built.
        if (server == null || recipients.isEmpty())
        {
            jamfLog.warn("Mail \"" + subject + "\" not sent: " + (server == null ? "no SMTP server is set up" : "no recipients"));
            return false;
        }
        Properties properties = new Properties();
        properties.put("mail.smtp.host", server.getHost());
        properties.put("mail.smtp.port", Integer.toString(server.getPort()));
        try
        {
            MimeMessage message = new MimeMessage(Session.getInstance(properties));
            // Each value falls back on its own: a name set with no email sends from the server's
            // address under that name.
            String fromEmail = sendFromEmail != null ? sendFromEmail : server.getSenderAddress();
            String fromName = sendFromName != null ? sendFromName : server.getSenderName();
            // The three-argument InternetAddress encodes the display name in UTF-8 and can throw
            // UnsupportedEncodingException, which is caught below.
            message.setFrom(new InternetAddress(fromEmail, fromName, "UTF-8"));
            for (String recipient : recipients)
            {
                // All recipients go in one TO header, so each sees the others. A malformed address
                // throws AddressException, a MessagingException, and then nothing is sent.
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
            }
            message.setSubject(subject, "UTF-8");
            if (htmlEmail)
            {
                // HTML bodies go out as they are, with a UTF-8 charset. Otherwise setText makes a
                // text/plain part.
                message.setContent(body, "text/html; charset=UTF-8");
            }
            else
            {
                message.setText(body, "UTF-8");
            }
            Transport.send(message);
            return true;
        }
        catch (MessagingException | UnsupportedEncodingException e)
        {
            jamfLog.error("Unable to send mail \"" + subject + "\" to " + recipients, e);
            return false;
        }
    }
}
