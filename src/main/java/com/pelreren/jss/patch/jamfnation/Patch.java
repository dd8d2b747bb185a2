package com.pelreren.jss.patch.jamfnation;

import com.google.common.base.Function;

/**
 * One version of a software title as the patch feed describes it: the version, the application
 * whose installed version identifies it, the lowest macOS it runs on, and the package that
 * installs it (-1 when none is assigned). Stored as a row of patches.
 */
public class Patch
{
    /**
     * For Guava transforms, such as turning a list of patches into their version strings.
     */
    public static final Function<Patch, String> TO_VERSION = new Function<Patch, String>()
    {
        @Override
        public String apply(Patch patch)
        {
            return patch.getVersion();
        }
    };

    /**
     * Stays at -1 until an ID is set.
     */
    private int id = -1;
    private String version = "";
    private String applicationName = "";
    /**
     * When left empty or blank, getComputersCapableOfThisVersionBatched counts every computer as
     * able to run the patch.
     */
    private String minimumOperatingSystem = "";
    private long releaseDate;
    private int packageId = -1;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public String getApplicationName()
    {
        return applicationName;
    }

    public void setApplicationName(String applicationName)
    {
        this.applicationName = applicationName;
    }

    public String getMinimumOperatingSystem()
    {
        return minimumOperatingSystem;
    }

    public void setMinimumOperatingSystem(String minimumOperatingSystem)
    {
        this.minimumOperatingSystem = minimumOperatingSystem;
    }

    /** Epoch milliseconds. */
    public long getReleaseDate()
    {
        return releaseDate;
    }

    public void setReleaseDate(long releaseDate)
    {
        this.releaseDate = releaseDate;
    }

    public int getPackageId()
    {
        return packageId;
    }

    public void setPackageId(int packageId)
    {
        this.packageId = packageId;
    }

    @Override
    public String toString()
    {
        // Only the version, so any message that prints a patch shows just that.
        return version;
    }
}
