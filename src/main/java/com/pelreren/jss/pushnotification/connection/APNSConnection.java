/*
 * Sends MDM pushes for one topic over a plain socket to the push service. open must come first,
 * since socket and out are only set there. sendNotification encodes each push into a frame in
 * memory and writes it. flush then waits briefly for an error packet, and any answer becomes an
 * IOException. close and isAlive only look at the socket.
 */
package com.pelreren.jss.pushnotification.connection;

import com.pelreren.jss.exceptions.pushnotification.PushNotificationException;
import com.pelreren.jss.objects.pushnotification.PushNotificationSettingsHelper;
import com.pelreren.jss.pushnotification.APNSNotification;
import com.pelreren.jss.pushnotification.PushNotification;
import com.pelreren.jss.pushnotification.PushNotificationConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * A connection to the Apple push service at the host and port of the push notification settings.
 * Each notification is one frame of the binary provider protocol: device token, the MDM payload
 * {"mdm":"push magic"}, an id and the priority. The service answers only on error, with a six
 * byte packet (8, status, id), and then closes the connection.
 */
public class APNSConnection implements PushNotificationConnection
{
    private static final String ERROR_DOMAIN = "com.pelreren.apnsnetworkconnectionerror";
    /**
     * Every flush that finds no error waits this long, so each one costs about half a second.
     */
    private static final int ERROR_WAIT_MILLIS = 500;

    private final String topic;
    private Socket socket;
    private DataOutputStream out;
    /**
     * Numbers frames on this connection from 1, so an id in an error packet points to the frame it
     * refers to.
     */
    private int lastId = 0;

    public APNSConnection(String topic)
    {
        this.topic = topic;
    }

    public String getTopic()
    {
        return topic;
    }

    @Override
    public void open() throws IOException
    {
        PushNotificationSettingsHelper.PushNotificationSettings settings = PushNotificationSettingsHelper.getPushNotificationSettings();
        // Settings are read on each open, so a changed host or port applies to new connections.
        socket = new Socket(settings.getApnsHost(), settings.getApnsPort());
        out = new DataOutputStream(socket.getOutputStream());
    }

    @Override
    public void sendNotification(PushNotification<?, ?> push) throws IOException, PushNotificationException
    {
        // Rejected before anything is written to the socket.
        if (!(push instanceof APNSNotification))
        {
            throw new PushNotificationException("Push not sent", "Not an APNS notification: " + push);
        }
        APNSNotification<?> apns = (APNSNotification<?>) push;
        byte[] token;
        try
        {
            // An odd length or a non-hex character fails here, e.g. "0a1b" gives two bytes but
            // "0a1" fails.
            token = Hex.decodeHex(apns.getDeviceToken().toCharArray());
        }
        catch (DecoderException e)
        {
            throw new PushNotificationException("Push not sent", "Invalid device token " + apns.getDeviceToken(), e);
        }
        // Backslashes are escaped before quotes so the backslashes added for quotes are not
        // doubled, e.g. a"b becomes a\"b.
        byte[] payload = ("{\"mdm\":\"" + apns.getPushMagic().replace("\\", "\\\\").replace("\"", "\\\"") + "\"}").getBytes(StandardCharsets.UTF_8);

        // The frame is built apart so its length can be written ahead of it at 1017.
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream items = new DataOutputStream(frame);
        // Each item is a one-byte id, a two-byte length and then its data.
        items.writeByte(1);
        items.writeShort(token.length);
        items.write(token);
        items.writeByte(2);
        items.writeShort(payload.length);
        items.write(payload);
        items.writeByte(3);
        items.writeShort(4);
        items.writeInt(++lastId);
        items.writeByte(5);
        items.writeShort(1);
        items.writeByte(10);

        // Command byte 2, then the four-byte length of the items that follow.
        out.writeByte(2);
        out.writeInt(frame.size());
        frame.writeTo(out);
    }

    /**
     * Sends what is buffered and waits briefly for an error packet; silence means every
     * notification sent so far was accepted.
     */
    @Override
    public void flush() throws IOException
    {
        out.flush();
        // The timeout stays set on the socket after flush returns.
        socket.setSoTimeout(ERROR_WAIT_MILLIS);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        try
        {
            int command = in.read();
            // read returns -1 at end of stream, when the service has closed without sending a
            // packet.
            if (command == -1)
            {
                throw new IOException("Push service closed the connection");
            }
            int status = in.readUnsignedByte();
            int id = in.readInt();
            // Any packet means a push was refused, e.g. command 8, status 8, id 3.
            throw new IOException("Push service answered " + command + " with status " + status + " for notification " + id);
        }
        catch (SocketTimeoutException e)
        {
            // no answer: nothing was refused
        }
    }

    @Override
    public void close() throws IOException
    {
        // Harmless before open, when there is no socket yet.
        if (socket != null)
        {
            socket.close();
        }
    }

    @Override
    public boolean isAlive()
    {
        // isConnected stays true after close, so isClosed is checked as well.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    @Override
    public String getErrorDomain()
    {
        return ERROR_DOMAIN;
    }

    @Override
    public String toString()
    {
        return "APNSConnection[" + topic + "]";
    }
}
