/*
 * Holds one LDAP proxy connection: the address and port the proxy binds to, and the LDAP server it
 * forwards to, with a flag for LDAPS. Each setter rejects null through Guava's
 * Preconditions.checkNotNull, which throws NullPointerException. A value that has been set can
 * therefore never be reset to null.
 */
package com.pelreren.jss.objects.jsam.lpsserversettings;

import com.google.common.base.Preconditions;

public class LpsConnectionSettings {

    private Integer id;
    private String lpsBindAddress;
    private Integer lpsBindPort;
    private String ldapServerAddress;
    private Integer ldapServerPort;
    /**
     * Defaults to false, so isLdaps returns a non-null value even if setLdaps is never called.
     */
    private Boolean ldaps = Boolean.FALSE;

    /**
     * Leaves id null. There is no id setter, so only the other constructor can assign one.
     */
    public LpsConnectionSettings() {
    }

    public LpsConnectionSettings(Integer id) {
        // A null id fails here immediately with NullPointerException, rather than leaving an
        // object without an id.
        this.id = Preconditions.checkNotNull(id, "Id should not be null");
    }

    public Integer getId() {
        return id;
    }

    public String getLpsBindAddress() {
        return lpsBindAddress;
    }

    public void setLpsBindAddress(String lpsBindAddress) {
        this.lpsBindAddress = Preconditions.checkNotNull(lpsBindAddress, "LPS bind address should not be null");
    }

    public Integer getLpsBindPort() {
        return lpsBindPort;
    }

    public void setLpsBindPort(Integer lpsBindPort) {
        this.lpsBindPort = Preconditions.checkNotNull(lpsBindPort, "LPS bind port should not be null");
    }

    public String getLdapServerAddress() {
        return ldapServerAddress;
    }

    public void setLdapServerAddress(String ldapServerAddress) {
        this.ldapServerAddress = Preconditions.checkNotNull(ldapServerAddress, "LDAP server address should not be null");
    }

    public Integer getLdapServerPort() {
        return ldapServerPort;
    }

    public void setLdapServerPort(Integer ldapServerPort) {
        this.ldapServerPort = Preconditions.checkNotNull(ldapServerPort, "LDAP server port should not be null");
    }

    public Boolean isLdaps() {
        return ldaps;
    }

    public void setLdaps(Boolean ldaps) {
        this.ldaps = Preconditions.checkNotNull(ldaps, "LDAPS should not be null");
    }

}
