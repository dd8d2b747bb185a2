/*
 * Stores whether the username comes from an assertion attribute, together with that attribute's
 * name, and requires the name only when the attribute option is chosen.
 */
package com.pelreren.jss.objects.system.sso.validator.settings;

import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.SSOSettingsHTMLResponse;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;
import com.pelreren.jss.objects.system.sso.validator.Validator;

import javax.servlet.http.HttpServletRequest;

/**
 * Takes where the username comes from: the NameID, or ("Attribute") a named assertion attribute,
 * whose name is then required.
 */
public class UserMappingSSOSettingsValidator extends Validator
{
    @Override
    public ValidationResult validate(SSOSettings settings, HttpServletRequest request)
    {
        ValidationResult.Builder result = new ValidationResult.Builder();
        // The match is exact and case-sensitive; any other value, including a missing one, selects
        // the NameID.
        boolean attribute = "Attribute".equals(parameter(request, SSOSettingsHTMLResponse.FIELD_SSO_USER_MAPPING_SAML));
        String name = parameter(request, SSOSettingsHTMLResponse.FIELD_SSO_USER_MAPPING_SAML_ATTRIBUTE_NAME);
        settings.setUserAttributeEnabled(attribute);
        // The name is stored even when the NameID is chosen or the name is empty, so switching to
        // the NameID keeps the typed name.
        settings.setUserAttributeName(name);
        if (attribute && name.isEmpty())
        {
            result.addError(SSOSettingsHTMLResponse.FIELD_SSO_USER_MAPPING_SAML_ATTRIBUTE_NAME, message(SSOSettingsHTMLResponse.FIELD_SSO_USER_MAPPING_SAML_ATTRIBUTE_NAME, request));
        }
        return result.build();
    }
}
