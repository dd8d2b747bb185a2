/*
 * Derived-query repository for HCL settings, looked up by JSAM id, enabled flag or device
 * inventory field, without caching.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.HclSettingsEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface HclSettingsRepository extends JpaRepository<HclSettingsEntity, Integer> {

    /**
     * Returns null when nothing matches; more than one match raises an exception.
     */
    HclSettingsEntity findOneByJsamId(int jsamId);
    List<HclSettingsEntity> findByEnabledTrue();
    List<HclSettingsEntity> findAllByDeviceInventoryField(int deviceInventoryField);

}
