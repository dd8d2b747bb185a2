package com.pelreren.jss.edu.settings;

import com.pelreren.jss.frontend.BaseValidator;
import com.pelreren.jss.objects.CRUDObject;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks the education settings form: an enabled photo server needs its URL. The form is checked
 * when the validator is made, since the page asks isValid() straight away.
 */
public final class EduFeatureSettingsValidator extends BaseValidator<CRUDObject>
{
    public EduFeatureSettingsValidator(HttpServletRequest request, CRUDObject settings, String userAction)
    {
        super(request, settings, userAction);
        // Validated in the constructor so the result is ready when the page calls isValid().
        validate();
    }

    @Override
    public boolean validate()
    {
        // A checkbox parameter is sent only when ticked. With the photo server off, a blank URL
        // passes.
        if (request.getParameter(EduFeatureSettingsHTMLResponse.FIELD_ENABLE_PHOTO_SERVER) != null)
        {
            // A blank URL is reported on the education feature settings tab.
            rejectIfBlank(EduFeatureSettingsHTMLResponse.FIELD_PHOTO_SERVER_URL, "", EduFeatureSettingsHTMLResponse.TAB_EDUCATION_FEATURE_SETTINGS, null, null, null);
        }
        return isValid();
    }
}
