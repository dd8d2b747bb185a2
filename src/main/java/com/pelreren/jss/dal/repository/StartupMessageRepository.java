/*
 * Plain Spring Data JPA repository for startup messages, keyed by Integer id, offering only
 * inherited CRUD and paging.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.StartupMessageEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface StartupMessageRepository extends JpaRepository<StartupMessageEntity, Integer> {
}
