/*
 * Validates the enrollment settings form: when getOsxEnableEnterpriseEnrollment is true,
 * FIELD_USER_NAME must not be blank. Each rejection names the Platforms top tab and sub-tab "0" of
 * the platformTabs set, and validate returns the overall result from isValid.
 */
package com.pelreren.jss.objects.enrollment;

import com.pelreren.jss.frontend.BaseValidator;

import javax.servlet.http.HttpServletRequest;

public class EnrollmentValidator extends BaseValidator<Enrollment> {
    private static final String topTab = "Platforms";
    private static final String subTabSet = "platformTabs";
    private static final String subTab = "0";

    public EnrollmentValidator(HttpServletRequest request, Enrollment enrollment, String userAction) {
        super(request, enrollment, userAction);
    }

    @Override
    public boolean validate() {

        if (crudObject.getOsxEnableEnterpriseEnrollment()) {
            rejectIfBlank("FIELD_USER_NAME", "", topTab, null, subTabSet, subTab);
        }


        return isValid();
    }
}
