/*
 * Maps one row of byo_profile_configurations, linking a profile UUID to the BYO profile whose id
 * is held in byoProfileId. The android flag tells the iOS and Android entries apart, and it stays
 * false when never set.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A configuration profile, by payload UUID, that belongs to a personal device (BYO) profile for iOS or Android devices.
 */
@Entity
@Table(name = "byo_profile_configurations")
public class BYOProfileConfigurationEntity extends AbstractEntity
{
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "byo_profile_configuration_id")
    private Integer id;

    /**
     * A plain int, not a relation, so it is 0 until set and the link to BYOProfileEntity rests
     * only on matching ids.
     */
    @Column(name = "byo_profile_id")
    private int byoProfileId;

    @Column(name = "uuid")
    private String uuid;

    @Column(name = "android")
    private boolean android;

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public int getByoProfileId()
    {
        return byoProfileId;
    }

    public void setByoProfileId(int byoProfileId)
    {
        this.byoProfileId = byoProfileId;
    }

    public String getUuid()
    {
        return uuid;
    }

    public void setUuid(String uuid)
    {
        // The stored UUID is the value returned by checkStringForUnicodeCompliance, not
        // necessarily the argument itself.
        this.uuid = checkStringForUnicodeCompliance(uuid);
    }

    public boolean isAndroid()
    {
        return android;
    }

    public void setAndroid(boolean android)
    {
        this.android = android;
    }
}
