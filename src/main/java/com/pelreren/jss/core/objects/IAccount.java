package com.pelreren.jss.core.objects;

/**
 * Marks an account of either layer, so the account service can take the object-layer account
 * where a core account is not at hand.
 */
public interface IAccount
{
}
