package com.pelreren.jss.threading;

/**
 * A task for the shared {@link ThreadPool}.
 */
public abstract class PriorityRunnable implements Runnable
{
}
