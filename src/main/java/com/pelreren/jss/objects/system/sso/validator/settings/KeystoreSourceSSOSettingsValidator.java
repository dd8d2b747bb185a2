/*
 * Puts the chosen keystore into the settings and, unless none was chosen, checks it through
 * SSOKeystoreHelper. The generated keystore is first moved from the session into the settings'
 * cache, so that the lookup by setup type finds it. The uploaded one gets the submitted passwords
 * and key name before the checks. At most one error is reported, each on the form field it
 * concerns.
 */
package com.pelreren.jss.objects.system.sso.validator.settings;

import com.pelreren.jss.objects.system.sso.SSOKeystore;
import com.pelreren.jss.objects.system.sso.SSOKeystoreHelper;
import com.pelreren.jss.objects.system.sso.SSOKeystoreSetupType;
import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.SSOSettingsHTMLResponse;
import com.pelreren.jss.objects.system.sso.ajax.GenerateCertificateSSOAjaxAction;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;
import com.pelreren.jss.objects.system.sso.validator.Validator;

import java.security.cert.X509Certificate;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * Takes the chosen signing keystore: none, the uploaded one (opened with the submitted passwords,
 * its key looked up by the submitted name) or the one generated in this browser session. A
 * keystore that does not open, lacks the key or holds an expired certificate is refused.
 */
public class KeystoreSourceSSOSettingsValidator extends Validator
{
    @Override
    public ValidationResult validate(SSOSettings settings, HttpServletRequest request)
    {
        ValidationResult.Builder result = new ValidationResult.Builder();
        SSOKeystoreSetupType setupType = SSOKeystoreSetupType.fromName(parameter(request, SSOSettingsHTMLResponse.FIELD_SELECT_CERTIFICATE));
        Object generated = request.getSession().getAttribute(GenerateCertificateSSOAjaxAction.SESSION_GENERATED_KEYSTORE);
        // The session attribute is used only when it is an SSOKeystore; otherwise the cache lookup
        // gives whatever the cache already holds for GENERATED.
        if (setupType == SSOKeystoreSetupType.GENERATED && generated instanceof SSOKeystore)
        {
            settings.addKeystoreToCache((SSOKeystore) generated);
        }
        SSOKeystore keystore = settings.getKeystoreFromCache(setupType);
        if (setupType == SSOKeystoreSetupType.UPLOADED)
        {
            // A missing password parameter is stored as an empty string rather than null; the key
            // password below is handled the same way.
            keystore.setKeystorePassword(request.getParameter(SSOSettingsHTMLResponse.FIELD_KEYSTORE_PASSWORD) == null ? "" : request.getParameter(SSOSettingsHTMLResponse.FIELD_KEYSTORE_PASSWORD));
            keystore.setKeyAlias(parameter(request, SSOSettingsHTMLResponse.FIELD_KEY_NAME));
            keystore.setKeyPassword(request.getParameter(SSOSettingsHTMLResponse.FIELD_KEY_PASSWORD) == null ? "" : request.getParameter(SSOSettingsHTMLResponse.FIELD_KEY_PASSWORD));
        }
        // This is set before the NONE return, so choosing none still stores the keystore the cache
        // gives for that type.
        settings.setKeystore(keystore);
        if (setupType == SSOKeystoreSetupType.NONE)
        {
            return result.build();
        }
        // A keystore with no file bytes gets the no-keys error, and no further checks run.
        if (keystore.getKeystoreFile().length == 0)
        {
            return result.addError(SSOSettingsHTMLResponse.FIELD_SELECT_CERTIFICATE, message(SSOSettingsHTMLResponse.FIELD_SSO_NO_KEYS_ERROR, request)).build();
        }
        SSOKeystoreHelper helper = new SSOKeystoreHelper(keystore);
        // The checks run in order and stop at the first failure: the keystore opens, the key name
        // is a certificate alias, the key password opens the key, and the certificate is current.
        if (helper.load() == null)
        {
            result.addError(SSOSettingsHTMLResponse.FIELD_KEYSTORE_PASSWORD, message(SSOSettingsHTMLResponse.FIELD_KEYSTORE_NOT_LOADED_ERROR, request));
        }
        else if (!helper.getCertificateAliases().contains(keystore.getKeyAlias()))
        {
            result.addError(SSOSettingsHTMLResponse.FIELD_KEY_NAME, message(SSOSettingsHTMLResponse.FIELD_KEY_NAME_NOT_FOUND_ERROR, request));
        }
        else if (!helper.isKeyPasswordValid())
        {
            result.addError(SSOSettingsHTMLResponse.FIELD_KEY_PASSWORD, message(SSOSettingsHTMLResponse.FIELD_KEY_PASSWORD_NOT_VALID_ERROR, request));
        }
        else
        {
            X509Certificate certificate = helper.getSSOCertificate();
            // A missing certificate counts as expired, and so does one whose expiry date is before
            // now, for example one that expired yesterday.
            if (certificate == null || certificate.getNotAfter().before(new Date()))
            {
                result.addError(SSOSettingsHTMLResponse.FIELD_SELECT_CERTIFICATE, message(SSOSettingsHTMLResponse.FIELD_KEY_EXPIRED_ERROR, request));
            }
        }
        return result.build();
    }
}
