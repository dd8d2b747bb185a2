package com.pelreren.jss.edu.settings;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * Reads the education feature settings from the one-row "edu_feature_settings" table. With no row
 * every feature is off.
 */
public class EduFeatureSettingsHelper
{
    private static final Logger jamfLog = Logger.getLogger(EduFeatureSettingsHelper.class);
    private static final EduFeatureSettingsHelper instance = new EduFeatureSettingsHelper();

    private EduFeatureSettingsHelper()
    {
    }

    public static EduFeatureSettingsHelper getInstance()
    {
        return instance;
    }

    public EduFeatureSettings getSettings()
    {
        EduFeatureSettings settings = new EduFeatureSettings();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT enable_education_profile FROM edu_feature_settings LIMIT 1");
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                settings.setEnableEducationProfile(rs.getBoolean("enable_education_profile"));
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error reading the education feature settings", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return settings;
    }
}
