/*
 * Parses the timeout field as an int and stores it only when it is above zero. Otherwise the
 * stored timeout is left unchanged and an error is added.
 */
package com.pelreren.jss.objects.system.sso.validator.settings;

import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.SSOSettingsHTMLResponse;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;
import com.pelreren.jss.objects.system.sso.validator.Validator;

import javax.servlet.http.HttpServletRequest;

/**
 * Takes the session timeout: whole minutes above 0.
 */
public class SessionTimeoutSSOSettingsValidator extends Validator
{
    @Override
    public ValidationResult validate(SSOSettings settings, HttpServletRequest request)
    {
        ValidationResult.Builder result = new ValidationResult.Builder();
        try
        {
            int timeout = Integer.parseInt(parameter(request, SSOSettingsHTMLResponse.FIELD_SESSION_TIMEOUT));
            if (timeout <= 0)
            {
                // Throwing NumberFormatException sends zero and negative values to the same error
                // as text that does not parse. For example, "30" is stored, while "0", "-5", "2.5"
                // or a value past the int range get the error.
                throw new NumberFormatException();
            }
            settings.setSessionTimeout(timeout);
        }
        catch (NumberFormatException e)
        {
            result.addError(SSOSettingsHTMLResponse.FIELD_SESSION_TIMEOUT, message(SSOSettingsHTMLResponse.FIELD_SESSION_TIMEOUT, request));
        }
        return result.build();
    }
}
