package com.pelreren.jss.sso.saml.group;

/**
 * A group the identity provider says a signed-in user belongs to.
 */
public class SamlUserGroup
{
    private final String groupName;

    public SamlUserGroup(String groupName)
    {
        // The factory passes a trimmed, non-blank attribute value or the RDN value taken from it.
        this.groupName = groupName;
    }

    public String getGroupName()
    {
        return groupName;
    }
}
