/*
 * Maps one row of airplay_permission_mappings, pairing a mobile device id with an Apple TV id as
 * plain integers rather than entity references, so nothing in this class checks that either id
 * exists.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One mobile device allowed to use one Apple TV for AirPlay.
 */
@Entity
@Table(name = "airplay_permission_mappings")
public class AirPlayPermissionMappingEntity extends AbstractEntity
{
    private static final long serialVersionUID = 1L;

    /**
     * Integer rather than int, so an unsaved mapping has a null id until the database assigns one
     * on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "airplay_permission_mapping_id")
    private Integer id;

    @Column(name = "mobile_device_id")
    private int mobileDeviceId;

    /**
     * Both device ids are primitives, so one that was never set is stored as 0.
     */
    @Column(name = "apple_tv_id")
    private int appleTVId;

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public int getMobileDeviceId()
    {
        return mobileDeviceId;
    }

    public void setMobileDeviceId(int mobileDeviceId)
    {
        this.mobileDeviceId = mobileDeviceId;
    }

    public int getAppleTVId()
    {
        return appleTVId;
    }

    public void setAppleTVId(int appleTVId)
    {
        this.appleTVId = appleTVId;
    }
}
