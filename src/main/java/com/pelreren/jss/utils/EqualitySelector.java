package com.pelreren.jss.utils;

/**
 * Decides whether two objects count as the same for a collection operation.
 */
public interface EqualitySelector<T>
{
    /**
     * Decides sameness in place of the objects' own equals method.
     */
    boolean equals(T o1, T o2);
}
