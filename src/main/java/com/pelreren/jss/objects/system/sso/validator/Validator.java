package com.pelreren.jss.objects.system.sso.validator;

import com.pelreren.jss.objects.system.sso.SSOSettings;

import javax.servlet.http.HttpServletRequest;

/**
 * Takes one part of the SSO settings from the submitted form and checks it; the settings hold the
 * submitted values afterwards even when they are refused.
 */
public abstract class Validator
{
    /**
     * Returns every refused field of this part; an empty result means the part was accepted.
     */
    public abstract ValidationResult validate(SSOSettings settings, HttpServletRequest request);

    /** The localized message of a message key, for the request's locale. */
    protected static String message(String key, HttpServletRequest request)
    {
        return SSOSettings.localizedStringTitle(key, request);
    }

    /** The submitted value of a field, trimmed; "" when it is missing. */
    protected static String parameter(HttpServletRequest request, String field)
    {
        String value = request.getParameter(field);
        // Trimming means a value of only spaces counts as empty for the required-field checks.
        return value == null ? "" : value.trim();
    }
}
