/*
 * A plain holder for the hardware service exchange connection settings, with one getter and setter
 * per field and no checks or side effects. Each field starts at its Java default, false or null,
 * until it is set.
 */
package com.pelreren.jss.objects.globalmanagement.gsxconnection;

/**
 * The connection to the hardware service exchange (a row of gsx_connection); the password is the
 * plain one, encrypted only in the stored entity.
 */
public class GSXConnection
{
    /**
     * False by default, so a freshly built object describes a disabled connection.
     */
    private boolean enableGSX;
    private String timeZone;
    private String shipToNo;
    private String uri;
    private String region;
    private String languageCode;
    private String userName;
    /**
     * getPassword returns exactly what setPassword was given; nothing in this class masks or
     * encrypts it.
     */
    private String password;
    private String serviceAccountNo;
    /**
     * Null until set. The enum is stored by constant name, so renaming PASSWORD or CERTIFICATE
     * changes how existing rows map back to it.
     */
    private GSXAuthType authType;

    public boolean isEnableGSX()
    {
        return enableGSX;
    }

    public void setEnableGSX(boolean enableGSX)
    {
        this.enableGSX = enableGSX;
    }

    public String getTimeZone()
    {
        return timeZone;
    }

    public void setTimeZone(String timeZone)
    {
        this.timeZone = timeZone;
    }

    public String getShipToNo()
    {
        return shipToNo;
    }

    public void setShipToNo(String shipToNo)
    {
        this.shipToNo = shipToNo;
    }

    public String getUri()
    {
        return uri;
    }

    public void setUri(String uri)
    {
        this.uri = uri;
    }

    public String getRegion()
    {
        return region;
    }

    public void setRegion(String region)
    {
        this.region = region;
    }

    public String getLanguageCode()
    {
        return languageCode;
    }

    public void setLanguageCode(String languageCode)
    {
        this.languageCode = languageCode;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getServiceAccountNo()
    {
        return serviceAccountNo;
    }

    public void setServiceAccountNo(String serviceAccountNo)
    {
        this.serviceAccountNo = serviceAccountNo;
    }

    public GSXAuthType getAuthType()
    {
        return authType;
    }

    public void setAuthType(GSXAuthType authType)
    {
        this.authType = authType;
    }
}
