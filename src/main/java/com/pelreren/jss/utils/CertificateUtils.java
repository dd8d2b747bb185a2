package com.pelreren.jss.utils;

import com.pelreren.jss.objects.mobiledevice.MobileDevice;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

public class CertificateUtils
{
    private static final Logger jamfLog = Logger.getLogger(CertificateUtils.class);

    /**
     * @return the X.509 certificate in DER bytes, or null when the bytes are missing or hold no
     *         DER certificate
     */
    public static X509Certificate byteToCert(byte[] der)
    {
        // A DER certificate begins with the ASN.1 SEQUENCE tag 0x30. Anything else, such as Base64
        // text, is turned away before parsing.
        if (der == null || der.length == 0 || der[0] != 0x30)
        {
            return null;
        }
        try
        {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        }
        catch (CertificateException | ClassCastException e)
        {
            return null;
        }
    }

    /**
     * Reads a device certificate kept in the older text form: the certificate as Base64 text, with
     * or without the PEM BEGIN/END lines. Returns null when the bytes hold no such certificate.
     */
    public static X509Certificate createLegacyMobileDeviceCertificate(byte[] contents, MobileDevice device)
    {
        if (contents == null || contents.length == 0)
        {
            return null;
        }
        // Dropping the PEM lines and all whitespace turns wrapped Base64 into one string for the
        // decoder.
        String text = new String(contents, EncodingUtils.DEFAULT_CHARSET).replaceAll("-----(BEGIN|END) CERTIFICATE-----", "").replaceAll("\\s", "");
        try
        {
            // Text that decodes but is not a DER certificate gives null through byteToCert,
            // without the log line below.
            return byteToCert(EncodingUtils.base64Decode(text));
        }
        catch (IllegalArgumentException e)
        {
            // device is used only in this message, and only when decoding fails.
            jamfLog.debug("Stored certificate of mobile device " + device.getID() + " is not in the text form");
            return null;
        }
    }
}
