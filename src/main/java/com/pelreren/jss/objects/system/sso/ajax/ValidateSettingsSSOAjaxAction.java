/*
 * Runs a Validator for a page AJAX request and turns each ValidationError into an error element
 * under one errors element, with a field attribute naming the refused field.
 */
package com.pelreren.jss.objects.system.sso.ajax;

import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.validator.ValidationError;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;
import com.pelreren.jss.objects.system.sso.validator.Validator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runs one validator on the settings and answers with its errors (none when valid).
 */
public class ValidateSettingsSSOAjaxAction extends SSOAjaxAction
{
    private final Validator validator;

    public ValidateSettingsSSOAjaxAction(Validator validator)
    {
        this.validator = validator;
    }

    @Override
    public int process(Document xmldoc, Element element, SSOSettings settings, HttpServletRequest request)
    {
        // The validator also copies the submitted values into settings.
        ValidationResult result = validator.validate(settings, request);
        Element errors = append(xmldoc, element, "errors", null);
        for (ValidationError error : result.getValidationErrors())
        {
            append(xmldoc, errors, "error", error.getMessage()).setAttribute("field", error.getFieldId());
        }
        // The status is 200 even with errors; an empty errors element means the settings are
        // valid.
        return HttpServletResponse.SC_OK;
    }
}
