package com.pelreren.jss.objects.system.tomcat;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The settings of the web server the program runs in, such as its SSL certificate. They are the
 * server's own (see ServerUtils) and not kept in the database; the one record has ID 0, and its
 * history records changes such as a new SSL certificate.
 */
public class TomcatSettings extends CRUDObject
{
    private static final Logger jamfLog = Logger.getLogger(TomcatSettings.class);
    /**
     * Prefix of the system properties that name the server's keystore file and its password.
     */
    private static final String KEYSTORE_PROPERTY = "com.pelreren.jss.utils.ServerUtils.";
    private static final int EXPIRY_WARNING_DAYS = 30;

    private int id = 0;

    public TomcatSettings()
    {
        init();
    }

    @Override
    protected void init()
    {
        privilegeRead = "Read Apache Tomcat Settings";
        privilegeUpdate = "Update Apache Tomcat Settings";
        humanReadableName = "Apache Tomcat Settings";
        humanReadableNamePlural = "Apache Tomcat Settings";
    }

    /** The character encoding the web server decodes request URIs with. */
    public String getUriEncoding()
    {
        return System.getProperty("org.eclipse.jetty.util.UrlEncoding.charset", "UTF-8");
    }

    /** True when the SSL certificate expires within 30 days (or has expired). */
    public boolean isCertificateExpiring()
    {
        // Without a certificate the days are Integer.MAX_VALUE, so this is false.
        return getDaysUntilCertificateExpired() <= EXPIRY_WARNING_DAYS;
    }

    public boolean isCertificateExpired()
    {
        X509Certificate certificate = getCertificate();
        // False when no certificate can be read.
        return certificate != null && certificate.getNotAfter().getTime() < System.currentTimeMillis();
    }

    /** Whole days left before the SSL certificate expires, 0 once expired; a large number without one. */
    public int getDaysUntilCertificateExpired()
    {
        X509Certificate certificate = getCertificate();
        if (certificate == null)
        {
            return Integer.MAX_VALUE;
        }
        long left = certificate.getNotAfter().getTime() - System.currentTimeMillis();
        // Rounds partial days up: 1 ms to 24 h left gives 1, and 24 h plus 1 ms gives 2. The int
        // cast holds for any span under Integer.MAX_VALUE days.
        return left <= 0 ? 0 : (int) ((left + TimeUnit.DAYS.toMillis(1) - 1) / TimeUnit.DAYS.toMillis(1));
    }

    /**
     * The certificate of the server's SSL keystore (the file ServerUtils.createNewKeystore writes),
     * or null when the server has none.
     */
    private static X509Certificate getCertificate()
    {
        String path = System.getProperty(KEYSTORE_PROPERTY + "keystoreFile");
        // Without the property, the file is .jss/keystore.p12 in the user's home directory.
        File file = path == null || path.trim().isEmpty() ? new File(System.getProperty("user.home"), ".jss/keystore.p12") : new File(path.trim());
        String password = System.getProperty(KEYSTORE_PROPERTY + "keystorePassword");
        // With no file or no password, no attempt is made to open the keystore.
        if (!file.isFile() || password == null)
        {
            return null;
        }
        try (InputStream in = new FileInputStream(file))
        {
            KeyStore keystore = KeyStore.getInstance("PKCS12");
            keystore.load(in, password.toCharArray());
            // The first alias holding an X.509 certificate is used, so the keystore's alias order
            // decides which one.
            for (String alias : Collections.list(keystore.aliases()))
            {
                if (keystore.getCertificate(alias) instanceof X509Certificate)
                {
                    return (X509Certificate) keystore.getCertificate(alias);
                }
            }
        }
        catch (Exception e)
        {
            // A keystore that fails to open is logged and treated as having no certificate.
            jamfLog.warn("Unable to read the SSL keystore " + file, e);
        }
        return null;
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public void setID(int id)
    {
        this.id = id;
    }

    @Override
    public String getName()
    {
        return humanReadableName;
    }

    /**
     * The record has a fixed name, so this does nothing.
     */
    @Override
    public void setName(String name)
    {
    }

    @Override
    public int getObjectID()
    {
        return 81;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Name", humanReadableName, false);
        return desc.toString();
    }
}
