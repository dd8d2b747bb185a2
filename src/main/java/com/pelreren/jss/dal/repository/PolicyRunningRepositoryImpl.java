/*
 * Custom batch implementation bound to PolicyRunningRepository by Spring Data's Impl-suffix
 * convention.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.PolicyRunningEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepositoryImpl;

public class PolicyRunningRepositoryImpl extends BatchRepositoryImpl<PolicyRunningEntity> {
    /**
     * A null id marks an entity that has not yet been persisted.
     */
    @Override
    protected boolean isNew(PolicyRunningEntity policyRunningEntity) {
        return policyRunningEntity.getId() == null;
    }
}
