package com.pelreren.jss.mdm.actions;

import com.pelreren.jss.objects.AppleMDMCapable;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/**
 * A message a device sent to the MDM server: its body, the detached signature the device made over
 * it (Mdm-Signature header), and the device it came from (null when the server does not know it).
 */
public abstract class MDMRequestAction
{
    private static final Logger jamfLog = Logger.getLogger(MDMRequestAction.class);

    private final byte[] mdmSignature;
    private final byte[] requestContent;
    private final AppleMDMCapable device;
    private final boolean verifySignature;

    protected MDMRequestAction(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, boolean verifySignature)
    {
        this.mdmSignature = mdmSignature;
        this.requestContent = requestContent;
        this.device = device;
        // When false, isSignatureValid accepts the message without reading the signature.
        this.verifySignature = verifySignature;
    }

    /**
     * Acts on the message.
     *
     * @return whether the server accepted it
     */
    public abstract boolean process(HttpServletRequest request, HttpServletResponse response);

    /**
     * Whether the message is refused when it comes from a device the server does not know.
     */
    public boolean isDeviceRequired()
    {
        return true;
    }

    public AppleMDMCapable getDevice()
    {
        return device;
    }

    /**
     * Whether the signature is a valid CMS signature over the body. Always true for messages that
     * do not ask for verification.
     */
    @SuppressWarnings("unchecked")
    public boolean isSignatureValid()
    {
        if (!verifySignature)
        {
            return true;
        }
        try
        {
            // The signature is detached: the body is supplied here, not taken from the signature.
            CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(requestContent), mdmSignature);
            for (SignerInformation signer : signed.getSignerInfos().getSigners())
            {
                // Each signer's certificate must be embedded in the signature; a signer without
                // one fails the whole message.
                Collection<X509CertificateHolder> certificates = signed.getCertificates().getMatches(signer.getSID());
                if (certificates.isEmpty() || !signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificates.iterator().next())))
                {
                    return false;
                }
            }
            // With no signers the loop checks nothing, so an empty signer set must be refused
            // here.
            return !signed.getSignerInfos().getSigners().isEmpty();
        }
        catch (Exception e)
        {
            jamfLog.debug("Unreadable MDM signature", e);
            return false;
        }
    }
}
