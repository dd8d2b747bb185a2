/*
 * Carries the education feature switches and the photo server URL, and hands every create, read,
 * update and delete to the EduFeatureSettingsHelper singleton, which keeps them in a one-row
 * table. The object is the same whatever its ID: read passes its id, but the helper's read ignores
 * it and loads the single row. The name is fixed to the display name set in init(), so setName has
 * no effect.
 */
package com.pelreren.jss.edu.settings;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.certificate.Certificate;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

/**
 * The education feature switches: the education profile, Apple School Manager integration and
 * the student photo server. There is one such object, with ID 0.
 */
public class EduFeatureSettings extends CRUDObject
{
    /**
     * Is 0 for the one settings object; setID can change it, but the helper's storage does not use
     * it.
     */
    private int id = 0;
    private boolean enableEducationProfile;
    private boolean enableAppleSchoolManager;
    private boolean enablePhotosServer;
    private String photosServerURL = "";
    private Certificate studentPhotoServerTrust;

    public EduFeatureSettings()
    {
        init();
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Update Education Settings";
        privilegeRead = "Read Education Settings";
        privilegeUpdate = "Update Education Settings";
        privilegeDelete = "Update Education Settings";
        humanReadableName = "Education Settings";
        humanReadableNamePlural = "Education Settings";
    }

    @Override
    public CRUDObject read(Account user)
    {
        // Goes through the helper, which returns a new object built from the stored row, or the
        // all-off defaults when there is none.
        return EduFeatureSettingsHelper.getInstance().read(id, user);
    }

    @Override
    public boolean create(Account user)
    {
        // Creating and updating are the same for the helper: both replace the stored row.
        return EduFeatureSettingsHelper.getInstance().create(this, user);
    }

    @Override
    public boolean update(Account user)
    {
        return EduFeatureSettingsHelper.getInstance().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        // The helper's protected delete returns false without touching the table.
        return EduFeatureSettingsHelper.getInstance().delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        return 302;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        // The trust certificate is not part of the description.
        ObjectDescriptionWriter writer = new ObjectDescriptionWriter(html);
        writer.addAttribute("Education Profile", enableEducationProfile);
        writer.addAttribute("Apple School Manager", enableAppleSchoolManager);
        writer.addAttribute("Photo Server", enablePhotosServer);
        writer.addAttribute("Photo Server URL", photosServerURL);
        return writer.toString();
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public void setID(int id)
    {
        this.id = id;
    }

    @Override
    public String getName()
    {
        // Returns the display name set in init().
        return humanReadableName;
    }

    /** The settings have a fixed name. */
    @Override
    public void setName(String name)
    {
    }

    public boolean isEnableEducationProfile()
    {
        return enableEducationProfile;
    }

    public void setEnableEducationProfile(boolean enableEducationProfile)
    {
        this.enableEducationProfile = enableEducationProfile;
    }

    public boolean isEnableAppleSchoolManager()
    {
        return enableAppleSchoolManager;
    }

    public void setEnableAppleSchoolManager(boolean enableAppleSchoolManager)
    {
        this.enableAppleSchoolManager = enableAppleSchoolManager;
    }

    public boolean isEnablePhotosServer()
    {
        return enablePhotosServer;
    }

    public void setEnablePhotosServer(boolean enablePhotosServer)
    {
        this.enablePhotosServer = enablePhotosServer;
    }

    public String getPhotosServerURL()
    {
        return photosServerURL;
    }

    public void setPhotosServerURL(String photosServerURL)
    {
        // Null becomes an empty string and whitespace at the ends is trimmed, so the value the
        // helper stores and the test page connects to is never null.
        this.photosServerURL = photosServerURL == null ? "" : photosServerURL.trim();
    }

    public Certificate getStudentPhotoServerTrust()
    {
        return studentPhotoServerTrust;
    }

    public void setStudentPhotoServerTrust(Certificate studentPhotoServerTrust)
    {
        this.studentPhotoServerTrust = studentPhotoServerTrust;
    }
}
