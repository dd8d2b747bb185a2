/*
 * Runs the single-sign-on settings page: it turns form fields into an SSOSettings object, checks
 * it against a fixed chain of validators, saves it, and answers AJAX calls by action name. The
 * methods share the ssoSettings field, which castObject fills from the inherited targetObject, so
 * castObject has to run before readObjectChangesFromRequest, save, prepareObjectView or
 * respondToAJAXRequest read it. Two static collections are built once in the static initializer
 * and shared by every instance: a map from action name to AJAX handler, and an ordered list of
 * validators. Saving may first store a newly generated certificate and reverts it when the save
 * fails. The page can also stream the current certificate as a PEM download.
 */
package com.pelreren.jss.objects.system.sso;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.system.sso.ajax.GenerateCertificateSSOAjaxAction;
import com.pelreren.jss.objects.system.sso.ajax.GetUploadedCertKeysSSOAjaxAction;
import com.pelreren.jss.objects.system.sso.ajax.SSOAjaxAction;
import com.pelreren.jss.objects.system.sso.ajax.ValidateSettingsSSOAjaxAction;
import com.pelreren.jss.objects.system.sso.command.ReversibleCommand;
import com.pelreren.jss.objects.system.sso.command.SaveGeneratedCertificateCommand;
import com.pelreren.jss.objects.system.sso.validator.ValidationError;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;
import com.pelreren.jss.objects.system.sso.validator.Validator;
import com.pelreren.jss.objects.system.sso.validator.settings.EntityIdSSOSettingsValidator;
import com.pelreren.jss.objects.system.sso.validator.settings.FileMetadataSSOSettingsValidator;
import com.pelreren.jss.objects.system.sso.validator.settings.GroupMappingRdnKeySSOSettingsValidator;
import com.pelreren.jss.objects.system.sso.validator.settings.GroupMappingSSOSettingsValidator;
import com.pelreren.jss.objects.system.sso.validator.settings.HttpMetadataSSOSettingsValidator;
import com.pelreren.jss.objects.system.sso.validator.settings.KeystoreSourceSSOSettingsValidator;
import com.pelreren.jss.objects.system.sso.validator.settings.MetadataSourceSSOSettingsValidator;
import com.pelreren.jss.objects.system.sso.validator.settings.ProviderSSOSettingsValidator;
import com.pelreren.jss.objects.system.sso.validator.settings.SessionTimeoutSSOSettingsValidator;
import com.pelreren.jss.objects.system.sso.validator.settings.UserMappingSSOSettingsValidator;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.bouncycastle.openssl.PEMWriter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Page handler typed on SSOSettings; the routing fields set in the constructor and the overridden
 * hooks plug it into the HTMLResponse base class.
 */
public class SSOSettingsHTMLResponse extends HTMLResponse<SSOSettings> {

    private static final Logger jamfLog = Logger.getLogger(SSOSettingsHTMLResponse.class);

    /**
     * Each constant's value is its own name; it serves as a request parameter name, a localized
     * string key passed to SSOSettings.localizedStringTitle, or an AJAX action key.
     */
    public static final String FIELD_SSO_PASSWORD_POLICY_HEADING = "FIELD_SSO_PASSWORD_POLICY_HEADING";
    public static final String FIELD_IDP_INFORMATION_HEADING = "FIELD_IDP_INFORMATION_HEADING";

