/*
 * Holds the enrollment settings as mutable fields. These include boolean switches, the management
 * account name and password, and the access groups, signing identity and per-language process
 * texts. Two nested enums map their constants to the integers the database stores, and each has a
 * fromValue lookup that returns null for unknown integers. Getter spelling is not uniform, so
 * callers must use each name exactly.
 */
package com.pelreren.jss.core.objects.enrollment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The enrollment settings as the services hand them out.
 */
public class Enrollment
{
    /**
     * How the management account password is chosen; the value is what the database stores.
     */
    public enum ManagementAccountPasswordType
    {
        /**
         * STATIC is stored as 0 and RANDOM as 1. For example, fromValue(1) returns RANDOM and
         * fromValue(2) returns null.
         */
        STATIC(0),
        RANDOM(1);

        private final int value;

        ManagementAccountPasswordType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * The type with this value, or null when there is none.
         */
        public static ManagementAccountPasswordType fromValue(int value)
        {
            // Scans the constants in declaration order and returns the first whose stored value
            // matches.
            for (ManagementAccountPasswordType type : values())
            {
                if (type.value == value)
                {
                    return type;
                }
            }
            // Returns null rather than throwing, so a caller reading a stored value must check for
            // null before use.
            return null;
        }
    }

    /**
     * Which queued MDM commands of a device are removed when it enrolls again; the value is what
     * the database stores.
     */
    public enum FlushMDMQueue
    {
        /**
         * The only constant, stored as 0. fromValue(0) returns it, and any other value returns
         * null.
         */
        DELETE_EVERYTHING_EXCEPT_ACKNOWLEDGED(0);

        private final int value;

        FlushMDMQueue(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * The setting with this value, or null when there is none.
         */
        public static FlushMDMQueue fromValue(int value)
        {
            for (FlushMDMQueue flush : values())
            {
                if (flush.value == value)
                {
                    return flush;
                }
            }
            return null;
        }
    }


    /**
     * Every flag is a primitive boolean and starts false until its setter runs.
     */
    private boolean isLaunchSelfService;
    private boolean isSigningEnabled;
    private boolean isRestrictRenrollment;
    private boolean isHideManagementAccount;
    private boolean isIosEnableBYOEnrollment;
    private boolean isFlushLocationInformationEnabled;
    private boolean isAndroidEnableBYOEnrollment;
    private boolean isSingleProfile;
    private boolean isEnsureSSHRunning;
    private boolean isFlushPolicyHistoryEnabled;
    private boolean isCreateManagementAccount;
    private boolean isIosEnableEnterpriseEnrollment;
    private boolean isOsxEnableEnterpriseEnrollment;
    private boolean isEnableSSH;
    private String managementUsername;
    private String managementPassword;
    /**
     * Defaults to STATIC, so a new object reports a static password before any value is loaded.
     */
    private ManagementAccountPasswordType passwordType = ManagementAccountPasswordType.STATIC;
    /**
     * Primitive int defaulting to 0. No range is checked here, and nothing ties it to
     * passwordType.
     */
    private int randomPasswordLength;
    /**
     * Defaults to the only FlushMDMQueue constant.
     */
    private FlushMDMQueue flushMDMCommandsOnReEnroll = FlushMDMQueue.DELETE_EVERYTHING_EXCEPT_ACKNOWLEDGED;
    /**
     * Starts as an empty ArrayList, and setAccessGroups replaces it with whatever is passed, null
     * included.
     */
    private Collection<EnrollmentAccessGroup> accessGroups = new ArrayList<>();
    private DeveloperCertificateIdentity developerCertificateIdentity;
    /**
     * Held apart from developerCertificateIdentity and starts at -1. Setting either the ID or the
     * object leaves the other unchanged.
     */
    private int developerCertificateIdentityID = -1;
    /**
     * A HashSet, so whether two texts count as duplicates depends on the equals and hashCode of
     * EnrollmentProcessText.
     */
    private Set<EnrollmentProcessText> enrollmentProcessTextByLanguageCode = new HashSet<>();

    /**
     * Getter names mix the getis and getIs prefixes. For example, it is getisLaunchSelfService but
     * getIsHideManagementAccount.
     */
    public boolean getisLaunchSelfService()
    {
        return isLaunchSelfService;
    }

    public void setIsLaunchSelfService(boolean isLaunchSelfService)
    {
        this.isLaunchSelfService = isLaunchSelfService;
    }

    public boolean getisSigningEnabled()
    {
        return isSigningEnabled;
    }

    public void setIsSigningEnabled(boolean isSigningEnabled)
    {
        this.isSigningEnabled = isSigningEnabled;
    }

    public boolean getisRestrictRenrollment()
    {
        return isRestrictRenrollment;
    }

    public void setIsRestrictRenrollment(boolean isRestrictRenrollment)
    {
        this.isRestrictRenrollment = isRestrictRenrollment;
    }

    public boolean getIsHideManagementAccount()
    {
        return isHideManagementAccount;
    }

    public void setIsHideManagementAccount(boolean isHideManagementAccount)
    {
        this.isHideManagementAccount = isHideManagementAccount;
    }

    public boolean getIsIosEnableBYOEnrollment()
    {
        return isIosEnableBYOEnrollment;
    }

    public void setIsIosEnableBYOEnrollment(boolean isIosEnableBYOEnrollment)
    {
        this.isIosEnableBYOEnrollment = isIosEnableBYOEnrollment;
    }

    public boolean getisFlushLocationInformationEnabled()
    {
        return isFlushLocationInformationEnabled;
    }

