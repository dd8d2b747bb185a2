/*
 * Holds one uploaded file (its name, type and raw bytes) and eight lists of the computers,
 * peripherals, prestages, licenses, mobile devices and enrollment profiles it is attached to. The
 * lists are final and start empty, and their getters hand out the live lists for callers to fill.
 * The CRUD methods store nothing themselves. Each passes this object, or only its id in the case
 * of read, and the acting account to the FileAttachmentHelper bean taken from SpringBridge.
 */
package com.pelreren.jss.objects.attachment;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.autorun.PreStage;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computermanagementframework.peripheral.Peripheral;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftwareLicense;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.MobileDeviceEnrollmentProfile;
import com.pelreren.jss.objects.streamlinedenrollment.computer.ComputerPrestage;
import com.pelreren.jss.objects.streamlinedenrollment.mobiledevice.MobileDevicePrestage;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * An uploaded file and the objects it is attached to (filled by
 * FileAttachmentHelper.lookupAssignedAssets). An id of -1 marks a file that has not been stored.
 */
public class FileAttachment extends CRUDObject
{
    /**
     * Stays -1 until the helper stores the file, and read passes it unchanged, so reading an
     * unsaved object asks the helper for id -1.
     */
    private int id = -1;
    /**
     * Starts empty rather than null, like fileType, so getObjectDescription has a string to write
     * before any setter runs.
     */
    private String name = "";
    /**
     * Null until set; the entity transformer turns a null here into an empty array.
     */
    private byte[] contents;
    private String fileType = "";
    private String error;

    /**
     * Each list is created once and never replaced, so its getter never returns null, and adding
     * to the returned list changes this object.
     */
    private final List<Computer> computers = new ArrayList<>();
    private final List<Peripheral> peripherals = new ArrayList<>();
    private final List<PreStage> prestages = new ArrayList<>();
    private final List<LicensedSoftwareLicense> softwareLicenses = new ArrayList<>();
    private final List<MobileDevice> mobileDevices = new ArrayList<>();
    private final List<MobileDeviceEnrollmentProfile> enrollmentProfiles = new ArrayList<>();
    private final List<MobileDevicePrestage> mobileDevicePrestages = new ArrayList<>();
    private final List<ComputerPrestage> computerPrestages = new ArrayList<>();

    public FileAttachment()
    {
        // This init only sets the two display names and does not call a superclass init.
        init();
    }

    @Override
    protected void init()
    {
        humanReadableName = "Attachment";
        humanReadableNamePlural = "Attachments";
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

    /**
     * The file name.
     */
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

    /**
     * Returns the field itself, so a caller that changes the array also changes what this object
     * will store.
     */
    public byte[] getContents()
    {
        return contents;
    }

    public void setContents(byte[] contents)
    {
        this.contents = contents;
    }

    public String getFileType()
    {
        return fileType;
    }

    public void setFileType(String fileType)
    {
        this.fileType = fileType;
    }

    /**
     * Message for the user when storing the file failed.
     */
    public void setError(String error)
    {
        this.error = error;
    }

    public List<Computer> getComputers()
    {
        return computers;
    }

    public List<Peripheral> getPeripherals()
    {
        return peripherals;
    }

    public List<PreStage> getPrestages()
    {
        return prestages;
    }

    public List<LicensedSoftwareLicense> getSoftwareLicenses()
    {
        return softwareLicenses;
    }

    public List<MobileDevice> getMobileDevices()
    {
        return mobileDevices;
    }

    public List<MobileDeviceEnrollmentProfile> getEnrollmentProfiles()
    {
        return enrollmentProfiles;
    }

    public List<MobileDevicePrestage> getMobileDevicePrestages()
    {
        return mobileDevicePrestages;
    }

    public List<ComputerPrestage> getComputerPrestages()
    {
        return computerPrestages;
    }

    @Override
    public int getObjectID()
    {
        return 107;
    }

    @Override
    public boolean create(Account user)
    {
        return getFileAttachmentHelper().create(this, user);
    }

    /**
     * Returns the object the helper loads for this id; this instance's own fields are left as they
     * are.
     */
    @Override
    public CRUDObject read(Account user)
    {
        return getFileAttachmentHelper().read(id, user);
    }

    @Override
    public boolean update(Account user)
    {
        return getFileAttachmentHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return getFileAttachmentHelper().delete(this, user);
    }

    /**
     * Only the file name and type are described; the bytes and the attachment lists are left out.
     */
    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Filename", name, false);
        desc.addAttribute("File Type", fileType, false);
        return desc.toString();
    }

    /**
     * The bean is fetched from SpringBridge on every call and not kept in a field, so each call
     * uses whatever bean Spring holds at that moment.
     */
    private FileAttachmentHelper getFileAttachmentHelper()
    {
        return SpringBridge.beans().getFileAttachmentHelper();
    }
}
