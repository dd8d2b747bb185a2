package com.pelreren.jss.dal.repository.batch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.transaction.annotation.Transactional;

/**
 * Custom implementation of {@link BatchRepository} for a repository interface; Spring Data finds a
 * subclass named after the interface with the "Impl" suffix. Subclasses say which entities are
 * new.
 */
public abstract class BatchRepositoryImpl<T> implements BatchRepository<T>
{
    /** Entities written before the persistence context is flushed and cleared. */
    private static final int BATCH_SIZE = 50;

    @PersistenceContext
    private EntityManager entityManager;

    protected abstract boolean isNew(T entity);

    @Override
    @Transactional
    public Collection<T> batchSave(Collection<T> entities)
    {
        return saveInBatches(entityManager, entities, this::isNew);
    }

    /**
     * Persists new entities and merges the others, flushing and clearing the persistence context
     * after every {@link #BATCH_SIZE} entities so a large collection does not stay in memory.
     */
    static <T> Collection<T> saveInBatches(EntityManager entityManager, Collection<T> entities, Predicate<T> isNew)
    {
        List<T> saved = new ArrayList<>(entities.size());
        int count = 0;
        for (T entity : entities)
        {
            if (isNew.test(entity))
            {
                // persist makes this very instance managed, so it is the one returned.
                entityManager.persist(entity);
                saved.add(entity);
            }
            else
            {
                // merge copies the state onto a managed instance and returns that. The argument
                // stays detached, so the result is what gets kept.
                saved.add(entityManager.merge(entity));
            }

            // Persists and merges count alike. With 120 entities the context is flushed and
            // cleared after 50 and 100, and the final flush writes the last 20.
            if (++count % BATCH_SIZE == 0)
            {
                entityManager.flush();
                // After clear, earlier entries in saved are detached, and later changes to them
                // are not tracked.
                entityManager.clear();
            }
        }
        // Writes the tail of a partial batch. An empty collection still reaches here and gets an
        // empty list back.
        entityManager.flush();
        return saved;
    }
}
