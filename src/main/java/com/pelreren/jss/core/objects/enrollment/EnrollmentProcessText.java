/*
 * Holds all the enrollment portal texts for one language as 41 String fields, each with its own
 * getter and no setter. An instance is filled in one of two ways. The 41-argument constructor
 * copies the values it is given field by field. The no-argument constructor leaves every field
 * null, and setEnglishDefaults then writes the built-in English texts. setEnglishDefaults is the
 * only method that changes an instance after construction, and it replaces every field, so calling
 * it on a loaded instance discards the loaded texts.
 */
package com.pelreren.jss.core.objects.enrollment;

/**
 * The texts of the enrollment portal in one language.
 */
public class EnrollmentProcessText
{
    /**
     * Tag of the language the other texts are written in; setEnglishDefaults sets it to "en", and
     * the class never checks the format of any other value.
     */
    private String languageCode;
    private String title;
    private String loginDescription;
    /**
     * Label text for the login field, not a user's name; the English default is the word
     * "Username".
     */
    private String username;
    /**
     * Label text, not a credential: setEnglishDefaults fills it with the word "Password".
     */
    private String password;
    private String loginButton;
    private String deviceClassDescription;
    /**
     * Choice label for a personally owned device, paired with deviceClassEnterprise; each of the
     * two has a matching Description field.
     */
    private String deviceClassBYO;
    private String deviceClassEnterprise;
    private String deviceClassBYODescription;
    private String deviceClassEnterpriseDescription;
    private String deviceClassButton;
    /**
     * Licence text for the personal path. Unlike most fields, its English default is the empty
     * string, so after setEnglishDefaults it holds "" rather than null; enterpriseEULA behaves the
     * same way.
     */
    private String byoEULA;
    private String enterpriseEULA;
    private String eulaButton;
    private String siteDescription;
    private String certificateText;
    private String certificateButton;
    private String certificateProfileName;
    private String certificateProfileDescription;
    private String byoText;
    private String byoButton;
    private String byoProfileName;
    private String byoProfileDescription;
    /**
     * Enterprise counterparts of the four byo fields above; the English defaults differ only in
     * wording, and the button reads "Enroll" on both paths.
     */
    private String enterpriseText;
    private String enterpriseButton;
    private String enterpriseProfileName;
    private String enterpriseProfileDescription;
    /**
     * The four quickAdd fields belong together; quickAddName defaults to a package file name,
     * "QuickAdd.pkg", rather than to a sentence.
     */
    private String quickAddText;
    private String quickAddButton;
    private String quickAddName;
    private String quickAddPending;
    private String androidAppDescription;
    private String androidAppInstallButton;
    private String androidAppAlreadyInstalledButton;
    private String completeMessage;
    private String failedMessage;
    private String tryAgainButton;
    private String checkNowButton;
    private String checkEnrollmentMessage;
    private String logoutButton;

    /**
     * Leaves every field null, so each getter returns null until setEnglishDefaults has been
     * called on this instance.
     */
    public EnrollmentProcessText()
    {
    }

