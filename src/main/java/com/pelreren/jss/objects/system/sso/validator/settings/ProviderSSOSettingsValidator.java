/*
 * Stores the chosen identity provider's name and type, replacing the Other choice with the typed
 * name. An empty choice returns its error at once without touching the settings.
 */
package com.pelreren.jss.objects.system.sso.validator.settings;

import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.SSOSettingsHTMLResponse;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;
import com.pelreren.jss.objects.system.sso.validator.Validator;
import com.pelreren.jss.objects.system.sso.SSOProviders;

import javax.servlet.http.HttpServletRequest;

/**
 * Takes the identity provider: one of the list, or Other with a typed name.
 */
public class ProviderSSOSettingsValidator extends Validator
{
    @Override
    public ValidationResult validate(SSOSettings settings, HttpServletRequest request)
    {
        ValidationResult.Builder result = new ValidationResult.Builder();
        String provider = parameter(request, SSOSettingsHTMLResponse.FIELD_SELECT_PROVIDER);
        if (provider.isEmpty())
        {
            return result.addError(SSOSettingsHTMLResponse.FIELD_SELECT_PROVIDER, message(SSOSettingsHTMLResponse.FIELD_SELECT_PROVIDER, request)).build();
        }
        if (SSOProviders.getProvider(provider) == SSOProviders.Other)
        {
            String other = parameter(request, SSOSettingsHTMLResponse.FIELD_OTHER_PROVIDER);
            // An empty typed name adds an error, but the empty name is still stored below.
            if (other.isEmpty())
            {
                result.addError(SSOSettingsHTMLResponse.FIELD_OTHER_PROVIDER, message(SSOSettingsHTMLResponse.FIELD_OTHER_PROVIDER, request));
            }
            provider = other;
        }
        settings.setProviderName(provider);
        // The type is looked up from the stored name, so for Other it comes from the typed name;
        // the enum constant's ordinal is what is kept.
        settings.setProviderType(SSOProviders.getProvider(provider).ordinal());
        return result.build();
    }
}
