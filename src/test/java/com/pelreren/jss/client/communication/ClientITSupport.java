package com.pelreren.jss.client.communication;

import com.pelreren.jss.ITSupport;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.UUID;

/**
 * What the client communication tests share: the request XML, posting it to /client signed by a
 * device key or with basic credentials, and the rows the tests store and count.
 */
class ClientITSupport
{
    static class Answer
    {
        final int status;
        final String body;

        Answer(int status, String body)
        {
            this.status = status;
            this.body = body;
        }
    }

    static String unique(String prefix)
    {
        // A random UUID keeps rows from different runs apart on a shared database.
        return prefix + "-" + UUID.randomUUID();
    }

    static String request(String deviceType, Object deviceId, String command, String commandData)
    {
        // Values are inserted unescaped, so they must not contain <, > or &.
        return "<jamf><deviceType>" + deviceType + "</deviceType><deviceIdType>1</deviceIdType><deviceId>" + deviceId + "</deviceId>"
            + "<command>com.pelreren.jamf." + command + "</command><commandData>" + commandData + "</commandData></jamf>";
    }

    /** Stores a new RSA key's public half under the UDID, as an enrolled device's key. */
    static KeyPair storeKey(String udid) throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair key = generator.generateKeyPair();
        // The key_id is the UDID, and post must send the same id in X-Signature-Key-Id.
        insert("INSERT INTO public_keys (key_id, public_key) VALUES (?,?)", udid, Base64.getEncoder().encodeToString(key.getPublic().getEncoded()));
        return key;
    }

    /** Posts the XML, signed with key under keyId when key is not null, with credentials when user is not null. */
    static Answer post(String xml, KeyPair key, String keyId, String user, String password) throws Exception
    {
        ITSupport.waitForServer();
        // Encoded once, so the bytes that are signed are exactly the bytes that are sent.
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(ITSupport.BASE + "/client").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml");
        if (key != null)
        {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key.getPrivate());
            signature.update(body);
            connection.setRequestProperty("X-Signature-Key-Id", keyId);
            connection.setRequestProperty("X-Signature-Algorithm", "SHA256withRSA");
            connection.setRequestProperty("X-Signature", Base64.getEncoder().encodeToString(signature.sign()));
        }
        if (user != null)
        {
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        try (OutputStream out = connection.getOutputStream())
        {
            out.write(body);
        }
        int status = connection.getResponseCode();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources accepts a null stream, which getErrorStream may give; the loop checks
        // for null as well.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream())
        {
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) > 0; )
            {
                bytes.write(buffer, 0, n);
            }
        }
        return new Answer(status, new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    }

    /** Runs an INSERT and returns the id it generated. */
    static int insert(String sql, Object... values) throws Exception
    {
        try (Connection db = ITSupport.jdbc())
        {
            PreparedStatement ps = db.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
            for (int i = 0; i < values.length; i++)
            {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            // Returns -1 when the table generates no key.
            return keys.next() ? keys.getInt(1) : -1;
        }
    }

    /** The first column of the first row of the query, as text, or null. */
    static String value(String sql, Object... values) throws Exception
    {
        try (Connection db = ITSupport.jdbc())
        {
            PreparedStatement ps = db.prepareStatement(sql);
            for (int i = 0; i < values.length; i++)
            {
                ps.setObject(i + 1, values[i]);
            }
            ResultSet rs = ps.executeQuery();
            // Results come back as text, so tests compare counts with strings such as "2".
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Stores a managed iPhone in the room; returns its id. */
    static int mobileDevice(String udid, String room) throws Exception
    {
        int id = insert("INSERT INTO mobile_devices (udid, display_name, is_managed) VALUES (?,?,1)", udid, udid);
        // The room and model live in the denormalized row, keyed by the new device's id.
        insert("INSERT INTO mobile_devices_denormalized (mobile_device_id, udid, room, model, model_identifier) VALUES (?,?,?,'iPhone','iPhone9,1')", id, udid, room);
        return id;
    }
}
