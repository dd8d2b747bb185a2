/*
 * Lists every directory binding that the autowired DirectoryBindingRepository returns from
 * findAll, keeping only each binding's domain in a DirectoryBinding. The order is the one the
 * repository gives, and an empty repository yields an empty list rather than null.
 */
package com.pelreren.jss.objects.directorybinding;

import com.pelreren.jss.dal.entity.DirectoryBindingEntity;
import com.pelreren.jss.dal.repository.DirectoryBindingRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads directory bindings through DirectoryBindingRepository.
 */
@Component
public class DirectoryBindingHelper
{
    @Autowired
    private DirectoryBindingRepository<DirectoryBindingEntity> directoryBindingRepository;

    public List<DirectoryBinding> getDirectoryBindings()
    {
        List<DirectoryBinding> bindings = new ArrayList<>();
        for (DirectoryBindingEntity entity : directoryBindingRepository.findAll())
        {
            bindings.add(new DirectoryBinding(entity.getDomain()));
        }
        return bindings;
    }
}
