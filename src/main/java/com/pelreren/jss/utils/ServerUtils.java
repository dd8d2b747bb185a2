package com.pelreren.jss.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

public class ServerUtils
{
    private static final Logger jamfLog = Logger.getLogger(ServerUtils.class);

    private static final String PROPERTY_PREFIX = "com.pelreren.jss.utils.ServerUtils.";
    private static final long CERTIFICATE_DAYS = 3650L;

    /**
     * Debug switches, each set with the JVM property com.pelreren.jss.utils.ServerUtils.NAME=true.
     */
    public enum DebugOptions
    {
        DebugOn
    }

    public static boolean getJAMFDebugOption(DebugOptions option)
    {
        // Only "true", in any case, turns an option on. An unset property or any other text means
        // off.
        return Boolean.parseBoolean(System.getProperty(PROPERTY_PREFIX + option.name()));
    }

    /**
     * @return the absolute path of a file given relative to the web application's root folder
     *         (the folder holding WEB-INF), such as "WEB-INF/xml/mobileDeviceModels.xml"
     */
    public static String getPathOfFile(String relativePath)
    {
        return new File(getWebappRoot(), relativePath).getAbsolutePath();
    }

    /**
     * The root is the running web application's folder; before the Spring context is up it is
     * found from where this class was loaded (WEB-INF/classes or a jar in WEB-INF/lib), and
     * outside a web application the working folder is used.
     */
    private static File getWebappRoot()
    {
        WebApplicationContext context = ContextLoader.getCurrentWebApplicationContext();
        // getRealPath gives null when the application is not unpacked to a folder; the
        // class-location search follows.
        String realPath = context == null || context.getServletContext() == null ? null : context.getServletContext().getRealPath("/");
        if (realPath != null)
        {
            return new File(realPath);
        }
        try
        {
            // This class sits in WEB-INF/classes or in a jar under WEB-INF/lib. Walking up to
            // WEB-INF and taking its parent gives the root.
            File dir = new File(ServerUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; dir != null; dir = dir.getParentFile())
            {
                if (dir.getName().equals("WEB-INF"))
                {
                    return dir.getParentFile();
                }
            }
        }
        catch (URISyntaxException | SecurityException | NullPointerException e)
        {
            // A missing code source or location shows up as NullPointerException.
            jamfLog.debug("Unable to find the web application folder", e);
        }
        // Relative paths then resolve against wherever the JVM was started.
        return new File(".");
    }

    /**
     * Replaces the server's SSL keystore with a new one holding a new 2048 bit RSA key and a
     * self-signed certificate for this host, valid for ten years. The keystore (PKCS12) is the
     * file named by the JVM property com.pelreren.jss.utils.ServerUtils.keystoreFile, by default
     * ~/.jss/keystore.p12, protected by the password in ...ServerUtils.keystorePassword.
     *
     * @return true when the new keystore was written
     */
    public static boolean createNewKeystore()
    {
        String password = System.getProperty(PROPERTY_PREFIX + "keystorePassword");
        if (password == null || password.isEmpty())
        {
            jamfLog.error("No keystore password is set (" + PROPERTY_PREFIX + "keystorePassword)");
            return false;
        }
        String path = System.getProperty(PROPERTY_PREFIX + "keystoreFile");
        // A blank property counts as unset.
        File file = path == null || path.trim().isEmpty() ? new File(System.getProperty("user.home"), ".jss/keystore.p12") : new File(path.trim());
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, SecurityUtils.getSecureRandom());
            KeyPair keyPair = generator.generateKeyPair();

            // The certificate names only the canonical host name, so clients using another name
            // see a name mismatch.
            X500Name name = new X500Name("CN=" + InetAddress.getLocalHost().getCanonicalHostName());
            long now = System.currentTimeMillis();
            // The serial number is the creation time in ms. The validity is 3650 × 86 400 000 =
            // 315 360 000 000 ms; the L suffixes keep the product in long, which would overflow an
            // int.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now),
                    new Date(now + CERTIFICATE_DAYS * 24L * 3600L * 1000L), name, keyPair.getPublic());
            // The BouncyCastle provider is registered here if needed.
            X509Certificate certificate = new JcaX509CertificateConverter().setProvider(SecurityUtils.getBouncyCastleProvider())
                    .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // A keystore must be loaded, here as empty, before entries can be set.
            keyStore.load(null, null);
            // One password protects both the "tomcat" key entry and the file.
            keyStore.setKeyEntry("tomcat", keyPair.getPrivate(), password.toCharArray(), new Certificate[] { certificate });

            File dir = file.getAbsoluteFile().getParentFile();
            // A missing parent folder is created. If that fails, nothing is written.
            if (dir != null && !dir.isDirectory() && !dir.mkdirs())
            {
                jamfLog.error("Unable to create " + dir);
                return false;
            }
            // The existing file is overwritten in place.
            try (OutputStream out = new FileOutputStream(file))
            {
                keyStore.store(out, password.toCharArray());
            }
            return true;
        }
        catch (Exception e)
        {
            // Any failure is logged and reported as false; callers get no exception.
            jamfLog.error("Unable to create a new SSL keystore", e);
            return false;
        }
    }
}
