/*
 * Reads the entity ID field, trims it and stores it on the settings before checking it, so a
 * refused value still shows in the form.
 */
package com.pelreren.jss.objects.system.sso.validator.settings;

import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.SSOSettingsHTMLResponse;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;
import com.pelreren.jss.objects.system.sso.validator.Validator;

import javax.servlet.http.HttpServletRequest;

/**
 * Takes the entity ID the server is known by at the identity provider; it is required.
 */
public class EntityIdSSOSettingsValidator extends Validator
{
    @Override
    public ValidationResult validate(SSOSettings settings, HttpServletRequest request)
    {
        ValidationResult.Builder result = new ValidationResult.Builder();
        String entityId = parameter(request, SSOSettingsHTMLResponse.FIELD_ENTITY_ID);
        settings.setEntityID(entityId);
        // Blank input or the EMPTY_ENTITY_ID value is refused; for example, "  " trims to "" and
        // gives an error.
        if (entityId.isEmpty() || SSOSettings.EMPTY_ENTITY_ID.equals(entityId))
        {
            // The field id doubles as the message key.
            result.addError(SSOSettingsHTMLResponse.FIELD_ENTITY_ID, message(SSOSettingsHTMLResponse.FIELD_ENTITY_ID, request));
        }
        return result.build();
    }
}
