package com.pelreren.jss.patch;

import com.pelreren.eventnotifications.shellobjects.GenericEventShell;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.patch.jamfnation.Patch;

import java.util.ArrayList;
import java.util.List;

/**
 * A software title with its full definition from the patch feed: publisher, latest version, its
 * patches (newest first), the extension attributes that report its version, and the applications
 * a computer must have for it to apply.
 */
public class SoftwareTitle extends BaseSoftwareTitle
{
    private String publisher = "";
    private String latestVersion = "";
    /** Null until set, or read from the database on first use for a stored title. */
    private List<Patch> patches;
    private List<SoftwareTitleExtensionAttribute> extensionAttributes = new ArrayList<>();
    private List<String> requirements = new ArrayList<>();
    /** Null until set, or read from the database on first use for a stored title. */
    private Boolean emailNotificationForUpdatedSoftware;
    private Boolean webNotificationForUpdatedSoftware;

    /**
     * Takes the feed's id, name, publisher and latest version.
     */
    public void setSoftwareTitleSummary(SoftwareTitleSummary summary)
    {
        // Only the summary fields change. Patches, extension attributes, requirements and
        // notification settings are left as they are.
        setNameId(summary.getNameId());
        setName(summary.getName());
        publisher = summary.getPublisher();
        latestVersion = summary.getCurrentVersion();
    }

    public String getPublisher()
    {
        return publisher;
    }

    public void setPublisher(String publisher)
    {
        this.publisher = publisher;
    }

    /** The feed's current version, or else the newest patch's version. */
    public String getLatestVersion()
    {
        // Example: a latest version of "" with patches 2.1 and 2.0 gives "2.1". On a stored title
        // this can read the patches from the database.
        if ((latestVersion == null || latestVersion.isEmpty()) && !getPatches().isEmpty())
        {
            return getPatches().get(0).getVersion();
        }
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion)
    {
        this.latestVersion = latestVersion;
    }

    /** The patches, newest first; a stored title's are read when not set. */
    public List<Patch> getPatches()
    {
        if (patches == null)
        {
            // A title with ID -1 was never stored, so it gets an empty list rather than a query.
            // Setting null makes the next call read again.
            patches = getID() == -1 ? new ArrayList<Patch>() : SoftwareTitleHelper.getInstance().readPatches(getID());
        }
        return patches;
    }

    public void setPatches(List<Patch> patches)
    {
        this.patches = patches;
    }

    public List<SoftwareTitleExtensionAttribute> getExtensionAttributes()
    {
        return extensionAttributes;
    }

    public void setExtensionAttributes(List<SoftwareTitleExtensionAttribute> extensionAttributes)
    {
        this.extensionAttributes = extensionAttributes;
    }

    public List<String> getRequirements()
    {
        return requirements;
    }

    public void setRequirements(List<String> requirements)
    {
        this.requirements = requirements;
    }

    /** Whether administrators are mailed about new versions; a stored title's setting is read when not set. */
    public boolean isEmailNotificationForUpdatedSoftware()
    {
        if (emailNotificationForUpdatedSoftware == null)
        {
            // An unstored title gives false without a query. The result is cached after the first
            // call.
            emailNotificationForUpdatedSoftware = getID() != -1 && SoftwareTitleHelper.getInstance().isNotificationEnabled(getID(), true);
        }
        return emailNotificationForUpdatedSoftware;
    }

    public void setEmailNotificationForUpdatedSoftware(boolean emailNotificationForUpdatedSoftware)
    {
        this.emailNotificationForUpdatedSoftware = emailNotificationForUpdatedSoftware;
    }

    public void setWebNotificationForUpdatedSoftware(boolean webNotificationForUpdatedSoftware)
    {
        this.webNotificationForUpdatedSoftware = webNotificationForUpdatedSoftware;
    }

    /**
     * Patch reporting runs for the title only once every extension attribute it brings has been
     * acknowledged.
     */
    public boolean isExtensionAttributesAckedForRunningReporting()
    {
        // A title with no extension attributes may run reporting.
        for (SoftwareTitleExtensionAttribute ea : extensionAttributes)
        {
            if (!ea.isAcknowledged())
            {
                return false;
            }
        }
        return true;
    }

    public GenericEventShell getEventObject()
    {
        return new GenericEventShell("PatchSoftwareTitle", getID());
    }

    /**
     * Passes the criteria on, so RECALCULATE queues the title after a successful update.
     */
    public boolean update(Account user, CRUDHelper.UpdateCriteria... criteria)
    {
        return SoftwareTitleHelper.getInstance().update(this, user, criteria);
    }

    @Override
    public String toString()
    {
        // A title named X with ID 12 prints "X (12)".
        return getName() + " (" + getID() + ")";
    }
}
