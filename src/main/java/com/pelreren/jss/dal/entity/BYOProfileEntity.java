/*
 * Maps one row of byo_profiles: a name and the id of its site, with an id the database assigns on
 * insert.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A personal device (BYO) profile for one site.
 */
@Entity
@Table(name = "byo_profiles")
public class BYOProfileEntity extends AbstractEntity
{
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "byo_profile_id")
    private Integer id;

    @Column(name = "name")
    private String name;

    /**
     * Primitive int, so a profile saved without a site is stored with site id 0.
     */
    @Column(name = "site_id")
    private int siteId;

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
        // Stores what checkStringForUnicodeCompliance returns, so getName may differ from the
        // argument.
        this.name = checkStringForUnicodeCompliance(name);
    }

    public int getSiteId()
    {
        return siteId;
    }

    public void setSiteId(int siteId)
    {
        this.siteId = siteId;
    }
}
