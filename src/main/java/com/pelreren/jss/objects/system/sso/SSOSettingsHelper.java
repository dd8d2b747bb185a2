/*
 * Persists the SSO settings as one row of sso_settings with ID 0 through the CRUDHelper hooks.
 * create and update both run one REPLACE that writes every column, so each save replaces the whole
 * row. read ignores its id, queries row 0 and falls back to a default SSOSettings, so
 * getSsoSettings returns an object even when nothing is stored. Each static accessor re-reads the
 * database. The keystore and key passwords are passed through PasswordService.encrypt before they
 * are written.
 */
package com.pelreren.jss.objects.system.sso;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.utils.PasswordService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Stores the single SSO configuration in sso_settings (one row, ID 0). Each read gives a new
 * copy, so a change not saved never reaches the stored settings.
 */
public class SSOSettingsHelper extends CRUDHelper<SSOSettings>
{
    private static final Logger jamfLog = Logger.getLogger(SSOSettingsHelper.class);

    public SSOSettingsHelper()
    {
        super(new SSOSettings());
    }

    /** The stored settings; the defaults when none are stored. */
    public static SSOSettings getSsoSettings()
    {
        // read ignores the id; 0 just names the single row.
        return new SSOSettingsHelper().read(0);
    }

    public static boolean isSsoEnabledForJss()
    {
        // Each call runs a fresh query, so checking several flags in one request queries several
        // times.
        return getSsoSettings().isEnabledJss();
    }

    public static boolean isSsoEnabledForOSX()
    {
        return getSsoSettings().isEnabledOsx();
    }

    @Override
    protected boolean create(SSOSettings settings)
    {
        // No separate insert is needed, because REPLACE in update inserts row 0 when it is
        // missing.
        return update(settings);
    }

    @Override
    protected SSOSettings read(int id)
    {
        SSOSettings settings = DataSource.runSelect("SELECT * FROM sso_settings WHERE sso_settings_id=0", jamfLog, new RsFunction<SSOSettings>()
        {
            @Override
            public SSOSettings apply(ResultSet rs) throws SQLException
            {
                // Only the first row is read; a null or empty result gives null, which read then
                // turns into defaults.
                return rs != null && rs.next() ? new SSOSettings(rs) : null;
            }
        });
        return settings == null ? new SSOSettings() : settings;
    }

    @Override
    protected boolean update(SSOSettings s)
    {
        SSOKeystore k = s.getKeystore();
        // For the Other provider, the custom type name is stored in sso_providerName in place of
        // the literal name Other.
        boolean otherProvider = SSOProviders.Other.providerName().equals(s.getProviderName());
        // The 24 placeholders follow the column list after the fixed ID 0, and booleans are
        // written as 1 or 0. A new column needs a placeholder and an argument at the same
        // position. The keystore type is stored by enum name, the same name SSOKeystoreHelper uses
        // as the KeyStore type.
        return DataSource.runQuery("REPLACE INTO sso_settings (sso_settings_id, is_enabled_jss, is_enabled_bypass, is_enabled_osx, is_enabled_enrollment, sso_providerName, sso_providerType,"
                + " nameId_mapping, saml_entity_id, saml_idp_url, saml_session_timeout, saml_federationMetadataFileName, saml_federationMetadataFile, is_enabled_idp_slo,"
                + " group_attribute_name, group_rdn_key, is_user_attribute_enabled, user_attribute_name, saml_keystore, saml_keystore_file_name, saml_keystore_type,"
                + " saml_keystore_setup_type, saml_keystore_password_encrypted, saml_key_alias, saml_key_password_encrypted) VALUES (0,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", jamfLog,
            s.isEnabledJss() ? 1 : 0, s.isEnabledBypass() ? 1 : 0, s.isEnabledOsx() ? 1 : 0, s.isEnabledEnrollment() ? 1 : 0,
            otherProvider ? s.getOtherProviderTypeName() : s.getProviderName(), s.getProviderTypeID(), s.getNameIdMapping(), s.getEntityID(), s.getIdpURL(), s.getSessionTimeout(),
            s.getMetadataFileName(), s.getFederationMetadataFile(), s.isEnabledIdpSingleLogout() ? 1 : 0, s.getGroupAttributeName(), s.getGroupRdnKey(),
            s.isUserAttributeEnabled() ? 1 : 0, s.getUserAttributeName(), k.getKeystoreFile(), k.getKeystoreFileName(), k.getType().name(), k.getKeystoreSetupType().getName(),
            PasswordService.encrypt(k.getKeystorePassword()), k.getKeyAlias(), PasswordService.encrypt(k.getKeyPassword()));
    }

    @Override
    protected boolean delete(SSOSettings settings)
    {
        // Deletes every row whatever the argument is; the next read returns the defaults.
        return DataSource.runQuery("DELETE FROM sso_settings", jamfLog);
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // No frequency metrics are reported for the SSO settings.
        return new ArrayList<>();
    }
}
