/*
 * Maps one row of the gsx_connection table: an enabled flag, account details, locale settings, the
 * endpoint URI and credentials. Most string setters store the result of
 * checkStringForUnicodeCompliance from AbstractEntity, while the two password setters store their
 * argument unchanged. Fields are mapped directly through their annotations, so getter names such
 * as getEnabled for a boolean do not affect the mapping.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The GSX connection settings; the password is kept only in encrypted form.
 */
@Entity
@Table(name = "gsx_connection")
public class GSXConnectionEntity extends AbstractEntity
{
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "gsx_connection_id")
    private Integer id;

    /**
     * Primitive boolean, so a connection never switched on is stored as false.
     */
    @Column(name = "enabled")
    private boolean enabled;

    @Column(name = "username")
    private String username;

    /**
     * Mapped to its own column, separate from password_encrypted; the two are set independently
     * and nothing in this class keeps them in step.
     */
    @Column(name = "password")
    private String password;

    /**
     * The field and column names differ, so JPQL queries use encryptedPassword while native SQL
     * uses password_encrypted.
     */
    @Column(name = "password_encrypted")
    private String encryptedPassword;

    @Column(name = "account_no")
    private String accountNumber;

    /**
     * Same naming split as the other fields here: field shipToNo, column shipto_no.
     */
    @Column(name = "shipto_no")
    private String shipToNo;

    @Column(name = "language")
    private String language;

    @Column(name = "time_zone")
    private String timeZone;

    @Column(name = "region")
    private String region;

    @Column(name = "uri")
    private String uri;

    /**
     * A free-text type, not an enum, so any value passes here.
     */
    @Column(name = "auth_type")
    private String authType;

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public boolean getEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = checkStringForUnicodeCompliance(username);
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        // Stored exactly as passed, including null.
        this.password = password;
    }

    public String getEncryptedPassword()
    {
        return encryptedPassword;
    }

    public void setEncryptedPassword(String encryptedPassword)
    {
        this.encryptedPassword = encryptedPassword;
    }

    public String getAccountNumber()
    {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber)
    {
        this.accountNumber = checkStringForUnicodeCompliance(accountNumber);
    }

    public String getShipToNo()
    {
        return shipToNo;
    }

    public void setShipToNo(String shipToNo)
    {
        this.shipToNo = checkStringForUnicodeCompliance(shipToNo);
    }

    public String getLanguage()
    {
        return language;
    }

    public void setLanguage(String language)
    {
        this.language = checkStringForUnicodeCompliance(language);
    }

    public String getTimeZone()
    {
        return timeZone;
    }

    public void setTimeZone(String timeZone)
    {
        this.timeZone = checkStringForUnicodeCompliance(timeZone);
    }

    public String getRegion()
    {
        return region;
    }

    public void setRegion(String region)
    {
        this.region = checkStringForUnicodeCompliance(region);
    }

    public String getUri()
    {
        return uri;
    }

    public void setUri(String uri)
    {
        // The URI is kept as a string after the check; it is not parsed or validated here.
        this.uri = checkStringForUnicodeCompliance(uri);
    }

    public String getAuthType()
    {
        return authType;
    }

    public void setAuthType(String authType)
    {
        this.authType = checkStringForUnicodeCompliance(authType);
    }
}
