/*
 * Holds a mobile device prestage as plain IDs instead of loaded objects. The enrollment program
 * account and the enrollment site are both kept as ints, and the account is looked up through
 * DeviceEnrollmentProgramInstanceHelper each time it is requested. MobileDevicePrestageHelper
 * fills the fields through the setters when reading rows. Update hands this object to a new
 * helper.
 */
package com.pelreren.jss.objects.streamlinedenrollment.mobiledevice;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstance;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstanceHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

/**
 * Settings applied to mobile devices that enroll through the device enrollment program.
 */
public class MobileDevicePrestage extends CRUDObject
{
    private int id = -1;
    private String name = "";
    /**
     * -1 until set; the row reader replaces it with the stored column value.
     */
    private int deviceEnrollmentProgramInstanceId = -1;
    /**
     * Holds -1 when setEnrollmentSite is given null.
     */
    private int enrollmentSiteId = -1;

    public MobileDevicePrestage()
    {
        init();
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create Mobile Device PreStage Enrollment";
        privilegeRead = "Read Mobile Device PreStage Enrollment";
        privilegeUpdate = "Update Mobile Device PreStage Enrollment";
        privilegeDelete = "Delete Mobile Device PreStage Enrollment";
        humanReadableName = "Mobile Device PreStage";
        humanReadableNamePlural = "Mobile Device PreStages";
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
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    /** The enrollment program account whose devices this prestage takes, or null. */
    public DeviceEnrollmentProgramInstance getDeviceEnrollmentProgramInstance()
    {
        // Looked up on every call and not cached in this object, so a changed ID takes effect at
        // once.
        return DeviceEnrollmentProgramInstanceHelper.getInstanceByID(deviceEnrollmentProgramInstanceId);
    }

    public void setDeviceEnrollmentProgramInstanceId(int deviceEnrollmentProgramInstanceId)
    {
        this.deviceEnrollmentProgramInstanceId = deviceEnrollmentProgramInstanceId;
    }

    public int getDeviceEnrollmentProgramInstanceId()
    {
        return deviceEnrollmentProgramInstanceId;
    }

    /** The site devices enrolled through this prestage are put in. */
    public void setEnrollmentSite(Site site)
    {
        // A site with ID 4 stores 4; null stores -1 instead of failing.
        enrollmentSiteId = site == null ? -1 : site.getID();
    }

    public int getEnrollmentSiteId()
    {
        return enrollmentSiteId;
    }

    public void setEnrollmentSiteId(int enrollmentSiteId)
    {
        this.enrollmentSiteId = enrollmentSiteId;
    }

    @Override
    public boolean update(Account user)
    {
        // Only update is overridden in this class, through a new MobileDevicePrestageHelper.
        return new MobileDevicePrestageHelper().update(this, user);
    }

    @Override
    public int getObjectID()
    {
        return 312;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Name", name, false);
        return desc.toString();
    }
}