    public static final String FIELD_ENTITY_ID = "FIELD_ENTITY_ID";
    public static final String FIELD_ENABLED_JSS = "FIELD_ENABLED_JSS";
    public static final String FIELD_ENABLED_OSX = "FIELD_ENABLED_OSX";
    public static final String FIELD_ENABLED_ENROLLMENT = "FIELD_ENABLED_ENROLLMENT";
    public static final String FIELD_SELECT_PROVIDER = "FIELD_SELECT_PROVIDER";
    public static final String FIELD_SESSION_TIMEOUT = "FIELD_SESSION_TIMEOUT";
    public static final String BUTTON_GET_METADATA = "BUTTON_GET_METADATA";
    public static final String FIELD_SELECT_METADATA_SOURCE = "FIELD_SELECT_METADATA_SOURCE";
    public static final String FIELD_SOURCE_URL = "FIELD_SOURCE_URL";
    public static final String FIELD_SOURCE_FILE = "FIELD_SOURCE_FILE";
    public static final String FIELD_SELECT_CERTIFICATE = "FIELD_SELECT_CERTIFICATE";
    public static final String FIELD_SSO_CERTIFICATE_HEADING = "FIELD_SSO_CERTIFICATE_HEADING";
    public static final String FIELD_SSO_CERTIFICATE_SERIAL_NUMBER = "FIELD_SSO_CERTIFICATE_SERIAL_NUMBER";
    public static final String FIELD_SSO_CERTIFICATE_SUBJECT = "FIELD_SSO_CERTIFICATE_SUBJECT";
    public static final String FIELD_SSO_CERTIFICATE_ISSUER = "FIELD_SSO_CERTIFICATE_ISSUER";
    public static final String FIELD_SSO_CERTIFICATE_EXPIRES = "FIELD_SSO_CERTIFICATE_EXPIRES";
    public static final String FIELD_USE_BUILTIN_CERTIFICATE = "FIELD_USE_BUILTIN_CERTIFICATE";
    public static final String FIELD_USE_EXTERNAL_KEYSTORE = "FIELD_USE_EXTERNAL_KEYSTORE";
    public static final String FIELD_KEYSTORE_PASSWORD = "FIELD_KEYSTORE_PASSWORD";
    public static final String FIELD_KEY_NAME = "FIELD_KEY_NAME";
    public static final String FIELD_KEY_PASSWORD = "FIELD_KEY_PASSWORD";
    public static final String FIELD_SSO_KEYSTORE_FILE = "FIELD_SSO_KEYSTORE_FILE";
    public static final String FIELD_ENABLED_BYPASS = "FIELD_ENABLED_BYPASS";
    public static final String FIELD_FAILOVER_INFO = "FIELD_FAILOVER_INFO";
    public static final String FIELD_OTHER_PROVIDER = "FIELD_OTHER_PROVIDER";
    public static final String FIELD_BYPASS_UTILIZATION = "FIELD_BYPASS_UTILIZATION";
    public static final String FIELD_SSO_SETTINGS = "FIELD_SSO_SETTINGS";
    public static final String FIELD_ACCESS_DENIED = "FIELD_ACCESS_DENIED";
    public static final String FIELD_SSO_ERROR = "FIELD_SSO_ERROR";
    public static final String FIELD_SSO_LOGOUT_ERROR = "FIELD_SSO_LOGOUT_ERROR";
    public static final String FIELD_METADATA_UNAVAILABLE_ERROR = "FIELD_METADATA_UNAVAILABLE_ERROR";
    public static final String FIELD_LOGOUT = "FIELD_LOGOUT";
    public static final String LABEL_FILE_UPLOAD = "LABEL_FILE_UPLOAD";
    public static final String LABEL_CERT_UPLOAD = "LABEL_CERT_UPLOAD";
    public static final String LABEL_CERT_GENERATE = "LABEL_CERT_GENERATE";
    /**
     * These four values are the keys of ajaxActionMap and are matched against the inherited
     * ajaxAction in respondToAJAXRequest.
     */
    public static final String AJAX_ACTION_GENERATE_SSO_CERT = "AJAX_ACTION_GENERATE_SSO_CERT";
    public static final String AJAX_ACTION_GET_UPLOADED_CERT_KEYS = "AJAX_ACTION_GET_UPLOADED_CERT_KEYS";
    public static final String AJAX_ACTION_VALIDATE_IDP_METADATA_FILE = "AJAX_ACTION_VALIDATE_IDP_METADATA_FILE";
    public static final String AJAX_ACTION_VALIDATE_IDP_METADATA_URL = "AJAX_ACTION_VALIDATE_IDP_METADATA_URL";

