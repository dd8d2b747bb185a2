package com.pelreren.jss.frontend;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.utils.StringUtils;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks a form submitted for an object; each rejected field is marked on the request the way
 * HTMLResponse.addErrorToRequest marks it.
 */
public abstract class BaseValidator<T extends CRUDObject>
{
    protected final HttpServletRequest request;
    protected final T crudObject;
    /**
     * Starts true and only ever goes false. Nothing here sets it back, so one rejection keeps the
     * form invalid.
     */
    private boolean valid = true;

    public BaseValidator(HttpServletRequest request, T crudObject, String userAction)
    {
        this.request = request;
        this.crudObject = crudObject;
    }

    /** Runs the checks; returns isValid(). */
    public abstract boolean validate();

    /** False once any field has been rejected. */
    public boolean isValid()
    {
        return valid;
    }

    /** Rejects the field when its parameter is blank; the tabs name where the field is shown. */
    protected void rejectIfBlank(String field, String message, String tab, String sideTab, String subTabSet, String subTab)
    {
        if (StringUtils.isBlank(request.getParameter(field)))
        {
            valid = false;
            // Each blank field is marked even after others have failed, so all of them are shown
            // at once.
            HTMLResponse.addError(request, field, message, tab, sideTab, subTabSet, subTab);
        }
    }
}
