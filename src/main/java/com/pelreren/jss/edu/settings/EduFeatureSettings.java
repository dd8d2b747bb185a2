package com.pelreren.jss.edu.settings;

/**
 * The education feature switches.
 */
public class EduFeatureSettings
{
    private boolean enableEducationProfile;

    public boolean isEnableEducationProfile()
    {
        return enableEducationProfile;
    }

    public void setEnableEducationProfile(boolean enableEducationProfile)
    {
        this.enableEducationProfile = enableEducationProfile;
    }
}
