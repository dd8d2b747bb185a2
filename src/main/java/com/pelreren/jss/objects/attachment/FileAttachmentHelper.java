/*
 * Stores file attachments and their links to other records. Create, read and delete pass between
 * FileAttachment and its entity through the two transformers and the attachment repository;
 * updates are refused. Each link is an assignment row holding the attachment ID, a numeric object
 * type code and the target's ID. getObjectType turns an object into that code when linking, and
 * lookupAssignedAssets turns codes back into placeholder objects that carry only an ID. Removing
 * an attachment's last link deletes the attachment itself.
 */
package com.pelreren.jss.objects.attachment;

import com.google.common.collect.Collections2;
import com.pelreren.jss.dal.entity.FileAttachmentEntity;
import com.pelreren.jss.dal.repository.FileAttachmentRepository;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.appletv.AppleTV;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.attachmentassignment.AttachmentAssignment;
import com.pelreren.jss.objects.attachmentassignment.AttachmentAssignmentHelper;
import com.pelreren.jss.objects.autorun.PreStage;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computermanagementframework.peripheral.Peripheral;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftwareLicense;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.EnrollmentProfile;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.MobileDeviceEnrollmentProfile;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.objects.streamlinedenrollment.computer.ComputerPrestage;
import com.pelreren.jss.objects.streamlinedenrollment.mobiledevice.MobileDevicePrestage;
import com.pelreren.jss.spring.SpringBridge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class FileAttachmentHelper extends CRUDHelper<FileAttachment> {

    private static Logger jamfLog = Logger.getLogger(FileAttachmentHelper.class);

    @Autowired
    private FileAttachmentRepository fileAttachmentRepository;

    @Autowired
    private AttachmentAssignmentHelper attachmentAssignmentHelper;

    @Autowired
    private FileAttachmentEntityToFileAttachmentTransformer fileAttachmentEntityToFileAttachmentTransformer;

    @Autowired
    private FileAttachmentToFileAttachmentEntityTransformer fileAttachmentToFileAttachmentEntityTransformer;

    public FileAttachmentHelper() {
        super(new FileAttachment());
    }

    /**
     * Saves the converted entity and copies the repository's ID back onto the attachment, which
     * assignAttachmentToObject relies on. Any exception is caught, stored as the attachment's
     * error message and reported as false rather than thrown.
     */
    @Override
    protected boolean create(FileAttachment attachment) {
        try {
            FileAttachmentEntity attachmentEntity = fileAttachmentToFileAttachmentEntityTransformer.apply(attachment);
            FileAttachmentEntity savedAttachmentEntity = fileAttachmentRepository.save(attachmentEntity);
            attachment.setID(savedAttachmentEntity.getId());
            jamfLog.trace("FileAttachment created: " + attachmentEntity);
            return true;
        } catch (Exception e) {
            attachment.setError("An error occurred. Your attachment is probably too large.");
            jamfLog.error(e, e);
            return false;
        }
    }

    @Override
    protected FileAttachment read(int id) {
        FileAttachmentEntity attachmentEntity = fileAttachmentRepository.findOne(id);
        return fileAttachmentEntityToFileAttachmentTransformer.apply(attachmentEntity);
    }

    @Override
    protected boolean update(FileAttachment attachment) {
        //attachments are never updated in place
        return false;
    }

    /**
     * Converts the attachment to an entity and deletes that entity, so the row is found through
     * the converted entity. The method reports true whenever the repository call returns without
     * throwing.
     */
    @Override
    @Transactional
    protected boolean delete(FileAttachment attachment) {
        FileAttachmentEntity entity = fileAttachmentToFileAttachmentEntityTransformer.apply(attachment);
        fileAttachmentRepository.delete(entity);
        jamfLog.trace("FileAttachment deleted: " + entity);
        return true;
    }

    /**
     * Looks up the attachment whose ID equals the assignment's getID(), converting the entity the
     * same way read does.
     */
    public FileAttachment getFileAttachmentFromAssignment(AttachmentAssignment attachmentAssignment) {
        FileAttachmentEntity fileAttachmentEntity = fileAttachmentRepository.findOne(attachmentAssignment.getID());
        return fileAttachmentEntityToFileAttachmentTransformer.apply(fileAttachmentEntity);
    }

    /**
     * For each assignment of this attachment, parses its object type code and adds a placeholder
     * carrying only the target's ID to the matching list. For example, a row with type "10" and
     * object 42 adds a LicensedSoftwareLicense with ID 42 to getSoftwareLicenses(). Codes 21 and
     * 270 both land in getMobileDevices(), built by different helpers. Unlisted codes are skipped,
     * and a non-numeric code throws NumberFormatException.
     */
    public void lookupAssignedAssets(FileAttachment attachment) {
        AttachmentAssignment[] attachmentAssignments = attachmentAssignmentHelper.lookupAttachmentAssignmentsByAttachmentId(attachment.getID());
        for (AttachmentAssignment assignment : attachmentAssignments) {
            // These codes must stay in step with the ones getObjectType writes.
            switch (Integer.parseInt(assignment.getObjectType())) {
                case 1: {
                    Computer c = new Computer();
                    c.setID(assignment.getObjectId());
                    attachment.getComputers().add(c);
                    break;
                }
                case 8: {
                    Peripheral p = new Peripheral();
                    p.setID(assignment.getObjectId());
                    attachment.getPeripherals().add(p);
                    break;
                }
                case 9: {
                    PreStage prestage = new PreStage();
                    prestage.setID(assignment.getObjectId());
                    attachment.getPrestages().add(prestage);
                    break;
                }
                case 10: {
                    LicensedSoftwareLicense l = new LicensedSoftwareLicense();
                    l.setID(assignment.getObjectId());
                    attachment.getSoftwareLicenses().add(l);
                    break;
                }
                case 21: {
                    MobileDevice tv = getMobileIOSDeviceHelper().createNewObject();
                    tv.setID(assignment.getObjectId());
                    attachment.getMobileDevices().add(tv);
                    break;
                }
                case 27: {
                    MobileDeviceEnrollmentProfile ep = new MobileDeviceEnrollmentProfile();
                    ep.setID(assignment.getObjectId());
                    attachment.getEnrollmentProfiles().add(ep);
                    break;
                }
                case 270: {
                    MobileDevice md = getAppleTVHelper().createNewObject();
                    md.setID(assignment.getObjectId());
                    attachment.getMobileDevices().add(md);
                    break;
                }
                case 312: {
                    MobileDevicePrestage md_prestage = new MobileDevicePrestage();
                    md_prestage.setID(assignment.getObjectId());
                    attachment.getMobileDevicePrestages().add(md_prestage);
                    break;
                }
                case 313: {
                    ComputerPrestage c_prestage = new ComputerPrestage();
                    c_prestage.setID(assignment.getObjectId());
                    attachment.getComputerPrestages().add(c_prestage);
                    break;
                }
            }
        }
    }

    /**
     * The two helper getters are protected, so a subclass can return other helpers in place of the
     * singletons.
     */
    protected AppleTVHelper getAppleTVHelper() {
        return AppleTVHelper.getInstance();
    }

    protected MobileIOSDeviceHelper getMobileIOSDeviceHelper() {
        return MobileIOSDeviceHelper.getInstance();
    }

    /**
     * Writes an assignment row linking the attachment to the object under getObjectType's code. An
     * attachment whose ID is -1 gets no row, so it needs a stored ID first, such as the one create
     * sets.
     */
    public void assignAttachmentToObject(FileAttachment attachment, CRUDObject object) {
        int id = attachment.getID();
        if (id != -1) {
            AttachmentAssignment assignment = new AttachmentAssignment(id, Integer.toString(getObjectType(object)), object.getID());
            attachmentAssignmentHelper.createWithoutUsername(assignment);
        }
    }

    /**
     * Order matters: AppleTV is tested before MobileDevice, so an object matching both gets 270
     * rather than 21. Any unlisted type yields -1, which the callers still write as "-1".
     */
    private static int getObjectType(CRUDObject object) {
        int objectType = -1;
        if (object instanceof Computer) {
            objectType = 1;
        } else if (object instanceof AppleTV) {
            objectType = 270;
        } else if (object instanceof MobileDevice) {
            objectType = 21;
        } else if (object instanceof LicensedSoftwareLicense) {
            objectType = 10;
        } else if (object instanceof Peripheral) {
            objectType = 8;
        } else if (object instanceof PreStage) {
            objectType = 9;
        } else if (object instanceof EnrollmentProfile) {
            objectType = 27;
        } else if (object instanceof MobileDevicePrestage) {
            objectType = 312;
        } else if (object instanceof ComputerPrestage) {
            objectType = 313;
        }
        return objectType;
    }

    /**
     * Deletes the one assignment for this attachment and object, then re-reads the attachment's
     * remaining assignments. The delete must come first so the lookup no longer sees that row. If
     * none remain, the attachment is deleted through the helper bean from SpringBridge. An
     * attachment linked to two objects therefore survives the first unlink and is deleted on the
     * second.
     */
    public void unassignAttachmentToObject(FileAttachment attachment, CRUDObject object) {
        AttachmentAssignment assignment = new AttachmentAssignment(attachment.getID(), Integer.toString(getObjectType(object)), object.getID());
        attachmentAssignmentHelper.deleteWithoutUsername(assignment);
        AttachmentAssignment[] shouldBeEmpty = attachmentAssignmentHelper.lookupAttachmentAssignmentsByAttachmentId(attachment.getID());
        boolean stillAssigned = false;
        if (shouldBeEmpty.length != 0) {
            stillAssigned = true;
        }
        if (!stillAssigned) {
            SpringBridge.beans().getFileAttachmentHelper().delete(attachment);
        }
    }

    /**
     * Returns the raw bytes straight from the stored entity, without converting it to a
     * FileAttachment.
     */
    public byte[] getFileContents(int fileAttachmentId) {
        FileAttachmentEntity returnedFileAttachment = fileAttachmentRepository.findOne(fileAttachmentId);
        return returnedFileAttachment.getContents();
    }

    /**
     * Builds one FreqWrapper per row of the repository's frequency query, each tagged with the
     * main type "FileAttachment". Each row is read as subtype then count, with the count parsed
     * from its string form, so a row ["X", 3] becomes ("FileAttachment", "X", 3).
     */
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        String fileAttachmentMainType = FileAttachment.class.getSimpleName();
        List<FreqWrapper> fileAttachmentFreqWrappers = new ArrayList<>();
        List<Object[]> fileAttachmentFrequency = fileAttachmentRepository.findFrequencyDistributionMetrics();
        for (Object[] objects : fileAttachmentFrequency) {
            String fileAttachmentSubType = objects[0].toString();
            int fileAttachmentCount = Integer.parseInt(objects[1].toString());
            FreqWrapper freqWrapper = new FreqWrapper(fileAttachmentMainType, fileAttachmentSubType, fileAttachmentCount);
            fileAttachmentFreqWrappers.add(freqWrapper);
        }
        return fileAttachmentFreqWrappers;
    }

    /**
     * Collections2.transform returns a lazy view, so each attachment is converted to an entity
     * only as the repository iterates it, and converted again on every further iteration.
     */
    public void batchSave(@Nonnull Collection<FileAttachment> fileAttachments) {
        Collection<FileAttachmentEntity> entities = Collections2.transform(fileAttachments, fileAttachmentToFileAttachmentEntityTransformer);
        fileAttachmentRepository.batchSave(entities);
    }

}
