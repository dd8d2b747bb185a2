package com.pelreren.jss.dal.configuration.service;

import org.springframework.stereotype.Service;

/**
 * Spring bean for keeping the cache configuration in step with the database.
 */
@Service
public class JssCacheConfigurationSynchronizationService
{
}
