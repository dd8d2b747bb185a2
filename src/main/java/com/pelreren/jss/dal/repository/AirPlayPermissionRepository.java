/*
 * Spring Data JPA repository for AirPlay permission entities with Integer ids, offering only the
 * inherited CRUD methods.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.AirPlayPermissionEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AirPlayPermissionRepository extends JpaRepository<AirPlayPermissionEntity, Integer> {
}
