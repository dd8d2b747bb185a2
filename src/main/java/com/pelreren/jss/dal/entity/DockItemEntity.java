/*
 * Maps one row of dock_items: a database-assigned id, a name and a type, both strings passed
 * through checkStringForUnicodeCompliance before being stored.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A dock item, identified by name and grouped by type.
 */
@Entity
@Table(name = "dock_items")
public class DockItemEntity extends AbstractEntity
{
    private static final long serialVersionUID = 1L;

    /**
     * Integer, so the id can be null before insert; the identity column assigns it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "dock_item_id")
    private Integer id;

    @Column(name = "name")
    private String name;

    /**
     * Plain string with no fixed set of values checked here.
     */
    @Column(name = "type")
    private String type;

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = checkStringForUnicodeCompliance(name);
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = checkStringForUnicodeCompliance(type);
    }
}
