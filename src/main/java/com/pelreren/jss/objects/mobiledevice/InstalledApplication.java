package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.utils.MethodSelector;

/**
 * An app on a device, as reported by it or as queued for it.
 */
public class InstalledApplication
{
    /** Picks the bundle identifier of an app. */
    public static final MethodSelector<InstalledApplication, String> BUNDLE_SELECTOR = new MethodSelector<InstalledApplication, String>()
    {
        // Returns null for an app whose bundle identifier was never set.
        @Override
        public String performMethod(InstalledApplication app)
        {
            return app.getBundleId();
        }
    };

    /**
     * Stays -1 unless set; apps read from a report by readReportDetails keep -1.
     */
    private int id = -1;
    private String bundleId;
    private String version;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getBundleId()
    {
        return bundleId;
    }

    public void setBundleId(String bundleId)
    {
        this.bundleId = bundleId;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }
}
