package com.pelreren.jss.objects.mobiledevicemanagementframework;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class MobileDeviceSelfServiceHelper
{
    private static final Logger jamfLog = Logger.getLogger(MobileDeviceSelfServiceHelper.class);
    /**
     * The privilege an account needs before save writes anything.
     */
    private static final String PRIVILEGE_UPDATE = "Update Mobile Device Self Service";

    /**
     * Reads the stored settings; without a stored row (or on a read error) Self Service does not
     * prompt for MDM profile updates.
     */
    public static MobileDeviceSelfService getMobileDeviceSelfService()
    {
        Boolean prompt = DataSource.runSelect("SELECT prompt_to_update_mdm_profile FROM mobile_device_self_service", jamfLog, new RsFunction<Boolean>()
        {
            @Override
            public Boolean apply(ResultSet rs) throws SQLException
            {
                // Only the first row is read, and its value must be exactly 1.
                return rs != null && rs.next() && rs.getInt("prompt_to_update_mdm_profile") == 1;
            }
        });
        return new MobileDeviceSelfService(prompt != null && prompt);
    }

    /**
     * Replaces the stored settings with these; false when the account may not change them or the
     * write failed. A null account is not checked.
     */
    public boolean save(MobileDeviceSelfService settings, Account user)
    {
        if (user != null && !user.isPrivileged(PRIVILEGE_UPDATE))
        {
            jamfLog.warn("User " + user.getName() + " may not update the mobile device Self Service settings");
            return false;
        }
        // The insert runs only if the delete succeeded, so the table keeps a single row. A failed
        // delete returns false without writing.
        return DataSource.runQuery("DELETE FROM mobile_device_self_service", jamfLog)
            && DataSource.runQuery("INSERT INTO mobile_device_self_service (self_service_install_type, prompt_to_update_mdm_profile) VALUES (?,?)", jamfLog,
                settings.getSelfServiceType().getDBValue(), settings.isPromptToUpdateMDMProfile() ? 1 : 0);
    }
}
