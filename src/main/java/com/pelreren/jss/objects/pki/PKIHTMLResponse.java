/*
 * Sends the built-in certificate authority's certificate to the client as a CA.cer download. A
 * certificate encoding failure is rethrown as CertificateAuthorityCreationException.
 */
package com.pelreren.jss.objects.pki;

import com.pelreren.jss.exceptions.security.CertificateAuthorityCreationException;
import com.pelreren.jss.security.certificateauthority.JAMFCertificateAuthority;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;

import javax.servlet.http.HttpServletResponse;

/**
 * Downloads of the server's public key infrastructure.
 */
public class PKIHTMLResponse
{
    /** Writes the built-in CA certificate (DER) to the response as a file download. */
    public static void writeCaToResponse(HttpServletResponse response) throws CertificateAuthorityCreationException, IOException
    {
        byte[] certificate;
        try
        {
            // getEncoded gives the DER bytes, which are written to the response unchanged.
            certificate = JAMFCertificateAuthority.getInstance().getCertificate().getEncoded();
        }
        catch (CertificateEncodingException e)
        {
            throw new CertificateAuthorityCreationException("Unable to encode the CA certificate", e);
        }
        response.setContentType("application/x-x509-ca-cert");
        response.setHeader("Content-Disposition", "attachment; filename=\"CA.cer\"");
        // Headers and length are set before the body is written, since the response can be
        // committed once output starts. The length is exact because the whole certificate is held
        // in one array.
        response.setContentLength(certificate.length);
        response.getOutputStream().write(certificate);
        response.flushBuffer();
    }
}
