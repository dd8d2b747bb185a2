/*
 * Reads and writes the global enrollment settings, which span three tables: one settings row, one
 * localized text row per language, and one row per access group. read builds an Enrollment from
 * all three tables, adds an English text entry and an ALL_LDAP_USERS access group when they are
 * missing, and resolves the developer certificate identity. update empties the three tables and
 * inserts everything again from the given object. refresh stores a fresh read in a static cache
 * that getEnrollment fills on first use, and getManagementPassword and generate read the password
 * settings from that cache.
 */
package com.pelreren.jss.objects.enrollment;

import com.pelreren.jss.core.objects.enrollment.EnrollmentAccessGroup;
import com.pelreren.jss.core.objects.enrollment.EnrollmentProcessText;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computermanagementframework.enrollment.DeveloperCertificateIdentity;
import com.pelreren.jss.objects.computermanagementframework.enrollment.DeveloperCertificateIdentityHelper;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitation;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitationType;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.service.mappers.CoreJssMapper;
import com.pelreren.jss.utils.PasswordService;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@DependsOn(SiteHelper.class)
@Component
public class EnrollmentHelper extends CRUDHelper<Enrollment> {
    private static Logger jamfLog = Logger.getLogger(EnrollmentHelper.class);

    public EnrollmentHelper() {
        super(new Enrollment());
    }

    @Override
    protected boolean create(Enrollment object) {
        return true;
    }

