/*
 * Starts the shared webapp context once and works with the EnrollmentService bean it holds. One
 * test changes the management username, the random password type and length, and two flags of the
 * all-LDAP-users access group, then updates and reads everything back. The other sets a random
 * password length of 0 and expects a ValidationException with the stored username unchanged. It
 * then checks that EnrollmentValidator refuses a blank user name field when enterprise enrollment
 * is on.
 */
package com.pelreren.jss.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelreren.jss.WebappContext;
import com.pelreren.jss.core.exception.ValidationException;
import com.pelreren.jss.core.objects.enrollment.Enrollment;
import com.pelreren.jss.core.objects.enrollment.EnrollmentAccessGroup;
import com.pelreren.jss.core.service.EnrollmentService;
import com.pelreren.jss.objects.enrollment.EnrollmentValidator;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.ContextLoader;

/**
 * The enrollment settings are read and updated through EnrollmentServiceImpl; invalid
 * settings are refused by the service and by EnrollmentValidator.
 */
public class EnrollmentServiceTest
{
    @BeforeClass
    public static void context() throws Exception
    {
        WebappContext.start();
    }

    @Test
    public void readsAndUpdatesTheEnrollmentSettings()
    {
        EnrollmentService service = ContextLoader.getCurrentWebApplicationContext().getBean(EnrollmentService.class);
        Enrollment enrollment = service.getEnrollment();
        // A suffix from nanoTime makes the username differ from what an earlier run stored, so
        // reading it back proves this update was written.
        String username = "j21admin" + (System.nanoTime() % 100000);
        enrollment.setManagementUsername(username);
        enrollment.setPasswordType(Enrollment.ManagementAccountPasswordType.RANDOM);
        enrollment.setRandomPasswordLength(12);
        // allLdapUsers returns null when no such group exists, so these calls rely on the stored
        // settings containing one.
        allLdapUsers(enrollment).setEnableBYOEnrollment(true);
        allLdapUsers(enrollment).setRequireEULA(true);
        service.update(enrollment, null);

        Enrollment read = service.getEnrollment();
        assertEquals(username, read.getManagementUsername());
        assertEquals(Enrollment.ManagementAccountPasswordType.RANDOM, read.getPasswordType());
        assertEquals(12, read.getRandomPasswordLength());
        assertTrue(allLdapUsers(read).isEnableBYOEnrollment());
        assertTrue(allLdapUsers(read).isRequireEULA());
    }

    /**
     * Returns the first access group of type ALL_LDAP_USERS, or null if there is none.
     */
    private static EnrollmentAccessGroup allLdapUsers(Enrollment enrollment)
    {
        for (EnrollmentAccessGroup group : enrollment.getAccessGroups())
        {
            if (group.getType() == EnrollmentAccessGroup.AccessGroupType.ALL_LDAP_USERS)
            {
                return group;
            }
        }
        return null;
    }

    @Test
    public void rejectsAnInvalidSetting()
    {
        EnrollmentService service = ContextLoader.getCurrentWebApplicationContext().getBean(EnrollmentService.class);
        Enrollment enrollment = service.getEnrollment();
        String before = enrollment.getManagementUsername();
        enrollment.setPasswordType(Enrollment.ManagementAccountPasswordType.RANDOM);
        enrollment.setRandomPasswordLength(0);
        // A new username goes in with the bad length; reading back the old one after the failure
        // shows that nothing of this update was stored.
        enrollment.setManagementUsername("j21 never stored");
        try
        {
            service.update(enrollment, null);
            fail("a random password of length 0 was accepted");
        }
        catch (ValidationException expected)
        {
            assertEquals(before, service.getEnrollment().getManagementUsername());
        }

        // This crud-layer Enrollment is a different class from the core one above and is checked
        // by EnrollmentValidator together with request parameters.
        com.pelreren.jss.objects.enrollment.Enrollment crud = new com.pelreren.jss.objects.enrollment.Enrollment();
        crud.setOsxEnableEnterpriseEnrollment(true);
        MockHttpServletRequest request = new MockHttpServletRequest();
        // A user name of a single space, with enterprise enrollment enabled, must fail validation
        // on Save.
        request.setParameter("FIELD_USER_NAME", " ");
        assertFalse(new EnrollmentValidator(request, crud, "Save").validate());
    }
}
