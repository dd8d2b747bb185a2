package com.pelreren.jss.dal.configuration.service;

import org.springframework.stereotype.Service;

/**
 * Spring bean for verifying the configured cache type.
 */
@Service
public class JssCacheTypeVerificationService
{
}
