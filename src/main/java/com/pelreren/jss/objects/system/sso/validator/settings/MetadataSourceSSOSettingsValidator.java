/*
 * Stores the chosen metadata source in the settings and validates only that source's input. It
 * clears the other source, so only one stays set. A URL is checked only for its form, not fetched;
 * a file is parsed with the shared metadata check.
 */
package com.pelreren.jss.objects.system.sso.validator.settings;

import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.SSOSettingsHTMLResponse;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;
import com.pelreren.jss.objects.system.sso.SSOMetadataSource;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

/**
 * Takes where the identity provider's metadata comes from: a URL (which must be an http(s) URL)
 * or the uploaded file (which must be there and is checked as the page's metadata file check does).
 * The other source is cleared.
 */
public class MetadataSourceSSOSettingsValidator extends MetadataSSOSettingsValidator
{
    @Override
    public ValidationResult validate(SSOSettings settings, HttpServletRequest request)
    {
        ValidationResult.Builder result = new ValidationResult.Builder();
        SSOMetadataSource source = SSOMetadataSource.fromName(parameter(request, SSOSettingsHTMLResponse.FIELD_SELECT_METADATA_SOURCE));
        // The source is stored before any check, so it is set even when validation fails.
        settings.setMetadataSource(source);
        if (source == SSOMetadataSource.URL)
        {
            String url = parameter(request, SSOSettingsHTMLResponse.FIELD_SOURCE_URL);
            settings.setIdpURL(url);
            settings.setMetadataFileName("");
            settings.setFederationMetadataFile(new byte[0]);
            try
            {
                String protocol = new URL(url).getProtocol();
                if (!protocol.equals("http") && !protocol.equals("https"))
                {
                    throw new MalformedURLException(protocol);
                }
            }
            catch (MalformedURLException e)
            {
                result.addError(SSOSettingsHTMLResponse.FIELD_SOURCE_URL, message(SSOSettingsHTMLResponse.FIELD_INVALID_URL_FORMAT, request));
            }
        }
        else if (source == SSOMetadataSource.FILE)
        {
            settings.setIdpURL("");
            // Checks the file bytes already held in the settings, reporting any errors on the file
            // field.
            checkMetadata(settings.getFederationMetadataFile(), SSOSettingsHTMLResponse.FIELD_SOURCE_FILE, result, request);
        }
        else
        {
            result.addError(SSOSettingsHTMLResponse.FIELD_SELECT_METADATA_SOURCE, message(SSOSettingsHTMLResponse.FIELD_SELECT_METADATA_SOURCE, request));
        }
        return result.build();
    }
}
