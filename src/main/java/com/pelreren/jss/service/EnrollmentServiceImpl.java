/*
 * Reads the enrollment settings and updates them after two validation checks, converting between
 * core and crud Enrollment with EnrollmentMapper. Reads use a static helper method, while writes
 * use the injected EnrollmentHelper together with the caller's resolved account.
 */
package com.pelreren.jss.service;

import com.pelreren.jss.core.exception.ReasonCode;
import com.pelreren.jss.core.exception.ValidationException;
import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.enrollment.Enrollment;
import com.pelreren.jss.core.service.EnrollmentService;
import com.pelreren.jss.objects.enrollment.EnrollmentHelper;
import com.pelreren.jss.service.mappers.EnrollmentMapper;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EnrollmentServiceImpl extends CoreServiceImpl implements EnrollmentService
{

    @Autowired private EnrollmentHelper enrollmentHelper;

    @Override public Enrollment getEnrollment()
    {
        return EnrollmentMapper.INSTANCE.toCoreObject(EnrollmentHelper.getEnrollment());
    }

    @Override public Enrollment update(Enrollment enrollment, Account account)
    {
        // Mapping happens before validation, but nothing reaches the helper unless both checks
        // pass.
        com.pelreren.jss.objects.enrollment.Enrollment enrollmentObj =
                EnrollmentMapper.INSTANCE.toEnrollmentCrudObject(enrollment);

        // Only the RANDOM password type needs a positive length. For example, RANDOM with length 0
        // throws INVALID_SIZE, while any other type ignores the length.
        if (enrollment.getPasswordType() == Enrollment.ManagementAccountPasswordType.RANDOM &&
                enrollment.getRandomPasswordLength() <= 0) {
            throw new ValidationException(ReasonCode.INVALID_SIZE, "Must specify password length");
        }

        // A null or empty management username is reported as missing while enterprise
        // enrollment is enabled.
        if (enrollment.getisOsxEnableEnterpriseEnrollment() &&
                StringUtils.isEmpty(enrollment.getManagementUsername())) {
            throw new ValidationException(ReasonCode.FIELD_REQUIRED, "Must have username if OS X Enterprise Enrollment is enabled");
        }

        enrollmentHelper.update(enrollmentObj, getAccount(account));
        // The result is mapped from the same crud object that was given to the helper, so changes
        // made during the update are included.
        return EnrollmentMapper.INSTANCE.toCoreObject(enrollmentObj);
    }

}
