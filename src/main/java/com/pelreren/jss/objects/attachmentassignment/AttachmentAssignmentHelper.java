/*
 * Converts AttachmentAssignment values into AttachmentAssignmentEntity probes and passes them to
 * the repository. It uses Spring Data query-by-example, where the default matcher ignores null
 * probe fields, so each lookup constrains only the fields it sets. Saves, deletes and lookups
 * share the same toEntity conversion. Results come back as plain AttachmentAssignment arrays, in
 * the order the repository returns them.
 */
package com.pelreren.jss.objects.attachmentassignment;

import com.pelreren.jss.dal.entity.AttachmentAssignmentEntity;
import com.pelreren.jss.dal.repository.AttachmentAssignmentRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Example;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the links between file attachments and objects through AttachmentAssignmentRepository.
 * Lookups match on the fields set in an example entity.
 */
@Component
public class AttachmentAssignmentHelper
{
    @Autowired
    private AttachmentAssignmentRepository attachmentAssignmentRepository;

    public void createWithoutUsername(AttachmentAssignment assignment)
    {
        attachmentAssignmentRepository.save(toEntity(assignment.getID(), assignment.getObjectType(), assignment.getObjectId()));
    }

    /**
     * Removes every stored link with the same attachment, object type and object.
     */
    @Transactional
    public void deleteWithoutUsername(AttachmentAssignment assignment)
    {
        // The probe sets all three fields, so find returns every matching link (none, one or
        // duplicates). All of them are deleted within the one transaction.
        attachmentAssignmentRepository.delete(find(toEntity(assignment.getID(), assignment.getObjectType(), assignment.getObjectId())));
    }

    public AttachmentAssignment[] lookupAttachmentAssignmentsByAttachmentId(int attachmentId)
    {
        // Object type and object id are left null, so the matcher ignores them and every link of
        // the attachment is returned, or an empty array when there are none.
        return toAssignments(find(toEntity(attachmentId, null, null)));
    }

    public AttachmentAssignment[] lookupAttachmentAssignmentsByObjectIdAndObjectType(int objectId, String objectType)
    {
        return toAssignments(find(toEntity(null, objectType, objectId)));
    }

    private List<AttachmentAssignmentEntity> find(AttachmentAssignmentEntity probe)
    {
        return attachmentAssignmentRepository.findAll(Example.of(probe));
    }

    /**
     * Boxed parameters let a lookup pass null for a field it should not constrain; the int values
     * from AttachmentAssignment are autoboxed.
     */
    private static AttachmentAssignmentEntity toEntity(Integer attachmentId, String objectType, Integer objectId)
    {
        AttachmentAssignmentEntity entity = new AttachmentAssignmentEntity();
        entity.setAttachmentId(attachmentId);
        entity.setObjectType(objectType);
        entity.setObjectId(objectId);
        return entity;
    }

    private static AttachmentAssignment[] toAssignments(List<AttachmentAssignmentEntity> entities)
    {
        // The array is sized from the list, so an empty result gives an empty array rather than
        // null.
        AttachmentAssignment[] assignments = new AttachmentAssignment[entities.size()];
        for (int i = 0; i < assignments.length; i++)
        {
            AttachmentAssignmentEntity e = entities.get(i);
            assignments[i] = new AttachmentAssignment(e.getAttachmentId(), e.getObjectType(), e.getObjectId());
        }
        return assignments;
    }
}