    @Override
    protected Enrollment read(int id) {
        Enrollment enrollment = new Enrollment();
        PreparedStatement ps = null;
        ResultSet rs = null;

        // Each of the three queries has its own try block, so a failure in one is logged and the
        // others still run, which can leave the returned object only partly filled.
        try {
            String STATEMENT_SELECT = "SELECT * FROM enrollment_settings";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            rs = DataSource.executeQuery(ps);
            // Only the first row is read; update keeps the table at a single row by truncating it
            // before its insert.
            if (rs.next()) {
                enrollment = new Enrollment(rs);
            }
        } catch (Exception e) {
            jamfLog.error(e,e);
        } finally {
            // Each statement and result set is closed here before ps and rs are reassigned for the
            // next query.
            DataSource.closeResultSet(ps, rs);
        }


        try {
            String STATEMENT_SELECT = "SELECT * FROM enrollment_process_localized_strings";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                // Entries are keyed by language code, so if two rows share a code, put replaces
                // the earlier entry and the last row read wins.
                enrollment.getEnrollmentProcessTextByLanguageCode().put(rs.getString("language_code"), new EnrollmentProcessText(rs.getString("language_code"),
                        rs.getString("title"),
                        rs.getString("login_description"),
                        rs.getString("username"),
                        rs.getString("password"),
                        rs.getString("login_button"),
                        rs.getString("device_class_description"),
                        rs.getString("device_class_byo"),
                        rs.getString("device_class_enterprise"),
                        rs.getString("device_class_byo_description"),
                        rs.getString("device_class_enterprise_description"),
                        rs.getString("device_class_button"),
                        rs.getString("byo_eula"),
                        rs.getString("enterprise_eula"),
                        rs.getString("eula_button"),
                        rs.getString("site_description"),
                        rs.getString("certificate_text"),
                        rs.getString("certificate_button"),
                        rs.getString("certificate_profile_name"),
                        rs.getString("certificate_profile_description"),
                        rs.getString("byo_text"),
                        rs.getString("byo_button"),
                        rs.getString("byo_profile_name"),
                        rs.getString("byo_profile_description"),
                        rs.getString("enterprise_text"),
                        rs.getString("enterprise_button"),
                        rs.getString("enterprise_profile_name"),
                        rs.getString("enterprise_profile_description"),
                        rs.getString("quick_add_text"),
                        rs.getString("quick_add_button"),
                        rs.getString("quick_add_name"),
                        rs.getString("quick_add_pending"),
                        rs.getString("android_app_description"),
                        rs.getString("android_app_install_button"),
                        rs.getString("android_app_already_installed_button"),
                        rs.getString("complete_message"),
                        rs.getString("failed_message"),
                        rs.getString("try_again_button"),
                        rs.getString("check_now_button"),
                        rs.getString("check_enrollment_message"),
                        rs.getString("logout_button")
                ));
            }
        } catch (Exception e) {
            jamfLog.error(e,e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // setSite looks up each access group's site through SiteHelper.getSiteByID, so the site
        // list is loaded here first if it has not been loaded yet.
        if (SiteHelper.getSites() == null) {
            new SiteHelper().refresh();
        }

        try {
            String STATEMENT_SELECT = "SELECT * FROM enrollment_access_groups";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                EnrollmentAccessGroup group = new EnrollmentAccessGroup(rs.getInt("group_type"),
                        rs.getString("group_name"),
                        rs.getString("group_id"),
                        rs.getInt("ldap_server_id"),
                        rs.getInt("enable_enterprise_enrollment") == 1,
                        rs.getInt("enable_byo_enrollment") == 1,
                        rs.getInt("require_eula") == 1);
                // A site_id of -2 marks the group as valid for any site instead of naming one site
                // (see setSite).
                setSite(group, rs.getInt("site_id"));
                enrollment.getAccessGroups().add(group);
            }
        } catch (Exception e) {
            jamfLog.error(e,e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        //Ensure en exists
        boolean foundEnglish = false;
        // The match ignores case, so a stored "EN" entry counts as English and no default is
        // added.
        for (String lang : enrollment.getEnrollmentProcessTextByLanguageCode().keySet()) {
            if (lang.equalsIgnoreCase("en")) foundEnglish = true;
        }

        if (!foundEnglish) {
            EnrollmentProcessText text = new EnrollmentProcessText();
            text.setEnglishDefaults();
            // The default is stored under lower-case "en", so callers that look up "en" always
            // find an entry after a read.
            enrollment.getEnrollmentProcessTextByLanguageCode().put("en", text);
        }

        //Ensure required enrollment access groups exist
        boolean foundAll = false;
        boolean foundJSS = false;
        // Both built-in group types are checked, but only a missing ALL_LDAP_USERS group leads to
        // a group being added below.
        for (EnrollmentAccessGroup group : enrollment.getAccessGroups()) {
            if (group.getType() == EnrollmentAccessGroup.AccessGroupType.ALL_JSS_USERS) foundJSS = true;
            else if (group.getType() == EnrollmentAccessGroup.AccessGroupType.ALL_LDAP_USERS) foundAll = true;
        }

        if (!foundAll) {
            // The added group enables enterprise enrollment; every other field keeps the
            // no-argument constructor's values.
            EnrollmentAccessGroup group = new EnrollmentAccessGroup();
            group.setType(EnrollmentAccessGroup.AccessGroupType.ALL_LDAP_USERS);
            group.setEnableEnterpriseEnrollment(true);
            enrollment.addEnrollmentAccessGroup(group);
        }

        // -1 stands for "no developer certificate identity"; any other ID is swapped for the full
        // identity object from DeveloperCertificateIdentityHelper.
        if (enrollment != null && enrollment.getDeveloperCertificateIdentityID() != -1) {
            DeveloperCertificateIdentity dci = DeveloperCertificateIdentityHelper.getDeveloperCertByID(enrollment.getDeveloperCertificateIdentityID());
            enrollment.setDeveloperCertificateIdentity(dci);
        }

        return enrollment;
    }

    @Override
    protected boolean update(Enrollment enrollment) {
        PreparedStatement ps = null;

        try {
            String STATEMENT_TRUNCATE = "TRUNCATE enrollment_settings";
            ps = DataSource.prepareStatementForExecute(STATEMENT_TRUNCATE);
            DataSource.execute(ps);
            STATEMENT_TRUNCATE = "TRUNCATE enrollment_process_localized_strings";
            ps = DataSource.prepareStatementForExecute(STATEMENT_TRUNCATE);
            DataSource.execute(ps);
            STATEMENT_TRUNCATE = "TRUNCATE enrollment_access_groups";
            ps = DataSource.prepareStatementForExecute(STATEMENT_TRUNCATE);
            DataSource.execute(ps);

            String STATEMENT_INSERT = "INSERT INTO enrollment_settings (restrict_reenrollment, single_profile, computer_enterprise_enrollment_enabled, management_account_username, management_account_password_type, management_account_password_length, management_account_password_encrypted, create_account, configure_ssh, hide_account, launch_self_service, start_ssh, developer_certificate_identity_id, login_image, login_image_filename, flush_management_history_on_remanage, flush_location_information_on_remanage, ios_enterprise_enrollment_enabled, ios_byo_enrollment_enabled, android_byo_enrollment_enabled, package_signing_enabled, flush_mdm_commands_on_reenroll) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
            // Booleans are written as 1 or 0, which matches read's "== 1" checks.
            ps.setInt(1, enrollment.getRestrictRenrollment() ? 1 : 0);
            ps.setInt(2, enrollment.getSingleProfile() ? 1 : 0);
            ps.setInt(3, enrollment.getOsxEnableEnterpriseEnrollment() ? 1 : 0);
            ps.setString(4, enrollment.getUserName());
            // The password type is stored as its integer code from getValue(), not as the enum's
            // name.
            ps.setInt(5, enrollment.getPasswordType().getValue());
            ps.setInt(6, enrollment.getRandomPasswordLength());
            // A blank password is stored as an empty string; any other password is encrypted with
            // PasswordService before it is written.
            if (StringUtils.isBlank(enrollment.getPassword())) {
                ps.setString(7, "");
            } else {
                ps.setString(7, PasswordService.encrypt(enrollment.getPassword()));
            }
            ps.setInt(8, enrollment.getCreateAccount() ? 1 : 0);
            ps.setInt(9, enrollment.isConfigureSSH() ? 1 : 0);
            ps.setInt(10, enrollment.getHideAccount() ? 1 : 0);
            ps.setInt(11, enrollment.getLaunchSelfService() ? 1 : 0);
            ps.setInt(12, enrollment.getEnsureSSHRunning() ? 1 : 0);
            // -1 is written when there is no identity, which read maps back to "none".
            ps.setInt(13, enrollment.getDeveloperCertificateIdentityID());
            ps.setBytes(14, enrollment.getLoginImage());
            ps.setString(15, enrollment.getLoginImageFileName());
            ps.setInt(16, enrollment.getFlushPolicyHistoryEnabled() ? 1 : 0);
            ps.setInt(17, enrollment.getFlushLocationInformationEnabled() ? 1 : 0);
            ps.setInt(18, enrollment.getIosEnableEnterpriseEnrollment()? 1 : 0);
            ps.setInt(19, enrollment.getIosEnableBYOEnrollment()? 1 : 0);
            ps.setInt(20, enrollment.getAndroidEnableBYOEnrollment()? 1 : 0);
            ps.setInt(21, enrollment.getSigningEnabled() ? 1 : 0);
            // Like the password type, this setting is stored as its getValue() integer code.
            ps.setInt(22, enrollment.getFlushMDMCommandsOnReEnroll().getValue());

            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e,e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        // The result depends only on the settings row: each text and group insert logs its own
        // failure, and update still returns true.
        for (EnrollmentProcessText text : enrollment.getEnrollmentProcessTextByLanguageCode().values()) {
            saveEnrollmentProcessText(text);
        }

        for (EnrollmentAccessGroup group : enrollment.getAccessGroups()) {
            saveEnrollmentAccessGroup(group);
        }

        return true;
    }

    /**
     * Appends one access group row and never removes existing rows; update truncates the table
     * before it calls this for each group, so a full save leaves no duplicates. Returns false if
     * the insert throws.
     */
    public boolean saveEnrollmentAccessGroup(EnrollmentAccessGroup group) {
        PreparedStatement ps = null;

        try {
            String STATEMENT_INSERT = "INSERT INTO enrollment_access_groups (group_type, group_name, group_id, ldap_server_id, enable_enterprise_enrollment, enable_byo_enrollment, require_eula, site_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
            // The group type is stored as its integer code, which read passes back into the
            // EnrollmentAccessGroup constructor as group_type.
            ps.setInt(1, group.getType().getType());
            ps.setString(2, group.getName());
            ps.setString(3, group.getId());
            ps.setInt(4, group.getLdapServerID());
            ps.setInt(5, group.isEnableEnterpriseEnrollment() ? 1 : 0);
            ps.setInt(6, group.isEnableBYOEnrollment() ? 1 : 0);
            ps.setInt(7, group.isRequireEULA() ? 1 : 0);
            ps.setInt(8, group.getSiteID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e,e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * Appends one language's text row; the column list here is ordered differently from the
     * constructor arguments in read, so each parameter index follows this column list, not the
     * constructor. Returns false if the insert throws.
     */
    public boolean saveEnrollmentProcessText(EnrollmentProcessText text) {
        PreparedStatement ps = null;

        try {
            String STATEMENT_INSERT = "INSERT INTO enrollment_process_localized_strings (language_code, title, username, password, login_button, device_class_description, device_class_byo, device_class_enterprise, byo_eula, enterprise_eula, eula_button, certificate_text, certificate_button, certificate_profile_name, certificate_profile_description, byo_text, byo_button, byo_profile_name, byo_profile_description, enterprise_text, enterprise_button, enterprise_profile_name, enterprise_profile_description, quick_add_text, quick_add_button, quick_add_name, device_class_byo_description, device_class_enterprise_description, device_class_button, android_app_description, android_app_install_button, android_app_already_installed_button, complete_message, failed_message, try_again_button, login_description, site_description, quick_add_pending, check_now_button, check_enrollment_message, logout_button)VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
            ps.setString(1, text.getLanguageCode());
            ps.setString(2, text.getTitle());
            ps.setString(3, text.getUsername());
            ps.setString(4, text.getPassword());
            ps.setString(5, text.getLoginButton());
            ps.setString(6, text.getDeviceClassDescription());
            ps.setString(7, text.getDeviceClassBYO());
            ps.setString(8, text.getDeviceClassEnterprise());
            ps.setString(9, text.getByoEULA());
            ps.setString(10, text.getEnterpriseEULA());
            ps.setString(11, text.getEulaButton());
            ps.setString(12, text.getCertificateText());
            ps.setString(13, text.getCertificateButton());
            ps.setString(14, text.getCertificateProfileName());
            ps.setString(15, text.getCertificateProfileDescription());
            ps.setString(16, text.getByoText());
            ps.setString(17, text.getByoButton());
            ps.setString(18, text.getByoProfileName());
            ps.setString(19, text.getByoProfileDescription());
            ps.setString(20, text.getEnterpriseText());
            ps.setString(21, text.getEnterpriseButton());
            ps.setString(22, text.getEnterpriseProfileName());
            ps.setString(23, text.getEnterpriseProfileDescription());
            ps.setString(24, text.getQuickAddText());
            ps.setString(25, text.getQuickAddButton());
            ps.setString(26, text.getQuickAddName());
            ps.setString(27, text.getDeviceClassBYODescription());
            ps.setString(28, text.getDeviceClassEnterpriseDescription());
            ps.setString(29, text.getDeviceClassButton());
            ps.setString(30, text.getAndroidAppDescription());
            ps.setString(31, text.getAndroidAppInstallButton());
            ps.setString(32, text.getAndroidAppAlreadyInstalledButton());
            ps.setString(33, text.getCompleteMessage());
            ps.setString(34, text.getFailedMessage());
            ps.setString(35, text.getTryAgainButton());
            ps.setString(36, text.getLoginDescription());
            ps.setString(37, text.getSiteDescription());
            ps.setString(38, text.getQuickAddPending());
            ps.setString(39, text.getCheckNowButton());
            ps.setString(40, text.getCheckEnrollmentMessage());
            ps.setString(41, text.getLogoutButton());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e,e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    @Override
    protected boolean delete(Enrollment object) {
        return false;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        return null;
    }

    /**
     * Static cache shared by every instance: it is null until the first refresh, and getEnrollment
     * fills it on demand.
     */
    private static Enrollment enrollment = null;

    @Override
    public void refresh() {
        // A new helper reads the settings (the id is ignored) and the result replaces the shared
        // cache before the parent's refresh runs.
        enrollment = new EnrollmentHelper().read(0);
        super.refresh();
    }

    /**
     * Synchronized on the class, so concurrent first callers run one at a time and only the first
     * one triggers a refresh here. Because read never returns null, the cache stays non-null after
     * that.
     */
    public static synchronized Enrollment getEnrollment() {
        if (enrollment == null) {
            new EnrollmentHelper().refresh();
        }
        return enrollment;
    }

    /**
     * Returns a display name for certificate-like objects: "" for null; the subject X.500 name for
     * an X509Certificate; for a KeyStore, the subject name of the first alias that has a
     * certificate, or "" if no alias has one; and "Encrypted P12 File" for any other object.
     */
    public static String getNameForCertObject(Object o) {
        try {
            if (o == null) {
                return "";
            } else if (o instanceof X509Certificate) {
                return ((X509Certificate) o).getSubjectX500Principal().getName();
            } else if (o instanceof KeyStore) {
                KeyStore ks = (KeyStore) o;
                // Aliases are checked in whatever order the KeyStore enumerates them, and the
                // first certificate found decides the name.
                Enumeration<String> aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                    if (cert != null) {
                        return cert.getSubjectX500Principal().getName();
                    }
                }

                return "";
            } else {
                return "Encrypted P12 File";
            }
        } catch (KeyStoreException e) {
            // A KeyStoreException, for example from a keystore that was never loaded, is logged at
            // debug level and gives "".
            jamfLog.debug("Unable to get name for cert object", e);
            return "";
        }
    }

    /**
     * Retrieve the management password for a computer or computer invitation
     *
     * @param uuid       The UDID of the computer
     * @param invitation The computer invitation
     * @return A management password according to the invitation type and enrollment settings, or null (no password)
     */
    public static String getManagementPassword(String uuid, ComputerInvitation invitation) {
        // The computer is looked up only for a non-empty uuid, so a null or empty uuid skips both
        // the lookup and the save step below.
        ComputerShell shell = null;
        if (!StringUtils.isEmpty(uuid)) {
            shell = ComputerHelper.getComputerByUDID(uuid);
        }
        String password = null;

        // A DEFAULT-type invitation always supplies the password, even when it is null or empty.
        // In that case nothing is saved and that value is returned.
        if (invitation != null && invitation.getComputerInvitationType() == ComputerInvitationType.DEFAULT) {
            password = invitation.getPassword();
        } else {
            // Example: with no invitation and a computer that already stores "abc", "abc" is
            // returned at once and nothing is written.
            if (shell != null && !StringUtils.isEmpty(shell.getManagementPassword())) {
                return shell.getManagementPassword();
            } else if (getEnrollment().getOsxEnableEnterpriseEnrollment()) {
                // A password is generated only when getOsxEnableEnterpriseEnrollment is true;
                // generate can still return null for a type that is neither STATIC nor RANDOM.
                password = generate(getEnrollment().getPasswordType());
            }
        }

        // only save if a password was obtained
        if (shell != null && !StringUtils.isEmpty(password)) {
            // For example, a DEFAULT invitation with password "x" for a known computer overwrites
            // that computer's stored management password with "x", and ComputerHelper saves the
            // change.
            shell.setManagementPassword(password);
            ComputerHelper.updateManagementAccountPassword(shell);
        }

        return password;
    }

    static void setSite(EnrollmentAccessGroup group, int siteID) {
        // -2 means any site; any other ID is looked up through SiteHelper and converted to a core
        // Site by CoreJssMapper.
        if (siteID == -2) group.setAnySite(true);
        else {
            group.setAnySite(false);
            group.setSite(CoreJssMapper.INSTANCE.toSite(SiteHelper.getSiteByID(siteID)));
        }
    }

    /**
     * Generates a password from the type of password provided and the Enrollment configuration if needed
     *
     * @param type Password type
     * @return If Static: Returns enrollment.getPassword(), If Random: Returns a randomly generated alphanumeric
     * string, that is enrollment.getRandomPasswordLength() length, otherwise: returns null
     */
    public static String generate(com.pelreren.jss.core.objects.enrollment.Enrollment.ManagementAccountPasswordType type) {
        // Both branches read from the cached settings through getEnrollment, so the first call
        // triggers a refresh. For example, RANDOM with a configured length of 8 gives an
        // 8-character password.
        if (type == com.pelreren.jss.core.objects.enrollment.Enrollment.ManagementAccountPasswordType.STATIC) {
            return EnrollmentHelper.getEnrollment().getPassword();
        } else if (type == com.pelreren.jss.core.objects.enrollment.Enrollment.ManagementAccountPasswordType.RANDOM) {
            return PasswordService.generateMixedAlphanumericPassword(EnrollmentHelper.getEnrollment().getRandomPasswordLength());
        }
        return null;
    }
}
