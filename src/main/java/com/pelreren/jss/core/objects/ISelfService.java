package com.pelreren.jss.core.objects;

/**
 * The Self Service settings as the self service service hands them out.
 */
public interface ISelfService
{
}
