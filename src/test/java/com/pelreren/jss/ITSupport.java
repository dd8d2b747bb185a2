/*
 * Gives the integration tests an HTTP client for the running webapp at BASE and JDBC access to its
 * database. Every http call first blocks in waitForServer, which polls the health check page until
 * it answers 200 and records success in a shared flag, so later calls skip the polling.
 * createAccount opens its own connection through jdbc, inserts the account with a bcrypt hash and
 * then one privilege row per name given.
 */
package com.pelreren.jss;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Properties;

import org.springframework.security.crypto.bcrypt.BCrypt;

/**
 * What the integration tests share: HTTP calls to the webapp that Jetty started, and JDBC on its
 * database for the rows a test stores or checks.
 */
public class ITSupport
{
    /**
     * Can be overridden with the jss.url system property; request paths are appended directly, so
     * they must begin with "/".
     */
    public static final String BASE = System.getProperty("jss.url", "http://localhost:8080");

    public static class Reply
    {
        public final int status;
        public final String body;

        Reply(int status, String body)
        {
            this.status = status;
            this.body = body;
        }
    }

    /** Waits until the server has initialized, then answers a request; user may be null. */
    public static Reply http(String method, String path, String contentType, String body, String user, String password) throws Exception
    {
        waitForServer();
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setRequestMethod(method);
        // Redirects are not followed, so a test sees the 3xx status itself rather than the page it
        // leads to.
        connection.setInstanceFollowRedirects(false);
        if (user != null)
        {
            // The Basic value is Base64 of the UTF-8 bytes of "user:password"; a null password
            // becomes the text "null" through string concatenation.
            String credentials = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
            connection.setRequestProperty("Authorization", "Basic " + credentials);
        }
        if (body != null)
        {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream for error statuses, so the error stream is
        // read instead; it can be null when no body was sent, hence the check below.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null)
        {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
            {
                bytes.write(buffer, 0, n);
            }
            in.close();
        }
        return new Reply(status, new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    }

    /**
     * Shared by all callers in the JVM and volatile, so a success seen by one thread ends polling
     * in the others; it is never reset once true.
     */
    private static volatile boolean up = false;

    public static void waitForServer() throws Exception
    {
        // At most 240 tries with 500 ms pauses, about two minutes plus request time; running out
        // returns normally, while a refused connection ends the method with the IOException from
        // getResponseCode.
        for (int i = 0; !up && i < 240; i++)
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(BASE + "/healthCheck.html").openConnection();
            up = connection.getResponseCode() == 200;
            if (!up)
            {
                Thread.sleep(500);
            }
        }
    }

    public static Connection jdbc() throws Exception
    {
        Properties settings = new Properties();
        // Host, port, database name, user and password all come from the classpath resource
        // /database/database.properties.
        try (InputStream in = ITSupport.class.getResourceAsStream("/database/database.properties"))
        {
            settings.load(in);
        }
        return DriverManager.getConnection("jdbc:mariadb://" + settings.getProperty("database.host") + ":" + settings.getProperty("database.port")
                + "/" + settings.getProperty("database.name"), settings.getProperty("database.user"), settings.getProperty("database.password"));
    }

    /** Stores an enabled full-access account with the given privileges; returns its id. */
    public static int createAccount(String username, String password, String... privileges) throws Exception
    {
        try (Connection db = jdbc())
        {
            // access_level 0, status Enabled and privilege_level Custom; realname repeats the
            // username and the email is username@localhost.
            PreparedStatement ps = db.prepareStatement("INSERT INTO accounts (username, realname, email, password_hash, access_level, status, privilege_level) VALUES (?,?,?,?,0,'Enabled','Custom')", PreparedStatement.RETURN_GENERATED_KEYS);
            ps.setString(1, username);
            ps.setString(2, username);
            ps.setString(3, username + "@localhost");
            ps.setString(4, BCrypt.hashpw(password, BCrypt.gensalt()));
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            keys.next();
            int id = keys.getInt(1);
            for (String privilege : privileges)
            {
                // Each privilege gets its own row with site_id -1; with no privileges only the
                // account row is stored.
                PreparedStatement p = db.prepareStatement("INSERT INTO account_privileges (account_id, site_id, privilege) VALUES (?,-1,?)");
                p.setInt(1, id);
                p.setString(2, privilege);
                p.executeUpdate();
            }
            return id;
        }
    }
}
