/*
 * Stores FileVault 2 computer keys and lets callers flag them per computer or list them, either
 * all of them or only those with a given deleted flag.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.FileVault2ComputerKeyEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface FileVault2ComputerKeyRepository extends JpaRepository<FileVault2ComputerKeyEntity, Integer> {
    @Modifying
    @Transactional
    @Query("UPDATE FileVault2ComputerKeyEntity e SET e.keyDeleted = ?1 WHERE e.computerId = ?2")
    public void updateKeyDeletedByComputerId(boolean keyDeleted, Integer computerId);

    List<FileVault2ComputerKeyEntity> findAllByComputerIdAndKeyDeleted(Integer computerId, boolean keyDeleted);

    List<FileVault2ComputerKeyEntity> findAllByComputerId(Integer computerId);

}
