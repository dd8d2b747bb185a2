/*
 * Maps one row of jss_audit, recording an event against an object named by a type id and an object
 * id. The time is a primitive long, so an entry saved without setWhen has time 0, the epoch start.
 * Who, event and details are stored through checkStringForUnicodeCompliance, while the numbers are
 * stored as given.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One audit entry: who did what to which object, and when (epoch milliseconds).
 */
@Entity
@Table(name = "jss_audit")
public class JSSAuditEntity extends AbstractEntity
{
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "jss_audit_id")
    private Integer id;

    /**
     * Plain int identifiers, not relations, so the audited object is found by matching this type
     * id together with childObjectId; both default to 0.
     */
    @Column(name = "child_object_type_id")
    private int childObjectTypeId;

    @Column(name = "child_object_id")
    private int childObjectId;

    @Column(name = "who")
    private String who;

    /**
     * "when" is a reserved word in SQL, so the column has another name.
     */
    @Column(name = "date_epoch")
    private long when;

    @Column(name = "event")
    private String event;

    @Column(name = "details")
    private String details;

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public int getChildObjectTypeId()
    {
        return childObjectTypeId;
    }

    public void setChildObjectTypeId(int childObjectTypeId)
    {
        this.childObjectTypeId = childObjectTypeId;
    }

    public int getChildObjectId()
    {
        return childObjectId;
    }

    public void setChildObjectId(int childObjectId)
    {
        this.childObjectId = childObjectId;
    }

    public String getWho()
    {
        return who;
    }

    public void setWho(String who)
    {
        this.who = checkStringForUnicodeCompliance(who);
    }

    public long getWhen()
    {
        return when;
    }

    /**
     * Expects epoch milliseconds; for example a value from System.currentTimeMillis() fits
     * directly, while a value in seconds would land a thousand times too close to the epoch start.
     */
    public void setWhen(long when)
    {
        this.when = when;
    }

    public String getEvent()
    {
        return event;
    }

    public void setEvent(String event)
    {
        this.event = checkStringForUnicodeCompliance(event);
    }

    public String getDetails()
    {
        return details;
    }

    public void setDetails(String details)
    {
        this.details = checkStringForUnicodeCompliance(details);
    }
}
