package com.pelreren.jss.core.service;

import org.springframework.stereotype.Service;

/**
 * Spring bean for patch management.
 */
@Service
public class PatchService
{
}
