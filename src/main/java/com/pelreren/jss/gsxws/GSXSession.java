package com.pelreren.jss.gsxws;

/**
 * An open session with the GSX service, named by the ID the service gave at log-in.
 */
public class GSXSession
{
    private final String sessionId;

    /**
     * Package-private, so sessions come from this package through openSession.
     */
    GSXSession(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public String getSessionId()
    {
        return sessionId;
    }
}
