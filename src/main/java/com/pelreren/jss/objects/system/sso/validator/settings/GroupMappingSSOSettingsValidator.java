/*
 * Reads the group attribute name from the request and stores it in the settings whatever it holds,
 * then adds an error on that field when it is empty.
 */
package com.pelreren.jss.objects.system.sso.validator.settings;

import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.SSOSettingsHTMLResponse;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;
import com.pelreren.jss.objects.system.sso.validator.Validator;

import javax.servlet.http.HttpServletRequest;

/**
 * Takes the name of the assertion attribute that lists the user's groups; it is required.
 */
public class GroupMappingSSOSettingsValidator extends Validator
{
    @Override
    public ValidationResult validate(SSOSettings settings, HttpServletRequest request)
    {
        ValidationResult.Builder result = new ValidationResult.Builder();
        String name = parameter(request, SSOSettingsHTMLResponse.FIELD_GROUP_MAPPING_ATTRIBUTE_NAME);
        // The name is stored before the check, so an empty name still reaches the settings along
        // with the error.
        settings.setGroupAttributeName(name);
        if (name.isEmpty())
        {
            result.addError(SSOSettingsHTMLResponse.FIELD_GROUP_MAPPING_ATTRIBUTE_NAME, message(SSOSettingsHTMLResponse.FIELD_GROUP_MAPPING_ATTRIBUTE_NAME, request));
        }
        return result.build();
    }
}
