/*
 * Tracks which policies are running on which computers. It looks rows up by computer, by policy or
 * by both, deletes by both, and offers the shared batch save, without caching.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.PolicyRunningEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PolicyRunningRepository extends JpaRepository<PolicyRunningEntity, Integer>, BatchRepository<PolicyRunningEntity> {
    List<PolicyRunningEntity> findAllByComputerId(Integer computerId);
    List<PolicyRunningEntity> findAllByPolicyId(Integer policyId);
    List<PolicyRunningEntity> findAllByComputerIdAndPolicyId(Integer computerId, Integer policyId);
    /**
     * Removes every row whose computer and policy ids both match.
     */
    void deleteByComputerIdAndPolicyId(Integer computerId, Integer policyId);

}