    public static final String FIELD_SSO_GENERATING_CERT_ERROR = "FIELD_SSO_GENERATING_CERT_ERROR";
    public static final String FIELD_KEYSTORE_NOT_LOADED_ERROR = "FIELD_KEYSTORE_NOT_LOADED_ERROR";
    public static final String FIELD_KEY_NAME_NOT_FOUND_ERROR = "FIELD_KEY_NAME_NOT_FOUND_ERROR";
    public static final String FIELD_KEY_EXPIRED_ERROR = "FIELD_KEY_EXPIRED_ERROR";
    public static final String FIELD_KEY_PASSWORD_NOT_VALID_ERROR = "FIELD_KEY_PASSWORD_NOT_VALID_ERROR";
    public static final String FIELD_INVALID_METADATA_ERROR = "FIELD_INVALID_METADATA_ERROR";
    public static final String FIELD_INVALID_RDN_KEY_ERROR = "FIELD_INVALID_RDN_KEY_ERROR";
    public static final String FIELD_SSO_NO_KEYS_ERROR = "FIELD_SSO_NO_KEYS_ERROR";
    public static final String FIELD_SAVE_POPUP = "FIELD_SAVE_POPUP";
    public static final String FIELD_SAVE_POPUP_WARNING = "FIELD_SAVE_POPUP_WARNING";
    public static final String SELECT_PLACEHOLDER = "SELECT_PLACEHOLDER";
    public static final String CERTIFICATE_PLACEHOLDER = "CERTIFICATE_PLACEHOLDER";
    public static final String DOWNLOAD_CERTIFICATE = "DOWNLOAD_CERTIFICATE";
    public static final String FIELD_INVALID_METADATA_NO_ENDPOINT = "FIELD_INVALID_METADATA_NO_ENDPOINT";
    public static final String FIELD_INVALID_METADATA_INVALID_ENDPOINT_INVALID_BINDING = "FIELD_INVALID_METADATA_INVALID_ENDPOINT_INVALID_BINDING";
    public static final String FIELD_INVALID_METADATA_INVALID_ENDPOINT_INVALID_LOCATION = "FIELD_INVALID_METADATA_INVALID_ENDPOINT_INVALID_LOCATION";
    public static final String FIELD_INVALID_METADATA_NO_SIGNING_CERTIFICATE = "FIELD_INVALID_METADATA_NO_SIGNING_CERTIFICATE";
    public static final String FIELD_INVALID_METADATA_NO_IDPSSODESCRIPTOR = "FIELD_INVALID_METADATA_NO_IDPSSODESCRIPTOR";
    public static final String FIELD_INVALID_METADATA_INVALID_ENTITY_ID = "FIELD_INVALID_METADATA_INVALID_ENTITY_ID";
    public static final String FIELD_INVALID_METADATA_NO_VALID_ENTITY_DESCRIPTOR = "FIELD_INVALID_METADATA_NO_VALID_ENTITY_DESCRIPTOR";
    public static final String FIELD_INVALID_METADATA_TOO_MANY_ENTITY_DESCRIPTORS = "FIELD_INVALID_METADATA_TOO_MANY_ENTITY_DESCRIPTORS";
    public static final String FIELD_INVALID_URL_FORMAT = "FIELD_INVALID_URL_FORMAT";
    public static final String FIELD_SSO_ENSURE_TO_CLOSE_SESSION = "FIELD_SSO_ENSURE_TO_CLOSE_SESSION";
    public static final String FIELD_SSO_ENSURE_TO_CLOSE_SELF_SERVICE = "FIELD_SSO_ENSURE_TO_CLOSE_SELF_SERVICE";
    public static final String FIELD_GROUP_MAPPING_ATTRIBUTE_NAME = "FIELD_GROUP_MAPPING_ATTRIBUTE_NAME";
    public static final String FIELD_GROUP_MAPPING_RDN_KEY = "FIELD_GROUP_MAPPING_RDN_KEY";
    public static final String FIELD_SESSION_CONFLICT = "FIELD_SESSION_CONFLICT";
    public static final String FIELD_ENROLLMENT_NO_LOGIN = "FIELD_ENROLLMENT_NO_LOGIN";
    public static final String FIELD_SSO_USER_MAPPING_SAML = "FIELD_SSO_USER_MAPPING_SAML";
    public static final String FIELD_SSO_USER_MAPPING_SAML_ATTRIBUTE = "FIELD_SSO_USER_MAPPING_SAML_ATTRIBUTE";
    public static final String FIELD_SSO_USER_MAPPING_SAML_ATTRIBUTE_NAME = "FIELD_SSO_USER_MAPPING_SAML_ATTRIBUTE_NAME";
    public static final String FIELD_SSO_USER_MAPPING_JSS = "FIELD_SSO_USER_MAPPING_JSS";
    public static final String FIELD_NAMEID_MAPPING = "FIELD_NAMEID_MAPPING";

