/*
 * Pairs a local bind address and port with an LDAP server address and port, plus an ldaps flag.
 * Every field is a boxed type, so any field not set stays null.
 */
package com.pelreren.communication.beans;

/**
 * One LDAP proxy listener as sent on the wire.
 */
public class JSAMLpsConnectionSettings
{
    private String lpsBindAddress;
    private Integer lpsBindPort;
    private String ldapServerAddress;
    private Integer ldapServerPort;
    private Boolean ldaps;

    public void setLpsBindAddress(String lpsBindAddress)
    {
        this.lpsBindAddress = lpsBindAddress;
    }

    public void setLpsBindPort(Integer lpsBindPort)
    {
        this.lpsBindPort = lpsBindPort;
    }

    public void setLdapServerAddress(String ldapServerAddress)
    {
        this.ldapServerAddress = ldapServerAddress;
    }

    public void setLdapServerPort(Integer ldapServerPort)
    {
        this.ldapServerPort = ldapServerPort;
    }

    public void setLdaps(Boolean ldaps)
    {
        this.ldaps = ldaps;
    }
}
