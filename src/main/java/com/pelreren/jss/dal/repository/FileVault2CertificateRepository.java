/*
 * Plain Spring Data JPA repository for FileVault 2 certificate records, keyed by Integer id, with
 * only inherited CRUD and paging.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.FileVault2CertificateEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface FileVault2CertificateRepository extends JpaRepository<FileVault2CertificateEntity, Integer> {
}
