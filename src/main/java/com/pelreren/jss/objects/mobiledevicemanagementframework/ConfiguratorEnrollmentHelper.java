/*
 * Reads a single flag from configurator_enrollment through DataSource.runSelect and wraps it in an
 * immutable ConfiguratorEnrollment value. A missing row, a null result set or a null result from
 * runSelect each come out as invitation enrollment not allowed.
 */
package com.pelreren.jss.objects.mobiledevicemanagementframework;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Reads the Apple Configurator enrollment settings (the one row of configurator_enrollment; none
 * means the defaults).
 */
public class ConfiguratorEnrollmentHelper
{
    private static final Logger jamfLog = Logger.getLogger(ConfiguratorEnrollmentHelper.class);

    /** Whether devices may enroll through Apple Configurator with an invitation URL. */
    public static class ConfiguratorEnrollment
    {
        private final boolean invitationEnrollmentAllowed;

        ConfiguratorEnrollment(boolean invitationEnrollmentAllowed)
        {
            this.invitationEnrollmentAllowed = invitationEnrollmentAllowed;
        }

        public boolean isInvitationEnrollmentAllowed()
        {
            return invitationEnrollmentAllowed;
        }
    }

    public static ConfiguratorEnrollment getConfiguratorEnrollment()
    {
        Boolean allowed = DataSource.runSelect("SELECT allow_invitation_enrollment FROM configurator_enrollment", jamfLog, new RsFunction<Boolean>()
        {
            @Override
            public Boolean apply(ResultSet rs) throws SQLException
            {
                // Only the first row is read, and only a stored 1 counts as allowed. An empty
                // table gives false, as do 0 and any other value.
                return rs != null && rs.next() && rs.getInt(1) == 1;
            }
        });
        // The code expects runSelect may return null, and unboxing a null Boolean would throw, so
        // null is treated as false.
        return new ConfiguratorEnrollment(allowed != null && allowed);
    }
}
