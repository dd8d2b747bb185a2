/*
 * Looks up and removes AirPlay permission mappings by mobile device id, by Apple TV id, or by
 * both, through Spring Data derived queries.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.AirPlayPermissionMappingEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AirPlayPermissionMappingRepository extends JpaRepository<AirPlayPermissionMappingEntity, Integer> {

    List<AirPlayPermissionMappingEntity> findByMobileDeviceId(int mobileDeviceId);

    List<AirPlayPermissionMappingEntity> findByAppleTVId(int appleTVId);

    /**
     * Like any Spring Data derived delete, this needs an active transaction when it is called.
     */
    void deleteByMobileDeviceId(int mobileDeviceId);

    void deleteByMobileDeviceIdAndAppleTVId(int mobileDeviceId, int appleTVId);

}
