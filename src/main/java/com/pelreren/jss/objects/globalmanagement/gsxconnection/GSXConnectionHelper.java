/*
 * Loads the stored exchange connection through the repository and turns the entity into a
 * GSXConnection with the injected transformer; with no stored row, a freshly constructed
 * connection is returned instead.
 */
package com.pelreren.jss.objects.globalmanagement.gsxconnection;

import com.pelreren.jss.dal.entity.GSXConnectionEntity;
import com.pelreren.jss.dal.repository.GSXConnectionRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads the hardware service exchange connection.
 */
@Component
public class GSXConnectionHelper
{
    @Autowired
    private GSXConnectionRepository gsxConnectionRepository;
    @Autowired
    private GSXConnectionEntityToGSXConnectionTransformer gsxConnectionEntityToGSXConnectionTransformer;

    /** The stored connection; a connection that is off when none is stored. */
    public GSXConnection getGSXConnection()
    {
        GSXConnection connection = new GSXConnection();
        // Every stored row is fetched but only the first is transformed, so if several rows exist,
        // the one the repository lists first wins.
        List<GSXConnectionEntity> stored = gsxConnectionRepository.findAll();
        if (!stored.isEmpty())
        {
            connection = gsxConnectionEntityToGSXConnectionTransformer.apply(stored.get(0));
        }
        return connection;
    }
}
