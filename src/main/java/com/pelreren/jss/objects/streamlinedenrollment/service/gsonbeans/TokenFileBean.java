package com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans;

/**
 * The server token file of the enrollment program (JSON read with Gson): the OAuth credentials
 * of one account. Field names are the file's keys.
 */
public class TokenFileBean
{
    /**
     * Gson fills these fields by name, so renaming one stops that key being read. A key missing
     * from the file leaves its field null.
     */
    private String consumer_key;
    private String consumer_secret;
    private String access_token;
    private String access_secret;

    public String getConsumer_key()
    {
        return consumer_key;
    }

    public String getConsumer_secret()
    {
        return consumer_secret;
    }

    public String getAccess_token()
    {
        return access_token;
    }

    public String getAccess_secret()
    {
        return access_secret;
    }
}
