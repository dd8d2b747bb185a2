package com.pelreren.jss.objects.byoprofile;

import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.android.Android;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The personal-device profile of a site: the configurations (iOS and Android apart) and apps a
 * personally owned device of the site gets. A disabled profile hands out nothing.
 */
public class BYOProfile
{
    /**
     * The platform an app of the profile is meant for.
     */
    public enum ApplicationType
    {
        IOS, ANDROID;

        public static ApplicationType getTypeForDevice(MobileDevice device)
        {
            // Any device that is not an Android counts as iOS.
            return device instanceof Android ? ANDROID : IOS;
        }
    }

    private int id = -1;
    private boolean enabled;
    private final List<Configuration> iosConfigurations = new ArrayList<>();
    private final List<Configuration> androidConfigurations = new ArrayList<>();
    /**
     * Both maps get a list for every type in the constructor, so get(type) never returns null.
     */
    private final Map<ApplicationType, List<MobileDeviceApp>> applications = new EnumMap<>(ApplicationType.class);
    /**
     * Each app here is also in applications, because addApplication adds it to both.
     */
    private final Map<ApplicationType, List<MobileDeviceApp>> appsForDeployment = new EnumMap<>(ApplicationType.class);

    public BYOProfile(boolean enabled)
    {
        // The flag only gates the getters; additions made while disabled show once the profile is
        // enabled.
        this.enabled = enabled;
        for (ApplicationType type : ApplicationType.values())
        {
            applications.put(type, new ArrayList<MobileDeviceApp>());
            appsForDeployment.put(type, new ArrayList<MobileDeviceApp>());
        }
    }

    public int getID()
    {
        return id;
    }

    /**
     * Package-private, so a profile is filled from within this package.
     */
    void setID(int id)
    {
        this.id = id;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * The configurations for Android devices or for iOS devices; none while disabled.
     */
    public Collection<Configuration> getConfigurations(boolean android)
    {
        // While enabled this is the live list; while disabled it is a new empty list, so changes
        // to it are lost.
        return enabled ? (android ? androidConfigurations : iosConfigurations) : new ArrayList<Configuration>();
    }

    /**
     * Every app of the profile for the platform; none while disabled.
     */
    public Collection<MobileDeviceApp> getApplications(ApplicationType type)
    {
        return enabled ? applications.get(type) : new ArrayList<MobileDeviceApp>();
    }

    /**
     * The apps of the profile that are installed automatically; none while disabled.
     */
    public Collection<MobileDeviceApp> getAppsForDeployment(ApplicationType type)
    {
        return enabled ? appsForDeployment.get(type) : new ArrayList<MobileDeviceApp>();
    }

    /**
     * Adds even while the profile is disabled.
     */
    void addConfiguration(Configuration configuration, boolean android)
    {
        (android ? androidConfigurations : iosConfigurations).add(configuration);
    }

    void addApplication(MobileDeviceApp app, ApplicationType type, boolean deploy)
    {
        applications.get(type).add(app);
        if (deploy)
        {
            appsForDeployment.get(type).add(app);
        }
    }
}
