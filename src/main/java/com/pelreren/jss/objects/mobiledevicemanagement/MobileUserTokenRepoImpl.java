/*
 * Reads one row of mobile_user_pushtoken by id through a single shared instance and turns it into
 * a MobileUserPushToken. A missing row and a failed query both return null; only the failure is
 * logged.
 */
package com.pelreren.jss.objects.mobiledevicemanagement;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * Reads the user push tokens of mobile devices from mobile_user_pushtoken.
 */
public class MobileUserTokenRepoImpl
{
    private static final Logger jamfLog = Logger.getLogger(MobileUserTokenRepoImpl.class);
    /**
     * The instance is created eagerly and holds no state of its own, so every caller shares it.
     */
    private static final MobileUserTokenRepoImpl INSTANCE = new MobileUserTokenRepoImpl();

    public static MobileUserTokenRepoImpl getInstance()
    {
        return INSTANCE;
    }

    /**
     * Returns the token with this id, or null when there is none.
     */
    public MobileUserPushToken lookupTokenById(int id)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM mobile_user_pushtoken WHERE mobile_user_pushtoken_id=?");
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // If several rows match, only the first one is used.
            return rs.next() ? new MobileUserPushToken(rs) : null;
        }
        catch (Exception e)
        {
            jamfLog.error("Error looking up user push token " + id, e);
            return null;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }
}