    /**
     * Builds the texts read from one row of enrollment_process_localized_strings.
     */
    public EnrollmentProcessText(String languageCode, String title, String loginDescription, String username,
                                 String password, String loginButton, String deviceClassDescription,
                                 String deviceClassBYO, String deviceClassEnterprise,
                                 String deviceClassBYODescription, String deviceClassEnterpriseDescription,
                                 String deviceClassButton, String byoEULA, String enterpriseEULA,
                                 String eulaButton, String siteDescription, String certificateText,
                                 String certificateButton, String certificateProfileName,
                                 String certificateProfileDescription, String byoText, String byoButton,
                                 String byoProfileName, String byoProfileDescription, String enterpriseText,
                                 String enterpriseButton, String enterpriseProfileName,
                                 String enterpriseProfileDescription, String quickAddText,
                                 String quickAddButton, String quickAddName, String quickAddPending,
                                 String androidAppDescription, String androidAppInstallButton,
                                 String androidAppAlreadyInstalledButton, String completeMessage,
                                 String failedMessage, String tryAgainButton, String checkNowButton,
                                 String checkEnrollmentMessage, String logoutButton)
    {
        // All 41 parameters are Strings in the same order as the fields, so the compiler cannot
        // catch two swapped arguments; a swap silently stores one text in another's field. Each
        // value is kept exactly as given, null included.
        this.languageCode = languageCode;
        this.title = title;
        this.loginDescription = loginDescription;
        this.username = username;
        this.password = password;
        this.loginButton = loginButton;
        this.deviceClassDescription = deviceClassDescription;
        this.deviceClassBYO = deviceClassBYO;
        this.deviceClassEnterprise = deviceClassEnterprise;
        this.deviceClassBYODescription = deviceClassBYODescription;
        this.deviceClassEnterpriseDescription = deviceClassEnterpriseDescription;
        this.deviceClassButton = deviceClassButton;
        this.byoEULA = byoEULA;
        this.enterpriseEULA = enterpriseEULA;
        this.eulaButton = eulaButton;
        this.siteDescription = siteDescription;
        this.certificateText = certificateText;
        this.certificateButton = certificateButton;
        this.certificateProfileName = certificateProfileName;
        this.certificateProfileDescription = certificateProfileDescription;
        this.byoText = byoText;
        this.byoButton = byoButton;
        this.byoProfileName = byoProfileName;
        this.byoProfileDescription = byoProfileDescription;
        this.enterpriseText = enterpriseText;
        this.enterpriseButton = enterpriseButton;
        this.enterpriseProfileName = enterpriseProfileName;
        this.enterpriseProfileDescription = enterpriseProfileDescription;
        this.quickAddText = quickAddText;
        this.quickAddButton = quickAddButton;
        this.quickAddName = quickAddName;
        this.quickAddPending = quickAddPending;
        this.androidAppDescription = androidAppDescription;
        this.androidAppInstallButton = androidAppInstallButton;
        this.androidAppAlreadyInstalledButton = androidAppAlreadyInstalledButton;
        this.completeMessage = completeMessage;
        this.failedMessage = failedMessage;
        this.tryAgainButton = tryAgainButton;
        this.checkNowButton = checkNowButton;
        this.checkEnrollmentMessage = checkEnrollmentMessage;
        this.logoutButton = logoutButton;
    }

    /**
     * Sets every text to its English default.
     */
    public void setEnglishDefaults()
    {
        // Assigns all 41 fields unconditionally, so any texts passed to the long constructor are
        // lost, and the language code is forced to "en" along with them.
        languageCode = "en";
        title = "Enroll Your Device";
        loginDescription = "Log in to enroll your device.";
        username = "Username";
        password = "Password";
        loginButton = "Log In";
        deviceClassDescription = "Choose who owns this device.";
        deviceClassBYO = "Personally Owned";
        deviceClassEnterprise = "Institutionally Owned";
        deviceClassBYODescription = "Only the settings for your personal use will be managed.";
        deviceClassEnterpriseDescription = "Your institution will manage this device.";
        deviceClassButton = "Continue";
        // Both EULAs default to the empty string, not null, so getByoEULA and getEnterpriseEULA
        // return "" after this call.
        byoEULA = "";
        enterpriseEULA = "";
        eulaButton = "Accept";
        siteDescription = "Choose the site to enroll this device in.";
        certificateText = "To continue, install the CA certificate of your organization.";
        certificateButton = "Continue";
        certificateProfileName = "CA Certificate";
        certificateProfileDescription = "CA certificate for mobile device management";
        byoText = "Install the management profile to enroll your personal device.";
        byoButton = "Enroll";
        byoProfileName = "Personal Device Profile";
        byoProfileDescription = "Management profile for your personal device";
        enterpriseText = "Install the management profile to enroll your device.";
        enterpriseButton = "Enroll";
        enterpriseProfileName = "MDM Profile";
        enterpriseProfileDescription = "MDM profile for mobile device management";
        quickAddText = "Download the package and open it to enroll your computer.";
        quickAddButton = "Download";
        // A file name, unlike the sentences around it; the text that follows tells the user to
        // open the downloaded package.
        quickAddName = "QuickAdd.pkg";
        quickAddPending = "Open the downloaded package to finish the enrollment.";
        androidAppDescription = "Install the management app to finish enrolling your device.";
        androidAppInstallButton = "Install";
        androidAppAlreadyInstalledButton = "Already Installed";
        completeMessage = "The enrollment is complete.";
        failedMessage = "The enrollment failed.";
        tryAgainButton = "Try Again";
        checkNowButton = "Check Now";
        checkEnrollmentMessage = "After the profile is installed, check whether the enrollment is complete.";
        logoutButton = "Log Out";
    }

