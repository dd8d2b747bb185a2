/*
 * Maps one row of ibeacons, holding a database-assigned id and a name.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An iBeacon region, identified by name.
 */
@Entity
@Table(name = "ibeacons")
public class IBeaconEntity extends AbstractEntity
{
    private static final long serialVersionUID = 1L;

    /**
     * Integer, so it is null until the identity column supplies it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ibeacon_id")
    private Integer id;

    @Column(name = "name")
    private String name;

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
        // Stores the result of checkStringForUnicodeCompliance rather than the raw argument, and
        // getName then returns that result.
        this.name = checkStringForUnicodeCompliance(name);
    }
}
