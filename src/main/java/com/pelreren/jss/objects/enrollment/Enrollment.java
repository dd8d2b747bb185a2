/*
 * Holds the single user-initiated enrollment settings record: macOS, iOS and Android enrollment
 * flags, management-account credentials, re-enrollment flush options, per-language process text,
 * access groups and a package-signing identity. A database row fills it through the ResultSet
 * constructor, which decrypts the stored management password. read asks EnrollmentHelper for the
 * record with id 0 and update hands this object to the helper, while create and delete return
 * false. An upload tagged "Certificate" must be a .p12 file; it is loaded as PKCS12 with the
 * optional password and saved only if a certificate can be read from it.
 */
package com.pelreren.jss.objects.enrollment;

import com.pelreren.jss.core.objects.enrollment.Enrollment.FlushMDMQueue;
import com.pelreren.jss.core.objects.enrollment.Enrollment.ManagementAccountPasswordType;
import com.pelreren.jss.core.objects.enrollment.EnrollmentAccessGroup;
import com.pelreren.jss.core.objects.enrollment.EnrollmentProcessText;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.computermanagementframework.enrollment.DeveloperCertificateIdentity;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.LocalizationUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.ObjectUtils;
import com.pelreren.jss.utils.PasswordService;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class Enrollment
    extends CRUDObject
{
    /**
     * Used only to log incoming certificate uploads at debug level.
     */
    private static Logger jamfLog = Logger.getLogger(Enrollment.class);

    private boolean singleProfile = false;
    private boolean restrictRenrollment = false;
    private byte[] loginImage = null;
    private String loginImageFileName = "";
    /**
     * Keyed by language code; getLocalizedEnrollmentProcessText falls back to the "en" entry when
     * the requested code is absent.
     */
    private HashMap<String, EnrollmentProcessText> enrollmentProcessTextByLanguageCode = new HashMap<String, EnrollmentProcessText>();
    private List<EnrollmentAccessGroup> accessGroups = new ArrayList<EnrollmentAccessGroup>();
    /**
     * Set only by addEnrollmentAccessGroup and stays null until an ALL_LDAP_USERS group is added
     * that way. Adding to the list returned by getAccessGroups does not update it.
     */
    private EnrollmentAccessGroup allLDAPUsers = null;
    private boolean osxEnableEnterpriseEnrollment = false;
    private String userName = "";
    /**
     * Holds plain text, since the ResultSet constructor decrypts the stored value. It is empty
     * when the stored column is blank.
     */
    private String password = "";
    private ManagementAccountPasswordType passwordType = ManagementAccountPasswordType.STATIC;
    /**
     * The default of 8 applies only to objects built without a row; the ResultSet constructor
     * overwrites it, and JDBC getInt yields 0 for a SQL NULL.
     */
    private int randomPasswordLength = 8;
    private boolean createAccount = false;
    private boolean hideAccount = false;
    private boolean configureSSH = false;
    private boolean ensureSSHRunning = false;
    private boolean launchSelfService = false;
    private boolean signingEnabled = false;
    /**
     * Loaded from the row, or taken from a newly saved uploaded identity; the identity object
     * itself is not loaded with it.
     */
    private int developerCertificateIdentityID;
    /**
     * Stays null after the ResultSet constructor, so getDeveloperCertificateIdentityName returns
     * "" until an upload or setter supplies it.
     */
    private DeveloperCertificateIdentity developerCertificateIdentity;
    private boolean flushPolicyHistoryEnabled = false;
    private boolean flushLocationInformationEnabled = false;
    private FlushMDMQueue flushMDMCommandsOnReEnroll = FlushMDMQueue.DELETE_EVERYTHING_EXCEPT_ACKNOWLEDGED;
    /**
     * Unlike the other enrollment flags, this one defaults to enabled.
     */
    private boolean iosEnableEnterpriseEnrollment = true;
    private boolean iosEnableBYOEnrollment = false;
    private boolean androidEnableBYOEnrollment = false;

    public Enrollment()
    {
        init();
    }

    /**
     * Each integer flag column becomes true only when it equals exactly 1, so a stored 2 reads as
     * false just like 0.
     */
    public Enrollment(ResultSet rs)
        throws SQLException
    {
        init();

        this.singleProfile = rs.getInt("single_profile") == 1;
        this.restrictRenrollment = rs.getInt("restrict_reenrollment") == 1;
        setLoginImage(rs.getBytes("login_image"));
        setLoginImageFileName(rs.getString("login_image_filename"));
        this.osxEnableEnterpriseEnrollment = rs.getInt("computer_enterprise_enrollment_enabled") == 1;
        this.userName = rs.getString("management_account_username");
        // STATIC is given as the fallback for a stored code that fromValue cannot map.
        this.passwordType = ObjectUtils.ifNull(ManagementAccountPasswordType.fromValue(rs.getInt("management_account_password_type")), ManagementAccountPasswordType.STATIC);
        this.randomPasswordLength = rs.getInt("management_account_password_length");

        // StringUtils.isNotBlank is false for null, empty or whitespace-only text, so decryption
        // runs only when there is real ciphertext.
        if(StringUtils.isNotBlank(rs.getString("management_account_password_encrypted")))
        {
            this.password = PasswordService.decrypt(rs.getString("management_account_password_encrypted"));
        }
        else
        {
            this.password = "";
        }

        this.createAccount = rs.getInt("create_account") == 1;
        this.hideAccount = rs.getInt("hide_account") == 1;
        this.configureSSH = rs.getInt("configure_ssh") == 1;
        this.ensureSSHRunning = rs.getInt("start_ssh") == 1;
        this.launchSelfService = rs.getInt("launch_self_service") == 1;
        this.signingEnabled = rs.getInt("package_signing_enabled") == 1;
        // Only the id is copied; the identity object is left as it was.
        this.setDeveloperCertificateIdentityID(rs.getInt("developer_certificate_identity_id"));
        this.setFlushLocationInformationEnabled(rs.getInt("flush_location_information_on_remanage") == 1);
        this.setFlushPolicyHistoryEnabled(rs.getInt("flush_management_history_on_remanage") == 1);
        // Unlike passwordType, no fallback is applied here, so whatever fromValue returns for the
        // stored code is kept.
        this.setFlushMDMCommandsOnReEnroll(FlushMDMQueue.fromValue(rs.getInt("flush_mdm_commands_on_reenroll")));
        this.iosEnableEnterpriseEnrollment = rs.getInt("ios_enterprise_enrollment_enabled") == 1;
        this.iosEnableBYOEnrollment = rs.getInt("ios_byo_enrollment_enabled") == 1;
        this.androidEnableBYOEnrollment = rs.getInt("android_byo_enrollment_enabled") == 1;
    }

    /**
     * Both constructors call this before assigning fields. The create and delete privileges are
     * empty, matching create and delete returning false.
     */
    @Override
    protected void init()
    {
        privilegeCreate = "";
        privilegeRead = "Read User-Initiated Enrollment";
        privilegeUpdate = "Update User-Initiated Enrollment";
        privilegeDelete = "";
        humanReadableName = "User-Initiated Enrollment";
        humanReadableNamePlural = "User-Initiated Enrollment";
    }

    /**
     * Returns false without touching storage; the settings exist as one record that is only read
     * and updated.
     */
    @Override
    public boolean create(Account user)
    {
        return false;
    }

    /**
     * Ignores this instance's fields and returns a separate object loaded by EnrollmentHelper for
     * id 0.
     */
    @Override
    public CRUDObject read(Account user)
    {
        return new EnrollmentHelper().read(0, user);
    }

    @Override
    public boolean update(Account user)
    {
        return new EnrollmentHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return false;
    }

    /**
     * Fixed at 0, the same id that read passes to EnrollmentHelper. setID below ignores its
     * argument, so it cannot change.
     */
    @Override
    public int getID()
    {
        return 0;
    }

    /**
     * Returns the fixed object-type number 163 whatever the field values.
     */
    @Override
    public int getObjectID()
    {
        return 163;
    }

    /**
     * The record has no name; setName below discards whatever it is given.
     */
    @Override
    public String getName()
    {
        return null;
    }

    @Override
    public void setID(int id)
    {
    }

    @Override
    public void setName(String name)
    {
    }

    public boolean getSingleProfile()
    {
        return singleProfile;
    }

    public List<EnrollmentAccessGroup> getAccessGroups()
    {
        return accessGroups;
    }

    /**
     * Every group is appended, and an ALL_LDAP_USERS group also becomes the shortcut. If two such
     * groups are added, both stay in the list but getAllLDAPUsers returns the second.
     */
    public void addEnrollmentAccessGroup(EnrollmentAccessGroup group)
    {
        accessGroups.add(group);

        if(group.getType() == EnrollmentAccessGroup.AccessGroupType.ALL_LDAP_USERS)
        {
            allLDAPUsers = group;
        }
    }

    public EnrollmentAccessGroup getAllLDAPUsers()
    {
        return allLDAPUsers;
    }

    public void setSingleProfile(boolean singleProfile)
    {
        this.singleProfile = singleProfile;
    }

    public boolean getRestrictRenrollment()
    {
        return restrictRenrollment;
    }

    public void setRestrictRenrollment(boolean restrictRenrollment)
    {
        this.restrictRenrollment = restrictRenrollment;
    }

    public byte[] getLoginImage()
    {
        return loginImage;
    }

    public void setLoginImage(byte[] loginImage)
    {
        this.loginImage = loginImage;
    }

    public String getLoginImageFileName()
    {
        return loginImageFileName;
    }

    public void setLoginImageFileName(String loginImageFileName)
    {
        this.loginImageFileName = loginImageFileName;
    }

    /**
     * Returns the live map, so changes a caller makes alter later localized lookups.
     */
    public HashMap<String, EnrollmentProcessText> getEnrollmentProcessTextByLanguageCode()
    {
        return enrollmentProcessTextByLanguageCode;
    }

    public void setEnrollmentProcessTextByLanguageCode(HashMap<String, EnrollmentProcessText> enrollmentProcessTextByLanguageCode)
    {
        this.enrollmentProcessTextByLanguageCode = enrollmentProcessTextByLanguageCode;
    }

    public boolean getOsxEnableEnterpriseEnrollment()
    {
        return osxEnableEnterpriseEnrollment;
    }

    public void setOsxEnableEnterpriseEnrollment(boolean osxEnableEnterpriseEnrollment)
    {
        this.osxEnableEnterpriseEnrollment = osxEnableEnterpriseEnrollment;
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

    public ManagementAccountPasswordType getPasswordType()
    {
        return passwordType;
    }

    public void setPasswordType(ManagementAccountPasswordType passwordType)
    {
        this.passwordType = passwordType;
    }

    public int getRandomPasswordLength()
    {
        return randomPasswordLength;
    }

    public void setRandomPasswordLength(int randomPasswordLength)
    {
        this.randomPasswordLength = randomPasswordLength;
    }

    public boolean getCreateAccount()
    {
        return createAccount;
    }

    public void setCreateAccount(boolean createAccount)
    {
        this.createAccount = createAccount;
    }

    public boolean getHideAccount()
    {
        return hideAccount;
    }

    public void setHideAccount(boolean hideAccount)
    {
        this.hideAccount = hideAccount;
    }

    public boolean isConfigureSSH()
    {
        return configureSSH;
    }

    public void setConfigureSSH(boolean configureSSH)
    {
        this.configureSSH = configureSSH;
    }

    public boolean getEnsureSSHRunning()
    {
        return ensureSSHRunning;
    }

    public void setEnsureSSHRunning(boolean ensureSSHRunning)
    {
        this.ensureSSHRunning = ensureSSHRunning;
    }

    public boolean getLaunchSelfService()
    {
        return launchSelfService;
    }

    public void setLaunchSelfService(boolean launchSelfService)
    {
        this.launchSelfService = launchSelfService;
    }

    public boolean getSigningEnabled()
    {
        return signingEnabled;
    }

    public void setSigningEnabled(boolean signingEnabled)
    {
        this.signingEnabled = signingEnabled;
    }

    public int getDeveloperCertificateIdentityID()
    {
        return developerCertificateIdentityID;
    }

    public void setDeveloperCertificateIdentityID(int developerCertificateIdentityID)
    {
        this.developerCertificateIdentityID = developerCertificateIdentityID;
    }

    public DeveloperCertificateIdentity getDeveloperCertificateIdentity()
    {
        return developerCertificateIdentity;
    }

    public void setDeveloperCertificateIdentity(DeveloperCertificateIdentity developerCertificateIdentity)
    {
        this.developerCertificateIdentity = developerCertificateIdentity;
    }

    public boolean getFlushPolicyHistoryEnabled()
    {
        return flushPolicyHistoryEnabled;
    }

    public FlushMDMQueue getFlushMDMCommandsOnReEnroll()
    {
        return flushMDMCommandsOnReEnroll;
    }

    public void setFlushMDMCommandsOnReEnroll(FlushMDMQueue flushMDMCommandsOnReEnroll)
    {
        this.flushMDMCommandsOnReEnroll = flushMDMCommandsOnReEnroll;
    }

    public void setFlushPolicyHistoryEnabled(boolean flushPolicyHistoryEnabled)
    {
        this.flushPolicyHistoryEnabled = flushPolicyHistoryEnabled;
    }

    public boolean getFlushLocationInformationEnabled()
    {
        return flushLocationInformationEnabled;
    }

    public void setFlushLocationInformationEnabled(boolean flushLocationInformationEnabled)
    {
        this.flushLocationInformationEnabled = flushLocationInformationEnabled;
    }

    public boolean getIosEnableEnterpriseEnrollment()
    {
        return iosEnableEnterpriseEnrollment;
    }

    public void setIosEnableEnterpriseEnrollment(boolean iosEnableEnterpriseEnrollment)
    {
        this.iosEnableEnterpriseEnrollment = iosEnableEnterpriseEnrollment;
    }

    public boolean getIosEnableBYOEnrollment()
    {
        return iosEnableBYOEnrollment;
    }

    public void setIosEnableBYOEnrollment(boolean iosEnableBYOEnrollment)
    {
        this.iosEnableBYOEnrollment = iosEnableBYOEnrollment;
    }

    public boolean getAndroidEnableBYOEnrollment()
    {
        return androidEnableBYOEnrollment;
    }

    public void setAndroidEnableBYOEnrollment(boolean androidEnableBYOEnrollment)
    {
        this.androidEnableBYOEnrollment = androidEnableBYOEnrollment;
    }

    /**
     * A null identity throws inside the try and lands in the catch, so both that and any failure
     * of the helper give "". A null name from the helper is also turned into "".
     */
    public String getDeveloperCertificateIdentityName()
    {
        String keystoreName;
        try
        {
            keystoreName = EnrollmentHelper.getNameForCertObject(developerCertificateIdentity.getIdentityKeystore());
        }
        catch(Exception e)
        {
            keystoreName = "";
        }

        return keystoreName == null ? "" : keystoreName;
    }

    /**
     * Only the language part of the request locale is used, e.g. a fr_CA locale looks up "fr".
     */
    public EnrollmentProcessText getLocalizedEnrollmentProcessText(HttpServletRequest request)
    {
        Locale locale = LocalizationUtils.getLocale(request);
        return getLocalizedEnrollmentProcessText(locale.getLanguage());
    }

    /**
     * Example: with entries for "en" and "fr", "de" returns the "en" text. If "en" is also missing
     * the result is null. A key present but mapped to null returns null without falling back.
     */
    public EnrollmentProcessText getLocalizedEnrollmentProcessText(String locale)
    {
        EnrollmentProcessText enrollmentProcessText = null;
        if(getEnrollmentProcessTextByLanguageCode().containsKey(locale))
        {
            enrollmentProcessText = getEnrollmentProcessTextByLanguageCode().get(locale);
        }
        else
        {
            enrollmentProcessText = getEnrollmentProcessTextByLanguageCode().get("en");
        }

        return enrollmentProcessText;
    }

    /**
     * Only the "Certificate" identifier is handled. Errors go back through fileUploadInformation
     * instead of exceptions. On success both the identity object and its id are replaced.
     */
    @Override
    public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters)
    {
        if(fileIdentifier.equals("Certificate"))
        {
            jamfLog.debug("Received upload for " + fileIdentifier + ":" + fileItem.getName());

            //upload certificate
            if(fileIdentifier.equals("Certificate"))
            {
                // The suffix check is case-sensitive, so "identity.P12" is rejected as an
                // unsupported format.
                if(fileItem.getName().endsWith(".p12"))
                {
                    // The new identity replaces the field before verification. If the check fails,
                    // the field keeps this unsaved identity while developerCertificateIdentityID
                    // keeps its earlier value.
                    developerCertificateIdentity = new DeveloperCertificateIdentity();
                    developerCertificateIdentity.setFilename(fileItem.getName());
                    developerCertificateIdentity.setIdentityKeystore(fileItem.get());

                    //the keystore password is optional
                    if(parameters.get("Certificate_Password") != null)
                    {
                        getDeveloperCertificateIdentity().setKeystorePassword(parameters.get("Certificate_Password"));
                    }

                    boolean success = verifyCert();

                    // Any load failure is reported under this one message: a wrong password, a
                    // damaged file, or a keystore with no certificate entry.
                    if(!success)
                    {
                        fileUploadInformation.setErrorMessage("Invalid password");
                    }
                    else
                    {
                        // The id is read only after create(null) has run, so it reflects whatever
                        // id saving the identity produced.
                        developerCertificateIdentity.create(null);
                        setDeveloperCertificateIdentity(developerCertificateIdentity);
                        setDeveloperCertificateIdentityID(developerCertificateIdentity.getID());
                    }
                }
                else
                {
                    fileUploadInformation.setErrorMessage("File format not supported");
                }
            }
        }
        else
        {
            fileUploadInformation.setErrorMessage("Unknown identifier for this file/object");
        }
    }

    /**
     * True only when the uploaded bytes load as a PKCS12 keystore and at least one alias yields a
     * certificate.
     */
    public boolean verifyCert()
    {
        return getPublicCertificate() != null;
    }

    /**
     * A null keystore from getKeystore makes aliases() throw a NullPointerException, which the
     * catch turns into a null result. A non-X509 certificate fails the cast and ends the same way.
     */
    private X509Certificate getPublicCertificate()
    {
        X509Certificate output = null;
        KeyStore keystore = getKeystore();
        try
        {
            KeyStore ks = keystore;
            Enumeration<String> aliases = ks.aliases();
            //first alias holding a certificate wins
            while(output == null && aliases.hasMoreElements())
            {
                // KeyStore.getCertificate returns null for an alias with no certificate, which
                // keeps the loop going to the next alias.
                output = (X509Certificate)ks.getCertificate(aliases.nextElement());
            }
        }
        catch(Exception e)
        {
            output = null;
        }

        return output;
    }

    /**
     * Any exception gives null: a missing identity, a wrong password, bytes that are not PKCS12,
     * or a null password. The caller treats that as verification failure.
     */
    private KeyStore getKeystore()
    {
        try
        {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            // The uploaded bytes are read from memory, so no file is written to load the keystore.
            ks.load(new ByteArrayInputStream(getDeveloperCertificateIdentity().getIdentityKeystore()), getDeveloperCertificateIdentity().getKeystorePassword().toCharArray());
            return ks;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Lists only boolean flags, grouped by section breaks into general, macOS, iOS, Android and
     * flush settings. Credentials, the login image, the certificate and the MDM flush mode are not
     * included.
     */
    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("Reenrollment Restrcited", restrictRenrollment);
        description.addAttribute("Singled Profile", singleProfile);
        description.addSectionBreak();
        description.addAttribute("macOS Enrollment enabled", osxEnableEnterpriseEnrollment);
        description.addAttribute("Configure SSH enabled", configureSSH);
        description.addAttribute("Start SSH enabled", ensureSSHRunning);
        description.addAttribute("Create account enabled", createAccount);
        description.addAttribute("Hide account", hideAccount);
        description.addAttribute("Launch self service enabled", launchSelfService);
        description.addAttribute("Package signing enabled", signingEnabled);
        description.addSectionBreak();
        description.addAttribute("iOS Institutional Enrollment Enabled", getIosEnableEnterpriseEnrollment());
        description.addAttribute("iOS Personal Enrollment Enabled", getIosEnableBYOEnrollment());
        description.addSectionBreak();
        description.addAttribute("Android Personal Enrollment Enabled", getAndroidEnableBYOEnrollment());
        description.addSectionBreak();
        description.addAttribute("Flush Policy History", flushPolicyHistoryEnabled);
        description.addAttribute("Flush Location Information", flushLocationInformationEnabled);
        return description.toString();
    }
}
