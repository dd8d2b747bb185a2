package com.pelreren.jss.objects.computermanagementframework;

/**
 * Marks object types whose changes alter what managed computers must fetch, so each create,
 * update or delete of one raises the management framework ID.
 */
public interface ComputerManagementFrameworkIncrementer
{
}
