/*
 * Collects, for one device and user, the offered objects paired with a status in three lists, plus
 * two plain profile lists and one flag. Each getter returns the list field itself rather than a
 * copy, and the fields are final, so callers fill the result by adding to the returned lists.
 * Anything added is seen by every later reader of the same instance.
 */
package com.pelreren.jss.frontend.iosselfservice;

import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * What Self Service offers one device and user: apps, books and profiles, each with its install
 * status on the device.
 */
public class AvailableSelfServiceObjects
{
    public static enum SSDeployableStatus
    {
        AVAILABLE, PENDING, UPDATE_NEEDED, INSTALLED, NOT_INSTALLED;
    }

    /** An offered object with its status on the device. */
    public static class DeployableWithStatus
    {
        /**
         * Both fields are final and set only by the constructor, so a pairing cannot change once
         * built; neither argument is checked for null.
         */
        private final DeployableObject object;
        private final SSDeployableStatus status;

        public DeployableWithStatus(DeployableObject object, SSDeployableStatus status)
        {
            this.object = object;
            this.status = status;
        }

        public DeployableObject getObject()
        {
            return object;
        }

        public SSDeployableStatus getStatus()
        {
            return status;
        }
    }

    private final List<DeployableWithStatus> iosApps = new ArrayList<DeployableWithStatus>();
    private final List<DeployableWithStatus> ebooks = new ArrayList<DeployableWithStatus>();
    private final List<DeployableWithStatus> profiles = new ArrayList<DeployableWithStatus>();
    /**
     * Unlike profiles, these two lists hold bare profiles with no status attached.
     */
    private final List<IOSConfigurationProfile> pendingProfiles = new ArrayList<IOSConfigurationProfile>();
    private final List<IOSConfigurationProfile> availableProfiles = new ArrayList<IOSConfigurationProfile>();
    /**
     * Stays false until setMDMProfileUpdateNeeded is called.
     */
    private boolean mdmProfileUpdateNeeded = false;

    public List<DeployableWithStatus> getIosApps()
    {
        return iosApps;
    }

    public List<DeployableWithStatus> getEbooks()
    {
        return ebooks;
    }

    public List<DeployableWithStatus> getProfiles()
    {
        return profiles;
    }

    public List<IOSConfigurationProfile> getPendingProfiles()
    {
        return pendingProfiles;
    }

    public List<IOSConfigurationProfile> getAvailableProfiles()
    {
        return availableProfiles;
    }

    public boolean isMDMProfileUpdateNeeded()
    {
        return mdmProfileUpdateNeeded;
    }

    public void setMDMProfileUpdateNeeded(boolean mdmProfileUpdateNeeded)
    {
        this.mdmProfileUpdateNeeded = mdmProfileUpdateNeeded;
    }
}
