/*
 * Holds one enrollment program account in memory, filled either with empty defaults by the
 * no-argument constructor or from a result row, where the two secret columns are decrypted through
 * PasswordService on the way in. The instance lends its credentials to an OAuthorizer, which it
 * creates lazily and shares among callers, and it reports how close its access token is to expiry.
 * Create, read, update and delete each build a fresh DeviceEnrollmentProgramInstanceHelper and
 * hand it this object or its ID. The privilege and display names used for these operations are set
 * by init.
 */
package com.pelreren.jss.objects.streamlinedenrollment;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.certificate.Certificate;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.OAuthorizer;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.PasswordService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

/**
 * A device enrollment program account, a row of device_enrollment_program_instances: the server
 * token (OAuth consumer key/secret and access token/secret, the secrets stored encrypted), the
 * organization it belongs to and the device fetch cursor.
 */
public class DeviceEnrollmentProgramInstance extends CRUDObject
{
    /**
     * Starts at -1 and is replaced by the row constructor or setID; read passes whatever value is
     * here to the helper.
     */
    private int id = -1;
    private String name = "";
    private String serverName = "";
    private String serverUuid = "";
    private String adminId = "";
    private String orgName = "";
    private String orgEmail = "";
    private String orgPhone = "";
    private String orgAddress = "";
    private String consumerKey = "";
    private String consumerSecret = "";
    private String accessToken = "";
    private String accessSecret = "";
    /**
     * Defaults to the moment of construction, so a new instance reports 0 days until expiry until
     * a real date is set.
     */
    private Calendar accessTokenExpiry = new GregorianCalendar();
    private String uploadedTokenName = "";
    /**
     * Cursor, cursor date and last full fetch time are filled only by the row constructor and have
     * no setters, so otherwise they stay at "" and 0.
     */
    private String cursor = "";
    private long cursorDate;
    private long lastFullFetchDevices;
    /**
     * Not read from the row; it stays an empty Certificate until setSupervisionIdentity is called.
     */
    private Certificate supervisionIdentity = new Certificate();
    /**
     * Null until getOAuthorizer creates one or the row constructor is given one.
     */
    private OAuthorizer oAuthorizer;

    public DeviceEnrollmentProgramInstance()
    {
        // Sets the privilege and display names; field values keep their initializer defaults.
        init();
    }

    public DeviceEnrollmentProgramInstance(ResultSet rs) throws SQLException
    {
        // Passes no authorizer, so getOAuthorizer builds one on first use.
        this(rs, null);
    }

    /**
     * Reads the instance from its row; a given authorizer (holding a session token) is kept.
     */
    public DeviceEnrollmentProgramInstance(ResultSet rs, OAuthorizer oAuthorizer) throws SQLException
    {
        // Runs before the columns are read so the names are set even for row-built instances; a
        // missing column throws SQLException before the object is usable.
        init();
        id = rs.getInt("device_enrollment_program_instance_id");
        name = rs.getString("name");
        serverName = rs.getString("server_name");
        serverUuid = rs.getString("server_uuid");
        adminId = rs.getString("admin_id");
        orgName = rs.getString("org_name");
        orgEmail = rs.getString("org_email");
        orgPhone = rs.getString("org_phone");
        orgAddress = rs.getString("org_address");
        consumerKey = rs.getString("consumer_key");
        // Only the encrypted form is stored, so both secrets pass through PasswordService here and
        // are held in plain form in memory.
        consumerSecret = PasswordService.decrypt(rs.getString("consumer_secret_encrypted"));
        accessToken = rs.getString("access_token");
        accessSecret = PasswordService.decrypt(rs.getString("access_secret_encrypted"));
        // Sets the time on the Calendar made by the field initializer instead of replacing that
        // object.
        accessTokenExpiry.setTimeInMillis(rs.getLong("access_token_expiry_date_epoch"));
        uploadedTokenName = rs.getString("uploaded_token_name");
        cursor = rs.getString("request_cursor");
        cursorDate = rs.getLong("request_cursor_epoch");
        lastFullFetchDevices = rs.getLong("last_full_fetch_devices_epoch");
        // May be null; getOAuthorizer then creates one on demand.
        this.oAuthorizer = oAuthorizer;
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create Device Enrollment Program";
        privilegeRead = "Read Device Enrollment Program";
        privilegeUpdate = "Update Device Enrollment Program";
        privilegeDelete = "Delete Device Enrollment Program";
        humanReadableName = "Device Enrollment Program Instance";
        humanReadableNamePlural = "Device Enrollment Program Instances";
        // Unlike the two prestage classes, this object is marked site aware.
        siteAware = true;
    }

