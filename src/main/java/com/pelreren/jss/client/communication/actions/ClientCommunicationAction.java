package com.pelreren.jss.client.communication.actions;

import com.pelreren.communication.beans.RequestContent;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.user.Account;

import java.util.List;

/**
 * Serves the client communication requests of one command (see ActionMapping). The servlet fills
 * in the request, the device that sent it and the account its credentials authenticate, checks
 * the request through verifyContent, then asks processContent for the answers.
 */
public abstract class ClientCommunicationAction
{
    /**
     * The servlet sets these before anything else runs: the request, the response addressed to its
     * sender, the device, and, when an Authorization header is sent, the credentials flag and
     * user. It then calls verifyContent, and processContent only if verifyContent did not throw. A
     * JSSCommunicationException from verifyContent becomes a 401, and one from processContent
     * becomes a 400.
     */
    private RequestContent requestContent;
    private ResponseContent responseContent;
    /**
     * Null when the request names no known device of its type.
     */
    private CRUDObject device;
    private Account user;
    private boolean credentialsProvided;

    /**
     * @return the answers to send back; none when the request needs no answer
     */
    public abstract List<ResponseContent> processContent() throws JSSCommunicationException;

    /**
     * Refuses a request that may not be served, by throwing.
     *
     * @param isSignatureValid whether the request carried a valid signature of its device
     */
    public abstract void verifyContent(boolean isSignatureValid) throws JSSCommunicationException;

    /**
     * @return whether a request without a valid signature is refused before it is verified
     */
    public abstract boolean isValidSignatureRequired();

    public RequestContent getRequestContent()
    {
        return requestContent;
    }

    public void setRequestContent(RequestContent requestContent)
    {
        this.requestContent = requestContent;
    }

    /**
     * @return the answer under construction, addressed to the sending device
     */
    public ResponseContent getResponseContent()
    {
        return responseContent;
    }

    public void setResponseContent(ResponseContent responseContent)
    {
        this.responseContent = responseContent;
    }

    /**
     * @return the sending device (a mobile device, computer or infrastructure manager), typed as
     *         the caller needs it
     */
    @SuppressWarnings("unchecked")
    public <D extends CRUDObject & ManagementShell> D getDevice()
    {
        // The cast is unchecked. A caller asking for the wrong type fails with ClassCastException
        // at its own assignment, not here.
        return (D) device;
    }

    public <D extends CRUDObject & ManagementShell> void setDevice(D device)
    {
        this.device = device;
    }

    /**
     * @return the account the request's credentials authenticate, or null
     */
    public Account getUser()
    {
        // Null also when no credentials were sent; isCredentialsProvided tells the two cases
        // apart.
        return user;
    }

    public void setUser(Account user)
    {
        this.user = user;
    }

    /**
     * @return whether the request carried credentials, valid or not
     */
    public boolean isCredentialsProvided()
    {
        return credentialsProvided;
    }

    public void setCredentialsProvided(boolean credentialsProvided)
    {
        this.credentialsProvided = credentialsProvided;
    }
}
