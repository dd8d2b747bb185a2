package com.pelreren.jss.client.communication.actions.selfserviceios;

import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;

/**
 * Decides whether a Self Service iOS request may be served: it must come from a known device, and
 * be signed by that device or carry credentials that authenticate.
 */
public class SelfServiceiOSActionRequestVerifier
{
    /**
     * Holds only the static check, so it is never instantiated.
     */
    private SelfServiceiOSActionRequestVerifier()
    {
    }

    /**
     * Credentials that were sent but did not authenticate refuse the request even when it is
     * signed.
     */
    public static void verify(boolean isSignatureValid, CRUDObject device, Account user, boolean credentialsProvided) throws JSSCommunicationException
    {
        if (device == null)
        {
            throw new JSSCommunicationException("The device that sent the request is not known");
        }
        // This check runs before the signature check, so credentials that fail refuse even a
        // signed request.
        if (credentialsProvided && user == null)
        {
            throw new JSSCommunicationException("The credentials sent do not authenticate");
        }
        // A valid signature is enough on its own only when no credentials were sent. Otherwise an
        // authenticated user is required.
        if (!isSignatureValid && user == null)
        {
            throw new JSSCommunicationException("The request is neither signed by its device nor authenticated");
        }
    }
}