    /**
     * Package-private and null until castObject runs; it holds the same object as targetObject,
     * typed as SSOSettings.
     */
    SSOSettings ssoSettings;

    /**
     * Filled once in the static initializer and only read afterwards in this class, so all
     * requests share the same handler instances.
     */
    private final static Map<String, SSOAjaxAction> ajaxActionMap = new HashMap<>();
    /**
     * The order of this list sets the order in which validation errors are collected and added to
     * the request.
     */
    private final static List<Validator> validatorList = new ArrayList<>();

    static {
        // Both metadata validation actions reuse ValidateSettingsSSOAjaxAction and differ only in
        // the validator they wrap, one for an uploaded file and one for a URL.
        ajaxActionMap.put(AJAX_ACTION_GENERATE_SSO_CERT, new GenerateCertificateSSOAjaxAction());
        ajaxActionMap.put(AJAX_ACTION_GET_UPLOADED_CERT_KEYS, new GetUploadedCertKeysSSOAjaxAction());
        ajaxActionMap.put(AJAX_ACTION_VALIDATE_IDP_METADATA_FILE, new ValidateSettingsSSOAjaxAction(new FileMetadataSSOSettingsValidator()));
        ajaxActionMap.put(AJAX_ACTION_VALIDATE_IDP_METADATA_URL, new ValidateSettingsSSOAjaxAction(new HttpMetadataSSOSettingsValidator()));
        // Every validator runs on each form submit; a failure in one does not stop the ones after
        // it, so the page can show all errors at once.
        validatorList.add(new ProviderSSOSettingsValidator());
        validatorList.add(new EntityIdSSOSettingsValidator());
        validatorList.add(new MetadataSourceSSOSettingsValidator());
        validatorList.add(new KeystoreSourceSSOSettingsValidator());
        validatorList.add(new SessionTimeoutSSOSettingsValidator());
        validatorList.add(new GroupMappingSSOSettingsValidator());
        validatorList.add(new GroupMappingRdnKeySSOSettingsValidator());
        validatorList.add(new UserMappingSSOSettingsValidator());
    }

    /**
     * Sets the inherited routing fields and starts with a fresh SSOSettings as targetObject;
     * includePageListObjects is empty because there is no list view.
     */
    public SSOSettingsHTMLResponse() {
        respondToURI = "sso.html";
        redirectParentURI = "view/settings/system";
        includePageListObjects = "";
        includePageCRUDForObject = "sso.jsp";
        targetObject = new SSOSettings();
        parentTabURI = "view/settings/all";
    }

    @Override
    protected void castObject() {
        // Works only while targetObject is an SSOSettings, as the constructor sets it; any other
        // type would throw ClassCastException here.
        ssoSettings = (SSOSettings) targetObject;
    }

    @Override
    protected int prepareListView() {
        // There is a single settings object and no list, so a list request is sent to the read
        // view with a 307 status.
        redirectRequestToRead();
        return HttpServletResponse.SC_TEMPORARY_REDIRECT;
    }

    @Override
    protected int prepareObjectView() {
        // The metadata button label is offered only when SSO is enabled for the JSS.
        if (ssoSettings.isEnabledJss()) {
            request.setAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON", SSOSettings.localizedStringTitle(BUTTON_GET_METADATA, request));
        }
        return 2;
    }