    /**
     * Each getter returns its field as it stands. That is null for an instance made with the
     * no-argument constructor that has not yet been given defaults, or otherwise whatever the long
     * constructor or setEnglishDefaults last stored.
     */
    public String getLanguageCode()
    {
        return languageCode;
    }

    public String getTitle()
    {
        return title;
    }

    public String getLoginDescription()
    {
        return loginDescription;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }

    public String getLoginButton()
    {
        return loginButton;
    }

    public String getDeviceClassDescription()
    {
        return deviceClassDescription;
    }

    public String getDeviceClassBYO()
    {
        return deviceClassBYO;
    }

    public String getDeviceClassEnterprise()
    {
        return deviceClassEnterprise;
    }

    public String getDeviceClassBYODescription()
    {
        return deviceClassBYODescription;
    }

    public String getDeviceClassEnterpriseDescription()
    {
        return deviceClassEnterpriseDescription;
    }

    public String getDeviceClassButton()
    {
        return deviceClassButton;
    }

    /**
     * Returns "" after setEnglishDefaults; it returns null only on an instance never filled, or
     * when the constructor received null.
     */
    public String getByoEULA()
    {
        return byoEULA;
    }

    public String getEnterpriseEULA()
    {
        return enterpriseEULA;
    }

    public String getEulaButton()
    {
        return eulaButton;
    }

    public String getSiteDescription()
    {
        return siteDescription;
    }

    public String getCertificateText()
    {
        return certificateText;
    }

    public String getCertificateButton()
    {
        return certificateButton;
    }

    public String getCertificateProfileName()
    {
        return certificateProfileName;
    }

    public String getCertificateProfileDescription()
    {
        return certificateProfileDescription;
    }

    public String getByoText()
    {
        return byoText;
    }

    public String getByoButton()
    {
        return byoButton;
    }

    public String getByoProfileName()
    {
        return byoProfileName;
    }

    public String getByoProfileDescription()
    {
        return byoProfileDescription;
    }

    public String getEnterpriseText()
    {
        return enterpriseText;
    }

    public String getEnterpriseButton()
    {
        return enterpriseButton;
    }

    public String getEnterpriseProfileName()
    {
        return enterpriseProfileName;
    }

    public String getEnterpriseProfileDescription()
    {
        return enterpriseProfileDescription;
    }

    public String getQuickAddText()
    {
        return quickAddText;
    }

    public String getQuickAddButton()
    {
        return quickAddButton;
    }

    public String getQuickAddName()
    {
        return quickAddName;
    }

    public String getQuickAddPending()
    {
        return quickAddPending;
    }

    public String getAndroidAppDescription()
    {
        return androidAppDescription;
    }

    public String getAndroidAppInstallButton()
    {
        return androidAppInstallButton;
    }

    public String getAndroidAppAlreadyInstalledButton()
    {
        return androidAppAlreadyInstalledButton;
    }

    public String getCompleteMessage()
    {
        return completeMessage;
    }

    public String getFailedMessage()
    {
        return failedMessage;
    }

    public String getTryAgainButton()
    {
        return tryAgainButton;
    }

    public String getCheckNowButton()
    {
        return checkNowButton;
    }

    public String getCheckEnrollmentMessage()
    {
        return checkEnrollmentMessage;
    }

    /**
     * Last getter of the one-per-field pattern. Adding a text means adding a field, a constructor
     * parameter at the matching position and assignment, a line in setEnglishDefaults, and a
     * getter here.
     */
    public String getLogoutButton()
    {
        return logoutButton;
    }
}
