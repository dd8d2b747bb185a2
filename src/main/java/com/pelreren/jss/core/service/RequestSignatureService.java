package com.pelreren.jss.core.service;

/**
 * Checks the signatures of signed requests against the public keys of enrolled devices.
 */
public interface RequestSignatureService
{
}
