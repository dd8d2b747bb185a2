/*
 * Performs first-time system setup. It checks the inputs, builds the activation code,
 * administrator account and server URL objects, and saves all three. It then creates a default
 * policy, smart computer groups, mobile device groups and self service settings owned by the new
 * account, records EULA acceptance, and calls the certificate authority's getInstance. Building
 * and validating the activation code happen before any save, so a bad code stops setup with
 * nothing stored. The default-creation steps are public through JssInitializeSystemService and
 * take the crud-layer Account.
 */
package com.pelreren.jss.service;

import com.pelreren.jss.core.exception.ReasonCode;
import com.pelreren.jss.core.exception.ValidationException;
import com.pelreren.jss.core.service.InitializeSystemService;
import com.pelreren.jss.objects.computergroup.SmartComputerGroup;
import com.pelreren.jss.objects.computergroup.SmartComputerGroupHelper;
import com.pelreren.jss.objects.globalmanagement.jssserverurl.JSSServerURL;
import com.pelreren.jss.objects.globalmanagement.jssserverurl.JSSServerURLHelper;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.mobiledevicegroup.SmartMobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.SmartMobileDeviceGroupHelper;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfService;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfServiceHelper;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.policy.PolicyHelper;
import com.pelreren.jss.objects.system.activationcode.ActivationCode;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeHelper;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeInterface;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.security.certificateauthority.JAMFCertificateAuthority;
import com.pelreren.jss.server.setupassistant.EULAManagement;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InitializeSystemServiceImpl implements InitializeSystemService, JssInitializeSystemService
{

    @Autowired private ActivationCodeHelper activationCodeHelper;
    @Autowired private AccountHelper accountHelper;
    @Autowired private JSSServerURLHelper jssServerURLHelper;
    @Autowired private PolicyHelper policyHelper;
    @Autowired private SmartComputerGroupHelper smartComputerGroupHelper;
    @Autowired private SmartMobileDeviceGroupHelper smartMobileDeviceGroupHelper;
    @Autowired private MobileDeviceSelfServiceHelper mobileDeviceSelfServiceHelper;

    @Override
    public void initialize(String activationCodeString, String institutionName, String username, String password, String email,
                           Locale locale, String jssUrl, boolean eulaAccepted, String ipAddress) throws Exception
    {
        // Throws a ValidationException at the first failed check. Because one check requires that
        // no users exist yet, a second call after a successful setup fails with INVALID_STATE.
        validateParameters(activationCodeString, institutionName, username, password, jssUrl, eulaAccepted, ipAddress);

        ActivationCode activationCode = buildAndValidateActivationCode(activationCodeString, institutionName);
        Account userAccount = buildAccount(username, password, email, locale);
        JSSServerURL jssServerURL = buildJssServerUrl(jssUrl);

        // These three saves pass null as the acting account, while the default objects below are
        // created with userAccount.
        activationCodeHelper.save(activationCode, null);
        // The account is saved before the default-creation calls that receive it.
        accountHelper.save(userAccount, null);
        jssServerURLHelper.save(jssServerURL, null);

        createDefaultPolicy(userAccount);
        createDefaultSmartComputerGroups(userAccount);
        createDefaultMobileDeviceGroups(userAccount);
        createDefaultMobileManagementSettings(userAccount);

        // validateParameters has already rejected false, so this branch runs on every call that
        // reaches it.
        if (eulaAccepted) {
            EULAManagement.markEULAAccepted(userAccount.getName(), ipAddress);
        }

        // The returned instance is not kept.
        JAMFCertificateAuthority.getInstance();
    }

    /**
     * Used to validate arguments to the initialize system service
     *
     * @param activationCodeString activation code
     * @param institutionName name of the institution
     * @param username administrator username
     * @param password administrator password
     * @param jssUrl jss url from the server
     * @param eulaAccepted whether or not eula is accepted
     * @param ipAddress ip address of the machine accepting the eula
     */
    private void validateParameters(String activationCodeString, String institutionName, String username, String password,
                                    String jssUrl, boolean eulaAccepted, String ipAddress)
    {
        // Setup is allowed only while the user list is empty; a single existing user makes it
        // fail.
        if (!AccountHelper.getUsers().isEmpty()) {
            throw new ValidationException(ReasonCode.INVALID_STATE, "System is not in a valid state to be initialized.");
        }

        // The checks run in this order and stop at the first failure. For example, a call with
        // eulaAccepted false and every other field empty reports only the EULA error.
        if (!eulaAccepted) {
            throw new ValidationException(ReasonCode.INVALID_FIELD, "eulaAccepted", "Eula must be accepted to initialize system.");
        }

        if (ipAddress == null || ipAddress.isEmpty()) {
            throw new ValidationException(ReasonCode.FIELD_REQUIRED, "ipAddress", "Ip Address required to accept EULA.");
        }

        // Only null and empty strings are rejected, so a whitespace-only value such as " " passes.
        // Email and locale are not checked at all.
        if (activationCodeString == null || activationCodeString.isEmpty()) {
            throw new ValidationException(ReasonCode.FIELD_REQUIRED, "activationCode", "Activation code required to initialize system");
        }

        if (institutionName == null || institutionName.isEmpty()) {
            throw new ValidationException(ReasonCode.FIELD_REQUIRED, "institutionName", "Institution name required to initialize system");
        }

        if (username == null || username.isEmpty()) {
            throw new ValidationException(ReasonCode.FIELD_REQUIRED, "username", "Username name required to initialize system");
        }

        if (password == null || password.isEmpty()) {
            throw new ValidationException(ReasonCode.FIELD_REQUIRED, "password", "Password name required to initialize system");
        }

        if (jssUrl == null || jssUrl.isEmpty()) {
            throw new ValidationException(ReasonCode.FIELD_REQUIRED, "jssUrl", "Jss url name required to initialize system");
        }
    }

    @Override
    public void createDefaultMobileManagementSettings(Account initialAccount)
    {
        MobileDeviceSelfService sswc = new MobileDeviceSelfService();
        // The default self service setting uses the SelfServiceApp type.
        sswc.setSelfServiceType(MobileDeviceSelfService.MobileDeviceSelfServiceType.SelfServiceApp);

        mobileDeviceSelfServiceHelper.save(sswc, initialAccount);
    }

    @Override
    public void createDefaultMobileDeviceGroups(Account account)
    {
        SmartMobileDeviceGroup smdg;
        ReconField rf;

        // Each of the three groups gets a single Model criterion at index 0, matched with "like"
        // against "iPad", "iPhone" or "iPod touch".
        smdg = new SmartMobileDeviceGroup();
        smdg.setName("All Managed iPads");
        smdg.setSmart(true);
        // The Model field is fetched with the MOBILE_DEVICE field type for mobile device groups.
        rf = ReconFieldHelper.getField("Model", ReconFieldHelper.ReconFieldType.MOBILE_DEVICE);
        // Every attribute of the fetched field is set explicitly, including its name, before it is
        // added as a criterion.
        rf.setAndOr("and");
        rf.setName("Model");
        rf.setSearchType("like");
        rf.setCriteria("iPad");
        rf.setIndex(0);
        smdg.addCriteria(rf);
        smartMobileDeviceGroupHelper.create(smdg, account);

        smdg = new SmartMobileDeviceGroup();
        smdg.setName("All Managed iPhones");
        smdg.setSmart(true);
        rf = ReconFieldHelper.getField("Model", ReconFieldHelper.ReconFieldType.MOBILE_DEVICE);
        rf.setAndOr("and");
        rf.setName("Model");
        rf.setSearchType("like");
        rf.setCriteria("iPhone");
        rf.setIndex(0);
        smdg.addCriteria(rf);
        smartMobileDeviceGroupHelper.create(smdg, account);

        smdg = new SmartMobileDeviceGroup();
        smdg.setName("All Managed iPod touches");
        smdg.setSmart(true);
        rf = ReconFieldHelper.getField("Model", ReconFieldHelper.ReconFieldType.MOBILE_DEVICE);
        rf.setAndOr("and");
        rf.setName("Model");
        rf.setSearchType("like");
        rf.setCriteria("iPod touch");
        rf.setIndex(0);
        smdg.addCriteria(rf);
        smartMobileDeviceGroupHelper.create(smdg, account);
    }

    @Override
    public void createDefaultSmartComputerGroups(Account account)
    {
        SmartComputerGroup scg;
        ReconField rf;

        // The client group has two criteria joined by "and": Operating System not like "server" at
        // index 0, and Application Title is not "Server.app" at index 1.
        scg = new SmartComputerGroup();
        scg.setName("All Managed Clients");
        scg.setSmart(true);
        rf = ReconFieldHelper.getField("Operating System", ReconFieldHelper.ReconFieldType.COMPUTER);
        rf.setAndOr("and");
        rf.setName("Operating System");
        rf.setSearchType("not like");
        rf.setCriteria("server");
        rf.setIndex(0);
        scg.addCriteria(rf);
        rf = ReconFieldHelper.getField("Application Title", ReconFieldHelper.ReconFieldType.COMPUTER);
        rf.setAndOr("and");
        rf.setName("Application Title");
        rf.setSearchType("is not");
        rf.setCriteria("Server.app");
        rf.setIndex(1);
        scg.addCriteria(rf);
        smartComputerGroupHelper.create(scg, account);

        // The server group reverses both tests: Operating System like "server", and Application
        // Title is "Server.app".
        scg = new SmartComputerGroup();
        scg.setName("All Managed Servers");
        scg.setSmart(true);
        rf = ReconFieldHelper.getField("Operating System", ReconFieldHelper.ReconFieldType.COMPUTER);
        rf.setAndOr("and");
        rf.setName("Operating System");
        rf.setSearchType("like");
        rf.setCriteria("server");
        rf.setIndex(0);
        scg.addCriteria(rf);
        rf = ReconFieldHelper.getField("Application Title", ReconFieldHelper.ReconFieldType.COMPUTER);
        // This second criterion uses "or", where the client group uses "and".
        rf.setAndOr("or");
        rf.setName("Application Title");
        rf.setSearchType("is");
        rf.setCriteria("Server.app");
        rf.setIndex(1);
        scg.addCriteria(rf);
        smartComputerGroupHelper.create(scg, account);
    }

    @Override
    public void createDefaultPolicy(Account account)
    {
        // The default policy runs at check-in once every week, updates inventory and targets all
        // computers.
        Policy policy = new Policy();

        policy.setName("Update Inventory");
        policy.setTriggerCheckin(true);
        policy.setUpdateInventory(true);
        policy.setAllComputers(true);
        policy.setExecutionFrequency("Once every week");

        policyHelper.create(policy, account);
    }

    private JSSServerURL buildJssServerUrl(String jssUrl)
    {
        // Reads the existing server URL record with id 0 and overwrites its https value with the
        // URL exactly as given.
        JSSServerURL jssServerURL = jssServerURLHelper.read(0, null);
        jssServerURL.setHttps(jssUrl);
        return jssServerURL;
    }

    private Account buildAccount(String username, String password, String email, Locale locale)
    {
        Account userAccount = new Account();
        userAccount.setName(username);
        // The raw password goes in as the new password, and the account gets the ADMINISTRATOR
        // privilege level.
        userAccount.setNewPassword(password);
        userAccount.setEmail(email);
        userAccount.setLocale(locale);
        userAccount.setPrivilegeLevel(Account.ADMINISTRATOR);
        return userAccount;
    }

    private ActivationCode buildAndValidateActivationCode(String activationCodeString, String institutionName)
    {
        // Reads the existing activation code record with id 0. The code and institution name are
        // set on it before the validator is obtained from it.
        ActivationCode activationCode = activationCodeHelper.read(0, null);

        activationCode.setActivationCode(activationCodeString);
        activationCode.setInstitutionName(institutionName);
        ActivationCodeInterface activationCodeValidator = activationCode.getACValidator();
        // The code is rejected in three cases, each with INVALID_ACTIVATION_CODE: no validator, an
        // expired code, or a non-empty problems list, which is passed on as the message.
        if (activationCodeValidator == null) {
            throw new ValidationException(ReasonCode.INVALID_ACTIVATION_CODE, "Activation code is invalid");
        }

        if (activationCodeValidator.hasExpired()) {
            throw new ValidationException(ReasonCode.INVALID_ACTIVATION_CODE, "Activation code is expired");
        }

        if (activationCodeValidator.getProblems() != null && !activationCodeValidator.getProblems().isEmpty()) {
            throw new ValidationException(ReasonCode.INVALID_ACTIVATION_CODE, activationCodeValidator.getProblems());
        }

        return activationCode;
    }

}
