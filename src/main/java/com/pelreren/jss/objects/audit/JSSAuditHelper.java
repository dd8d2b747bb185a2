package com.pelreren.jss.objects.audit;

import com.pelreren.jss.audit.Audit;
import com.pelreren.jss.audit.AuditChildObjectID;
import com.pelreren.jss.audit.AuditChildObjectType;
import com.pelreren.jss.dal.entity.JSSAuditEntity;
import com.pelreren.jss.dal.repository.JSSAuditRepository;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;

import java.lang.reflect.Field;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Writes audit entries through JSSAuditRepository. An entry is filed under the object's
 * AuditChildObjectType/AuditChildObjectID fields when it has them, otherwise under the CRUD
 * object's own type and ID; its details list the fields marked Audit.
 */
@Component
public class JSSAuditHelper
{
    @Autowired
    private JSSAuditRepository jssAuditRepository;

    /**
     * The request may be null for changes not made from a page.
     */
    public void log(HttpServletRequest request, Account user, Object object, String event)
    {
        JSSAuditEntity entry = new JSSAuditEntity();
        // A null user is recorded with an empty who.
        entry.setWho(user == null ? "" : user.getName());
        entry.setWhen(DateUtils.now());
        entry.setEvent(event);
        // The CRUD object's type and ID are the defaults; annotated fields below override them.
        if (object instanceof CRUDObject)
        {
            entry.setChildObjectTypeId(((CRUDObject) object).getObjectID());
            entry.setChildObjectId(((CRUDObject) object).getID());
        }

        StringBuilder details = new StringBuilder();
        // object must not be null. Walks up to Object so inherited fields count too. Subclass
        // fields are visited first, so an annotated superclass field overrides a subclass one.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass())
        {
            for (Field field : c.getDeclaredFields())
            {
                // Opened before any read so private fields can be read; valueOf relies on this.
                field.setAccessible(true);
                if (field.isAnnotationPresent(AuditChildObjectType.class))
                {
                    // The field must hold a non-null Number; anything else throws here.
                    entry.setChildObjectTypeId(((Number) valueOf(field, object)).intValue());
                }
                if (field.isAnnotationPresent(AuditChildObjectID.class))
                {
                    entry.setChildObjectId(((Number) valueOf(field, object)).intValue());
                }
                if (field.isAnnotationPresent(Audit.class))
                {
                    // One line per field, as "name: value"; a null value is written as "null".
                    details.append(field.getName()).append(": ").append(valueOf(field, object)).append('\n');
                }
            }
        }
        entry.setDetails(details.toString());
        jssAuditRepository.save(entry);
    }

    /** How many entries of an object type were written by this user (or service). */
    public int findCountByChildObjectTypeIdAndWho(int childObjectTypeId, String who)
    {
        // Loads every matching entry just to count them.
        return jssAuditRepository.findByChildObjectTypeIdAndWho(childObjectTypeId, who).size();
    }

    /** The fields were made accessible, so reading them cannot be refused. */
    private static Object valueOf(Field field, Object object)
    {
        try
        {
            return field.get(object);
        } catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
