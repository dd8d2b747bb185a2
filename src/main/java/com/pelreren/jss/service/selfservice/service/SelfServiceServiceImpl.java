/*
 * Exposes the self-service object as a Spring service by delegating to the static
 * SelfServiceHelper.getSelfService, holding no state of its own.
 */
package com.pelreren.jss.service.selfservice.service;

import com.pelreren.jss.core.objects.ISelfService;
import com.pelreren.jss.core.service.SelfServiceService;
import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfServiceHelper;

import org.springframework.stereotype.Service;

/**
 * Spring Service for managing the SelfServiceService
 */
@Service
public class SelfServiceServiceImpl implements SelfServiceService {
    public ISelfService getSelfService() {
        return SelfServiceHelper.getSelfService();
    }
}
