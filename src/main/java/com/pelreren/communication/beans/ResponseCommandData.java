/*
 * Holds the command-specific part of an answer. A handler fills only the field for its command
 * through that field's setter. The bean is written to XML through its fields, and JAXB leaves out
 * null fields, so the answer holds only the element that was set.
 */
package com.pelreren.communication.beans;

/**
 * The data of an answer; only the element of its command is present.
 */
public class ResponseCommandData
{
    /**
     * Each field name becomes the element name in the written XML, so renaming one changes what
     * clients receive.
     */
    private FileVaultInformationResponse fileVaultInformation;
    private HCLActionResponse hclAction;
    private JSAMCheckinResponse jsamCheckin;
    private SelfServiceVPPInvitationResponse selfServiceVPPInvitations;

    public void setFileVaultInformation(FileVaultInformationResponse fileVaultInformation)
    {
        this.fileVaultInformation = fileVaultInformation;
    }

    public void setHclAction(HCLActionResponse hclAction)
    {
        this.hclAction = hclAction;
    }

    public void setJsamCheckin(JSAMCheckinResponse jsamCheckin)
    {
        this.jsamCheckin = jsamCheckin;
    }

    public void setSelfServiceVPPInvitations(SelfServiceVPPInvitationResponse selfServiceVPPInvitations)
    {
        this.selfServiceVPPInvitations = selfServiceVPPInvitations;
    }
}
