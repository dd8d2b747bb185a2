/*
 * Checks the metadata file already held on the settings rather than a form field, using the
 * inherited checkMetadata, and reports any errors against FIELD_SOURCE_FILE.
 */
package com.pelreren.jss.objects.system.sso.validator.settings;

import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.SSOSettingsHTMLResponse;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks the uploaded identity provider metadata file.
 */
public class FileMetadataSSOSettingsValidator extends MetadataSSOSettingsValidator
{
    @Override
    public ValidationResult validate(SSOSettings settings, HttpServletRequest request)
    {
        ValidationResult.Builder result = new ValidationResult.Builder();
        checkMetadata(settings.getFederationMetadataFile(), SSOSettingsHTMLResponse.FIELD_SOURCE_FILE, result, request);
        return result.build();
    }
}
