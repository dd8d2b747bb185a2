package com.pelreren.jss.dal.repository.batch;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository base class (the repositoryBaseClass of the JPA repositories) that gives every
 * repository {@link BatchRepository#batchSave}, so repositories without their own "Impl" class
 * can be batch-saved too. An entity is new when Spring Data's entity information says so.
 */
public class BatchJpaRepository<T, ID extends Serializable> extends SimpleJpaRepository<T, ID> implements BatchRepository<T>
{
    /**
     * Kept so that batchSave can hand them to the shared helper.
     */
    private final JpaEntityInformation<T, ?> entityInformation;
    private final EntityManager entityManager;

    public BatchJpaRepository(JpaEntityInformation<T, ?> entityInformation, EntityManager entityManager)
    {
        super(entityInformation, entityManager);
        this.entityInformation = entityInformation;
        this.entityManager = entityManager;
    }

    @Override
    @Transactional
    public Collection<T> batchSave(Collection<T> entities)
    {
        // New-ness comes from Spring Data's entity information, typically a null id for a
        // generated key, so entity classes need no isNew method of their own.
        return BatchRepositoryImpl.saveInBatches(entityManager, entities, entityInformation::isNew);
    }
}
