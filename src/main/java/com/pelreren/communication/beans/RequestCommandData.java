/*
 * Holds the command-specific part of a posted request, with one field per command type. Fields are
 * read from XML through the fields, so a request fills at most the one matching its command and
 * leaves the others null.
 */
package com.pelreren.communication.beans;

/**
 * The data of a request; only the element of its command is present.
 */
public class RequestCommandData
{
    /**
     * Each field name is the XML element name, so renaming a field changes which element is read.
     */
    private HCLActionRequest hclAction;
    private JSAMCheckinRequest jsamCheckin;
    private SelfServiceVPPInvitationRequest selfServiceVPPInvitations;
    private JSSMetricsRequest jssMetrics;

    public HCLActionRequest getHclAction()
    {
        return hclAction;
    }

    public JSAMCheckinRequest getJsamCheckin()
    {
        return jsamCheckin;
    }

    public SelfServiceVPPInvitationRequest getSelfServiceVPPInvitations()
    {
        return selfServiceVPPInvitations;
    }

    public void setJssMetrics(JSSMetricsRequest jssMetrics)
    {
        this.jssMetrics = jssMetrics;
    }
}
