package com.pelreren.jss.objects.system.sso.validator;

/**
 * A refused field of the SSO settings and the message shown beside it.
 */
public class ValidationError
{
    /**
     * The ID of the form field this error belongs to, so the page can show the message beside it.
     */
    private final String fieldId;
    private final String message;

    public ValidationError(String fieldId, String message)
    {
        this.fieldId = fieldId;
        this.message = message;
    }

    public String getFieldId()
    {
        return fieldId;
    }

    public String getMessage()
    {
        return message;
    }
}
