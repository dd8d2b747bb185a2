package com.pelreren.jss.objects.system.sso.validator.settings;

import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.SSOSettingsHTMLResponse;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;
import com.pelreren.jss.objects.system.sso.validator.Validator;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Takes the RDN key (such as CN) that picks a group's name out of a distinguished name in the
 * group attribute; optional, but only letters, digits and hyphens.
 */
public class GroupMappingRdnKeySSOSettingsValidator extends Validator
{
    /**
     * Must start with a letter, then letters, digits or hyphens: "CN" and "ou-2" pass, "2CN" and
     * "CN=" do not.
     */
    private static final Pattern RDN_KEY = Pattern.compile("[A-Za-z][A-Za-z0-9-]*");

    @Override
    public ValidationResult validate(SSOSettings settings, HttpServletRequest request)
    {
        ValidationResult.Builder result = new ValidationResult.Builder();
        String key = parameter(request, SSOSettingsHTMLResponse.FIELD_GROUP_MAPPING_RDN_KEY);
        settings.setGroupRdnKey(key);
        // An empty key is allowed because the field is optional; matches() requires the whole key
        // to fit the pattern.
        if (!key.isEmpty() && !RDN_KEY.matcher(key).matches())
        {
            result.addError(SSOSettingsHTMLResponse.FIELD_GROUP_MAPPING_RDN_KEY, message(SSOSettingsHTMLResponse.FIELD_INVALID_RDN_KEY_ERROR, request));
        }
        return result.build();
    }
}
