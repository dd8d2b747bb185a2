package com.pelreren.jss.core.service;

/**
 * The Self Service settings.
 */
public interface SelfServiceService
{
}
