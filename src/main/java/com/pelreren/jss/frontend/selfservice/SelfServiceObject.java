package com.pelreren.jss.frontend.selfservice;

import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.attachment.IconHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A deployable object that can also be offered in Self Service: how it is deployed, how Self
 * Service shows it (install button, description, icon, categories) and the notification sent
 * when it becomes available.
 */
public abstract class SelfServiceObject extends DeployableObject
{
    /** SELFSERVICE offers the object in Self Service; PROMPT installs it (or asks to). */
    public enum DeploymentOptions
    {
        /**
         * The display names are also accepted as values by getByValue.
         */
        SELFSERVICE("Make Available in Self Service"), PROMPT("Install Automatically/Prompt Users to Install");

        private final String displayName;

        DeploymentOptions(String displayName)
        {
            this.displayName = displayName;
        }

        @Override
        public String toString()
        {
            return displayName;
        }

        /** The option a form or API value names (its name or display name); PROMPT otherwise. */
        public static DeploymentOptions getByValue(String value)
        {
            for (DeploymentOptions o : values())
            {
                // Matches either form without regard to case. For example, "selfservice" and "Make
                // Available in Self Service" both give SELFSERVICE.
                if (o.name().equalsIgnoreCase(value) || o.displayName.equalsIgnoreCase(value))
                {
                    return o;
                }
            }
            // An unknown or null value falls back to PROMPT rather than failing.
            return PROMPT;
        }
    }

    /** The notification sent when the object becomes available. */
    public static class Notification
    {
        private boolean enabled;
        /**
         * Subject and message start empty, not null.
         */
        private String subject = "";
        private String message = "";

        public boolean isEnabled()
        {
            return enabled;
        }

        public void setEnabled(boolean enabled)
        {
            this.enabled = enabled;
        }

        public String getSubject()
        {
            return subject;
        }

        public void setSubject(String subject)
        {
            this.subject = subject;
        }

        public String getMessage()
        {
            return message;
        }

        public void setMessage(String message)
        {
            this.message = message;
        }
    }

    /**
     * A new object is installed automatically until set otherwise. The -1 values below mark no
     * category and no icon.
     */
    private DeploymentOptions deploymentMethod = DeploymentOptions.PROMPT;
    private String installButtonText = "Install";
    private String selfServiceDescription = "";
    private boolean forceUsersToViewDescription;
    private boolean featureOnMainPage;
    private int primaryCategoryID = -1;
    private List<Integer> categoryIDs = new ArrayList<Integer>();
    private List<Integer> featuredCategoryIDs = new ArrayList<Integer>();
    private int iconID = -1;
    private Icon icon;
    private Notification notification = new Notification();

    /** The key the object is kept under in the session between the assistant and the edit page. */
    public String getSessionIdentifier()
    {
        // There is one key per class, so a second new object of the same class in the same session
        // replaces the first.
        return getClass().getName() + ".new";
    }

    public DeploymentOptions getDeploymentMethod()
    {
        return deploymentMethod;
    }

    public void setDeploymentMethod(DeploymentOptions deploymentMethod)
    {
        this.deploymentMethod = deploymentMethod;
    }

    public String getInstallButtonText()
    {
        return installButtonText;
    }

    public void setInstallButtonText(String installButtonText)
    {
        this.installButtonText = installButtonText;
    }

    public String getSelfServiceDescription()
    {
        return selfServiceDescription;
    }

    public void setSelfServiceDescription(String selfServiceDescription)
    {
        this.selfServiceDescription = selfServiceDescription;
    }

    public boolean isForceUsersToViewDescription()
    {
        return forceUsersToViewDescription;
    }

    public void setForceUsersToViewDescription(boolean forceUsersToViewDescription)
    {
        this.forceUsersToViewDescription = forceUsersToViewDescription;
    }

    public boolean isFeatureOnMainPage()
    {
        return featureOnMainPage;
    }

    public void setFeatureOnMainPage(boolean featureOnMainPage)
    {
        this.featureOnMainPage = featureOnMainPage;
    }

    /** The primary category; -1 for none. */
    public int getCategoryID()
    {
        return primaryCategoryID;
    }

    public void setPrimaryCategoryID(int primaryCategoryID)
    {
        this.primaryCategoryID = primaryCategoryID;
    }

    /** The categories Self Service shows the object in. */
    public List<Integer> getCategoryIDs()
    {
        return categoryIDs;
    }

    public void setCategoryIDs(List<Integer> categoryIDs)
    {
        this.categoryIDs = categoryIDs;
    }

    /** The categories the object is featured in. */
    public List<Integer> getFeaturedCategoryIDs()
    {
        return featuredCategoryIDs;
    }

    public void setFeaturedCategoryIDs(List<Integer> featuredCategoryIDs)
    {
        this.featuredCategoryIDs = featuredCategoryIDs;
    }

    /** The stored icon; -1 for none. */
    public int getIconID()
    {
        return iconID;
    }

    public void setIconID(int iconID)
    {
        this.iconID = iconID;
        // A cached icon with another ID is dropped, so getIcon reads the new one. An icon with the
        // same ID is kept, even one not yet stored.
        if (icon != null && icon.getID() != iconID)
        {
            icon = null;
        }
    }

    /** The icon: one given and not stored yet, or else the stored one; null for none. */
    public Icon getIcon()
    {
        if (icon == null && iconID != -1)
        {
            // Read on first use and cached. If the read gives null, the next call reads again.
            icon = new IconHelper().read(iconID, null);
        }
        return icon;
    }

    public void setIcon(Icon icon)
    {
        this.icon = icon;
    }

    public byte[] getIconContents()
    {
        // getIcon is called twice, but after the first call the icon is cached unless the read
        // gave null.
        return getIcon() == null ? null : getIcon().getContents();
    }

    public String getIconName()
    {
        return getIcon() == null ? "" : getIcon().getName();
    }

    public String getIconURL()
    {
        return getIcon() == null ? "" : getIcon().getDownloadURL();
    }

    public Notification getNotification()
    {
        return notification;
    }
}
