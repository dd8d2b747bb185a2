/*
 * Gives access to the enrollment settings: getEnrollment reads them, and update writes them for an
 * account.
 */
package com.pelreren.jss.core.service;

import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.enrollment.Enrollment;

/**
 * The enrollment settings.
 */
public interface EnrollmentService
{
    Enrollment getEnrollment();

    Enrollment update(Enrollment enrollment, Account account);
}
