package com.pelreren.jss.utils;

/**
 * Decides whether an object is picked out of a collection.
 */
public interface Selector<T>
{
    /**
     * True picks the object; false leaves it out.
     */
    boolean matches(T o);
}
