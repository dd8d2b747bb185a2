package com.pelreren.jss.objects.mobiledevicemanagementframework;

/**
 * The Self Service settings for mobile devices (the one row of mobile_device_self_service).
 */
public class MobileDeviceSelfService
{
    /** How Self Service is put on devices; the DB value is what self_service_install_type holds. */
    public static enum MobileDeviceSelfServiceType
    {
        /**
         * These numbers are written to self_service_install_type, so renumbering them would no
         * longer match rows already stored.
         */
        WebClip(0),
        SelfServiceApp(1);

        private final Integer dbValue;

        private MobileDeviceSelfServiceType(Integer dbValue)
        {
            this.dbValue = dbValue;
        }

        public Integer getDBValue()
        {
            return dbValue;
        }
    }

    private final boolean promptToUpdateMDMProfile;
    /**
     * Defaults to the app. Only setSelfServiceType changes it; neither constructor sets it.
     */
    private MobileDeviceSelfServiceType selfServiceType = MobileDeviceSelfServiceType.SelfServiceApp;

    /** Settings that do not prompt for MDM profile updates. */
    public MobileDeviceSelfService()
    {
        this(false);
    }

    public MobileDeviceSelfService(boolean promptToUpdateMDMProfile)
    {
        this.promptToUpdateMDMProfile = promptToUpdateMDMProfile;
    }

    /** Whether Self Service asks users to update the MDM profile of devices eligible for it. */
    public boolean isPromptToUpdateMDMProfile()
    {
        return promptToUpdateMDMProfile;
    }

    /** Whether Self Service is put on devices as a web clip. */
    public boolean isInstallWebClip()
    {
        // False for the default SelfServiceApp type.
        return selfServiceType == MobileDeviceSelfServiceType.WebClip;
    }

    public MobileDeviceSelfServiceType getSelfServiceType()
    {
        return selfServiceType;
    }

    public void setSelfServiceType(MobileDeviceSelfServiceType selfServiceType)
    {
        this.selfServiceType = selfServiceType;
    }
}
