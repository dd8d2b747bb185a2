/*
 * Stands in for Restlet's org.restlet.data.ChallengeResponse (the Restlet framework is not served
 * by any registry here): the user name and password of an HTTP basic Authorization header.
 */
package org.restlet.data;

public class ChallengeResponse
{
    private final String identifier;
    private final char[] secret;

    public ChallengeResponse(String identifier, char[] secret)
    {
        this.identifier = identifier;
        this.secret = secret;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public char[] getSecret()
    {
        return secret;
    }
}