    public void setIsFlushLocationInformationEnabled(boolean isFlushLocationInformationEnabled)
    {
        this.isFlushLocationInformationEnabled = isFlushLocationInformationEnabled;
    }

    /**
     * Both setIsAndroidEnableBYOEnrollment and setAndroidEnableBYOEnrollment write this one field,
     * so the last call of either decides what this returns.
     */
    public boolean getIsAndroidEnableBYOEnrollment()
    {
        return isAndroidEnableBYOEnrollment;
    }

    public void setIsAndroidEnableBYOEnrollment(boolean isAndroidEnableBYOEnrollment)
    {
        this.isAndroidEnableBYOEnrollment = isAndroidEnableBYOEnrollment;
    }

    /**
     * Sets the same flag as {@link #setIsAndroidEnableBYOEnrollment(boolean)}.
     */
    public void setAndroidEnableBYOEnrollment(boolean isAndroidEnableBYOEnrollment)
    {
        this.isAndroidEnableBYOEnrollment = isAndroidEnableBYOEnrollment;
    }

    public boolean getisSingleProfile()
    {
        return isSingleProfile;
    }

    public void setIsSingleProfile(boolean isSingleProfile)
    {
        this.isSingleProfile = isSingleProfile;
    }

    public boolean getisEnsureSSHRunning()
    {
        return isEnsureSSHRunning;
    }

    public void setIsEnsureSSHRunning(boolean isEnsureSSHRunning)
    {
        this.isEnsureSSHRunning = isEnsureSSHRunning;
    }

    public boolean getisFlushPolicyHistoryEnabled()
    {
        return isFlushPolicyHistoryEnabled;
    }

    public void setIsFlushPolicyHistoryEnabled(boolean isFlushPolicyHistoryEnabled)
    {
        this.isFlushPolicyHistoryEnabled = isFlushPolicyHistoryEnabled;
    }

    public boolean getIsCreateManagementAccount()
    {
        return isCreateManagementAccount;
    }

    public void setIsCreateManagementAccount(boolean isCreateManagementAccount)
    {
        this.isCreateManagementAccount = isCreateManagementAccount;
    }

    public boolean getisIosEnableEnterpriseEnrollment()
    {
        return isIosEnableEnterpriseEnrollment;
    }

    public void setIsIosEnableEnterpriseEnrollment(boolean isIosEnableEnterpriseEnrollment)
    {
        this.isIosEnableEnterpriseEnrollment = isIosEnableEnterpriseEnrollment;
    }

    public boolean getisOsxEnableEnterpriseEnrollment()
    {
        return isOsxEnableEnterpriseEnrollment;
    }

    public void setIsOsxEnableEnterpriseEnrollment(boolean isOsxEnableEnterpriseEnrollment)
    {
        this.isOsxEnableEnterpriseEnrollment = isOsxEnableEnterpriseEnrollment;
    }

    public boolean getIsEnableSSH()
    {
        return isEnableSSH;
    }

    public void setIsEnableSSH(boolean isEnableSSH)
    {
        this.isEnableSSH = isEnableSSH;
    }

    public String getManagementUsername()
    {
        return managementUsername;
    }

    public void setManagementUsername(String managementUsername)
    {
        this.managementUsername = managementUsername;
    }

    public String getManagementPassword()
    {
        return managementPassword;
    }

    /**
     * Kept as a plain String, exactly as set.
     */
    public void setManagementPassword(String managementPassword)
    {
        this.managementPassword = managementPassword;
    }

    public ManagementAccountPasswordType getPasswordType()
    {
        return passwordType;
    }

    public void setPasswordType(ManagementAccountPasswordType passwordType)
    {
        // Accepts null, which replaces the STATIC default.
        this.passwordType = passwordType;
    }

    public int getRandomPasswordLength()
    {
        return randomPasswordLength;
    }

    public void setRandomPasswordLength(int randomPasswordLength)
    {
        this.randomPasswordLength = randomPasswordLength;
    }

    public FlushMDMQueue getFlushMDMCommandsOnReEnroll()
    {
        return flushMDMCommandsOnReEnroll;
    }

    public void setFlushMDMCommandsOnReEnroll(FlushMDMQueue flushMDMCommandsOnReEnroll)
    {
        // Accepts null, which replaces the default constant.
        this.flushMDMCommandsOnReEnroll = flushMDMCommandsOnReEnroll;
    }

    public Collection<EnrollmentAccessGroup> getAccessGroups()
    {
        return accessGroups;
    }

    public void setAccessGroups(Collection<EnrollmentAccessGroup> accessGroups)
    {
        this.accessGroups = accessGroups;
    }

    /**
     * Null until set, because the object starts with no identity.
     */
    public DeveloperCertificateIdentity getDeveloperCertificateIdentity()
    {
        return developerCertificateIdentity;
    }

    public void setDeveloperCertificateIdentity(DeveloperCertificateIdentity developerCertificateIdentity)
    {
        this.developerCertificateIdentity = developerCertificateIdentity;
    }

    public int getDeveloperCertificateIdentityID()
    {
        return developerCertificateIdentityID;
    }

    public void setDeveloperCertificateIdentityID(int developerCertificateIdentityID)
    {
        this.developerCertificateIdentityID = developerCertificateIdentityID;
    }

    public Set<EnrollmentProcessText> getEnrollmentProcessTextByLanguageCode()
    {
        return enrollmentProcessTextByLanguageCode;
    }

    public void setEnrollmentProcessTextByLanguageCode(Set<EnrollmentProcessText> enrollmentProcessTextByLanguageCode)
    {
        this.enrollmentProcessTextByLanguageCode = enrollmentProcessTextByLanguageCode;
    }
}