    @Override
    protected int respondToCustomAction() {
        // userAction is compared with the localized button text, so the match depends on the
        // request's locale giving the same string that was rendered on the button.
        if (userAction.equals(SSOSettings.localizedStringTitle(BUTTON_GET_METADATA, request))) {
            try {
                // The redirect target is relative to the current request path; an IOException is
                // only logged.
                response.sendRedirect("saml/metadata");
            } catch (IOException e) {
                jamfLog.error("Error while redirecting to metadata", e);
            }
        } else if ("download".equals(userAction)) {
            downloadSsoCertificate(response);
        }
        // Every branch returns 307, even when no action matched or the redirect or download
        // failed.
        return HttpServletResponse.SC_TEMPORARY_REDIRECT;
    }

    @Override
    protected boolean readObjectChangesFromRequest() {
        jamfLog.debug("Updating object from request...");

        // A checkbox counts as on only when its parameter is present at all, because browsers
        // leave unchecked boxes out of the form; absent means false.
        ssoSettings.setEnabledJss(request.getParameter(FIELD_ENABLED_JSS) != null);
        ssoSettings.setEnabledOsx(request.getParameter(FIELD_ENABLED_OSX) != null);
        ssoSettings.setEnabledBypass(request.getParameter(FIELD_ENABLED_BYPASS) != null);
        ssoSettings.setEnabledEnrollment(request.getParameter(FIELD_ENABLED_ENROLLMENT) != null);
        // A missing or non-numeric parameter makes Integer.valueOf throw NumberFormatException,
        // which this method does not catch. These setters change ssoSettings before validation
        // runs, so the object holds the new values even when the method returns false.
        ssoSettings.setNameIdMapping(Integer.valueOf(request.getParameter(FIELD_NAMEID_MAPPING)));

        ValidationResult.Builder resultBuilder = new ValidationResult.Builder();

        // Each validator gets the already updated settings together with the raw request, and all
        // of their errors are merged into one builder.
        for (Validator validator : validatorList) {
            ValidationResult settingsValidationResult = validator.validate(ssoSettings, request);
            resultBuilder.addErrors(settingsValidationResult.getValidationErrors());
        }

        ValidationResult result = resultBuilder.build();

        // Each error is attached to its own field id so the page can show it beside that field.
        for (ValidationError error : result.getValidationErrors()) {
            this.addErrorToRequest(error.getFieldId(), error.getMessage());
        }

        // The outcome comes from the merged result, so a single error from any validator makes the
        // whole update fail.
        return result.isSuccess();
    }

    @Override
    protected boolean save() {
        // Built before the try block so that both the failure branch and the catch can call
        // revert, whether or not execute ran.
        ReversibleCommand saveIssuedCertCommand = new SaveGeneratedCertificateCommand(ssoSettings);
        try {
            // The generated certificate is stored before the settings themselves and is undone
            // below if saving the settings fails.
            if (isNewKeystoreGenerated()) {
                saveIssuedCertCommand.execute();
            }
            // Read before super.save so the check below compares the old stored state with the new
            // one. For example, if macOS SSO was off and the form turns it on, a successful save
            // runs updateSelfServiceAccessLevel; if it was already on, that call is skipped.
            boolean isOsxCurrentlyEnabled = SSOSettingsHelper.isSsoEnabledForOSX();
            boolean isSaved = super.save();
            if (isSaved && !isOsxCurrentlyEnabled && ssoSettings.isEnabledOsx()) {
                SSOSelfServiceHelper ssoSelfServiceHelper = new SSOSelfServiceHelper();
                ssoSelfServiceHelper.updateSelfServiceAccessLevel();
            }
            if (!isSaved) {
                saveIssuedCertCommand.revert();
            }
            return isSaved;
        } catch (Exception e) {
            jamfLog.error("Error while saving SSO settings", e);
            saveIssuedCertCommand.revert();
        }
        return false;
    }

