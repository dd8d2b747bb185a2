/*
 * Holds one directory server's connection settings and the attribute names its user fields are
 * read from, and opens JNDI connections to it. As a CRUDObject, init() sets its privilege and
 * display names, and create, read, update and delete hand the object to the LDAPServerHelper
 * singleton, which stores it. The field defaults hold for a new server until the helper or the
 * admin form overwrites them.
 */
package com.pelreren.jss.objects.system.ldap;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * A directory server that users are looked up in, with the attributes that hold each user
 * field.
 */
public class LDAPServer extends CRUDObject
{
    private int id = -1;
    private String name = "";
    private String hostname = "";
    /**
     * 389 is the standard LDAP port. Turning on useSSL does not change this default.
     */
    private int port = 389;
    private boolean useSSL = false;
    private String bindDN = "";
    private String bindPassword = "";
    private String searchBase = "";
    /**
     * These five fields name the LDAP attributes read for username, real name, email, phone and
     * position. An empty name makes that field read as an empty string in the lookups.
     */
    private String usernameAttribute = "uid";
    private String realnameAttribute = "cn";
    private String emailAttribute = "mail";
    private String phoneAttribute = "telephoneNumber";
    private String positionAttribute = "title";
    /** The LDAP proxy connection the server is reached through, -1 for none. */
    private Integer lpsConnectionSettingsId = -1;

    public LDAPServer()
    {
        // Runs init(), so every new object carries its privilege names.
        init();
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create LDAP Servers";
        privilegeRead = "Read LDAP Servers";
        privilegeUpdate = "Update LDAP Servers";
        privilegeDelete = "Delete LDAP Servers";
        humanReadableName = "LDAP Server";
        humanReadableNamePlural = "LDAP Servers";
    }

    /** Opens a connection bound with the server's account, anonymous when it has none. */
    public DirContext connect() throws NamingException
    {
        // The caller owns the returned context and must close it, as LDAPLookupHelper does in its
        // finally blocks.
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // The scheme is ldaps when useSSL is set and ldap otherwise, followed by the host and
        // port.
        env.put(Context.PROVIDER_URL, (useSSL ? "ldaps://" : "ldap://") + hostname + ":" + port);
        // This is the connect timeout of the JDK LDAP provider, in milliseconds. An unreachable
        // host fails with a NamingException after 15 seconds instead of waiting for the system
        // default.
        env.put("com.sun.jndi.ldap.connect.timeout", "15000");
        // A null or empty bind DN leaves out the security settings, so the bind is anonymous. A
        // null password is sent as an empty one.
        if (bindDN != null && !bindDN.isEmpty())
        {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, bindDN);
            env.put(Context.SECURITY_CREDENTIALS, bindPassword == null ? "" : bindPassword);
        }
        return new InitialDirContext(env);
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public void setID(int id)
    {
        this.id = id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    public String getHostname()
    {
        return hostname;
    }

    public void setHostname(String hostname)
    {
        this.hostname = hostname;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public boolean isUseSSL()
    {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL)
    {
        this.useSSL = useSSL;
    }

    public String getBindDN()
    {
        return bindDN;
    }

    public void setBindDN(String bindDN)
    {
        this.bindDN = bindDN;
    }

    public String getBindPassword()
    {
        return bindPassword;
    }

    public void setBindPassword(String bindPassword)
    {
        this.bindPassword = bindPassword;
    }

    public String getSearchBase()
    {
        return searchBase;
    }

    public void setSearchBase(String searchBase)
    {
        this.searchBase = searchBase;
    }

    public String getUsernameAttribute()
    {
        return usernameAttribute;
    }

    public void setUsernameAttribute(String usernameAttribute)
    {
        this.usernameAttribute = usernameAttribute;
    }

    public String getRealnameAttribute()
    {
        return realnameAttribute;
    }

    public void setRealnameAttribute(String realnameAttribute)
    {
        this.realnameAttribute = realnameAttribute;
    }

    public String getEmailAttribute()
    {
        return emailAttribute;
    }

    public void setEmailAttribute(String emailAttribute)
    {
        this.emailAttribute = emailAttribute;
    }

    public String getPhoneAttribute()
    {
        return phoneAttribute;
    }

    public void setPhoneAttribute(String phoneAttribute)
    {
        this.phoneAttribute = phoneAttribute;
    }

    public String getPositionAttribute()
    {
        return positionAttribute;
    }

    public void setPositionAttribute(String positionAttribute)
    {
        this.positionAttribute = positionAttribute;
    }

    /**
     * Returns the same flag as isUseSSL(). The admin form uses this name when comparing the stored
     * address.
     */
    public boolean isSsl()
    {
        return useSSL;
    }

    public Integer getLpsConnectionSettingsId()
    {
        return lpsConnectionSettingsId;
    }

    public void setLpsConnectionSettingsId(Integer lpsConnectionSettingsId)
    {
        this.lpsConnectionSettingsId = lpsConnectionSettingsId;
    }

    @Override
    public boolean create(Account user)
    {
        return LDAPServerHelper.getInstance().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        // Loads a new object by this object's ID and leaves this one unchanged.
        return LDAPServerHelper.getInstance().read(id, user);
    }

    @Override
    public boolean update(Account user)
    {
        return LDAPServerHelper.getInstance().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return LDAPServerHelper.getInstance().delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        return 57;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        // The description lists the name, host with port, SSL and search base. The bind DN and
        // password are not written.
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Name", name, false);
        desc.addAttribute("Hostname", hostname + ":" + port, false);
        desc.addAttribute("Use SSL", useSSL);
        desc.addAttribute("Search Base", searchBase, false);
        return desc.toString();
    }
}
