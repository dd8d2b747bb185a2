/*
 * Maps one row of lps_connection_settings: the address and port the proxy binds to, the address
 * and port of the LDAP server, and whether LDAPS is used. Ports and the LDAPS flag are wrapper
 * types, so each is null when not set and is then stored as NULL rather than 0 or false.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * How the LDAP proxy binds and which LDAP server it forwards to.
 */
@Entity
@Table(name = "lps_connection_settings")
public class LpsConnectionSettingsEntity extends AbstractEntity
{
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "lps_connection_settings_id")
    private Integer id;

    @Column(name = "lps_bind_address")
    private String lpsBindAddress;

    /**
     * No range check here; any Integer, including null or a value outside 0 to 65535, is stored as
     * given.
     */
    @Column(name = "lps_bind_port")
    private Integer lpsBindPort;

    @Column(name = "ldap_server_address")
    private String ldapServerAddress;

    @Column(name = "ldap_server_port")
    private Integer ldapServerPort;

    @Column(name = "ldaps")
    private Boolean ldaps;

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public String getLpsBindAddress()
    {
        return lpsBindAddress;
    }

    public void setLpsBindAddress(String lpsBindAddress)
    {
        // Kept as a string after the check, so either a host name or an IP address fits.
        this.lpsBindAddress = checkStringForUnicodeCompliance(lpsBindAddress);
    }

    public Integer getLpsBindPort()
    {
        return lpsBindPort;
    }

    public void setLpsBindPort(Integer lpsBindPort)
    {
        this.lpsBindPort = lpsBindPort;
    }

    public String getLdapServerAddress()
    {
        return ldapServerAddress;
    }

    public void setLdapServerAddress(String ldapServerAddress)
    {
        this.ldapServerAddress = checkStringForUnicodeCompliance(ldapServerAddress);
    }

    public Integer getLdapServerPort()
    {
        return ldapServerPort;
    }

    public void setLdapServerPort(Integer ldapServerPort)
    {
        this.ldapServerPort = ldapServerPort;
    }

    /**
     * Returns the Boolean as is, so a caller assigning it to a boolean gets a NullPointerException
     * when the flag was never set.
     */
    public Boolean isLdaps()
    {
        return ldaps;
    }

    public void setLdaps(Boolean ldaps)
    {
        this.ldaps = ldaps;
    }
}