    private boolean isNewKeystoreGenerated() {
        // Compares the stored settings' keystore with the incoming one using SSOKeystore.equals.
        // For example, a changed keystore of type GENERATED gives true, while an unchanged one or
        // a changed UPLOADED keystore gives false.
        SSOKeystore currentKeystore = SSOSettingsHelper.getSsoSettings().getKeystore();
        SSOKeystore incomingKeystore = ssoSettings.getKeystore();
        return !currentKeystore.equals(incomingKeystore) && incomingKeystore.getKeystoreSetupType() == SSOKeystoreSetupType.GENERATED;
    }

    /**
     * Adds one option per SSOProviders constant in declaration order, using the provider name as
     * the option text.
     */
    public static InputField.SelectOptions getIdpProviderOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        for (SSOProviders provider : SSOProviders.values()) {
            options.addOption(provider.providerName());
        }
        return options;
    }

    /**
     * Adds one option per alias returned by the given keystore helper, in the order it returns
     * them.
     */
    public static InputField.SelectOptions getCertKeyOptions(SSOKeystoreHelper keystoreHelper) {
        InputField.SelectOptions options = new InputField.SelectOptions();
        for (String alias : keystoreHelper.getCertificateAliases()) {
            options.addOption(alias);
        }
        return options;
    }

    /**
     * Three fixed options, each with the setup type name as value and a localized label; NONE
     * comes first and serves as the placeholder choice.
     */
    public static InputField.SelectOptions getCertificateChoices(HttpServletRequest request) {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(SSOKeystoreSetupType.NONE.getName(),SSOSettings.localizedStringTitle(CERTIFICATE_PLACEHOLDER, request));
        options.addOption(SSOKeystoreSetupType.UPLOADED.getName(),SSOSettings.localizedStringTitle(FIELD_USE_EXTERNAL_KEYSTORE, request));
        options.addOption(SSOKeystoreSetupType.GENERATED.getName(),SSOSettings.localizedStringTitle(FIELD_USE_BUILTIN_CERTIFICATE, request));
        return options;
    }

    /**
     * Two fixed options, FILE then URL, each with the source name as value and a localized label.
     */
    public static InputField.SelectOptions getMetadataSources(HttpServletRequest request) {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(SSOMetadataSource.FILE.getName(), SSOSettings.localizedStringTitle(FIELD_SOURCE_FILE, request));
        options.addOption(SSOMetadataSource.URL.getName(), SSOSettings.localizedStringTitle(FIELD_SOURCE_URL, request));
        return options;
    }

    @Override
    public boolean isHistoryEnabled() {
        return true;
    }

    @Override
    public int respondToAJAXRequest(Document xmldoc, Element element) {
        try {
            // An unknown or null action name finds no entry in the map and is answered with 503
            // rather than an error.
            SSOAjaxAction ssoAjaxAction = ajaxActionMap.get(ajaxAction);
            if (ssoAjaxAction == null) {
                return HttpServletResponse.SC_SERVICE_UNAVAILABLE;
            }
            // The handler writes its reply into the given XML document and element, and its status
            // code is returned unchanged.
            return ssoAjaxAction.process(xmldoc, element, ssoSettings, request);

        } catch (Exception e) {
            jamfLog.error("Error while processing AJAX action", e);
            return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }

    }

    private void downloadSsoCertificate(HttpServletResponse response) {
        try {
            // The certificate comes from the currently stored keystore, not from the settings
            // being edited on the page.
            X509Certificate cert = SSOKeystoreHelper.forCurrentKeystore().getSSOCertificate();
            response.setContentType("application/octet-stream");
            // The file name is built from the certificate's subject DN; for example, the subject
            // CN=sso gives the name CN=sso.pem.
            response.setHeader("Content-Disposition", "attachment; filename=\"" + cert.getSubjectDN() + ".pem\"");
            // PEMWriter encodes the certificate as PEM text on the response writer, and close
            // flushes that text out.
            PEMWriter pemWriter = new PEMWriter(response.getWriter());
            pemWriter.writeObject(cert);
            pemWriter.close();
        } catch (IOException e) {
            jamfLog.error("IOException getting SSO Cert: ", e);
        }
    }
}