    /**
     * The authorizer that holds this instance's session token with the enrollment service; made
     * on first use.
     */
    public synchronized OAuthorizer getOAuthorizer()
    {
        // The method is synchronized, so two threads cannot both see null here and create two
        // authorizers that would each fetch their own session token.
        if (oAuthorizer == null)
        {
            // The authorizer keeps a reference to this instance and reads its keys and secrets
            // each time it signs, so later setter calls affect the next token fetch.
            oAuthorizer = new OAuthorizer(this);
        }
        return oAuthorizer;
    }

    /**
     * Whole days until the access token expires; 0 or less once it has.
     */
    public long getDaysUntilAccessTokenExpires()
    {
        // Truncates toward zero: with expiry 36 hours ahead the difference is 129,600,000 ms,
        // giving 1. With expiry 12 hours past it is -43,200,000 ms, giving 0. So the value turns
        // negative only after a full day past expiry.
        return TimeUnit.MILLISECONDS.toDays(accessTokenExpiry.getTimeInMillis() - System.currentTimeMillis());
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

    public String getServerName()
    {
        return serverName;
    }

    public void setServerName(String serverName)
    {
        this.serverName = serverName;
    }

    public String getServerUuid()
    {
        return serverUuid;
    }

    public String getAdminId()
    {
        return adminId;
    }

    public String getOrgName()
    {
        return orgName;
    }

    public void setOrgName(String orgName)
    {
        this.orgName = orgName;
    }

    public String getOrgEmail()
    {
        return orgEmail;
    }

    public String getOrgPhone()
    {
        return orgPhone;
    }

    public String getOrgAddress()
    {
        return orgAddress;
    }

    public String getConsumerKey()
    {
        return consumerKey;
    }

    public void setConsumerKey(String consumerKey)
    {
        this.consumerKey = consumerKey;
    }

    public String getConsumerSecret()
    {
        return consumerSecret;
    }

    public void setConsumerSecret(String consumerSecret)
    {
        this.consumerSecret = consumerSecret;
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    public void setAccessToken(String accessToken)
    {
        this.accessToken = accessToken;
    }

    public String getAccessSecret()
    {
        return accessSecret;
    }

    public void setAccessSecret(String accessSecret)
    {
        this.accessSecret = accessSecret;
    }

    public Calendar getAccessTokenExpiry()
    {
        return accessTokenExpiry;
    }

    public void setAccessTokenExpiry(Calendar accessTokenExpiry)
    {
        this.accessTokenExpiry = accessTokenExpiry;
    }

    public String getUploadedTokenName()
    {
        return uploadedTokenName;
    }

    public String getCursor()
    {
        return cursor;
    }

    public long getCursorDate()
    {
        return cursorDate;
    }

    public long getLastFullFetchDevices()
    {
        return lastFullFetchDevices;
    }

    public Certificate getSupervisionIdentity()
    {
        return supervisionIdentity;
    }

    public void setSupervisionIdentity(Certificate supervisionIdentity)
    {
        this.supervisionIdentity = supervisionIdentity;
    }

    @Override
    public boolean create(Account user)
    {
        // Each operation builds a new helper instead of keeping one on the object.
        return new DeviceEnrollmentProgramInstanceHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        // Returns a separate object read by this ID; this instance is not refreshed.
        return new DeviceEnrollmentProgramInstanceHelper().read(id, user);
    }

    @Override
    public boolean update(Account user)
    {
        return new DeviceEnrollmentProgramInstanceHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new DeviceEnrollmentProgramInstanceHelper().delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        // Constant type number returned for every instance of this class.
        return 311;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        // Only the name and server name are written, so keys, tokens and secrets stay out of the
        // description.
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Name", name, false);
        desc.addAttribute("Server Name", serverName, false);
        return desc.toString();
    }
}
