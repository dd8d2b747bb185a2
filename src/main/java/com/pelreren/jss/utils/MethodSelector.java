package com.pelreren.jss.utils;

/**
 * Reads one value off an object, such as a field through its getter.
 */
public interface MethodSelector<T, K>
{
    /**
     * T is the object read from; K is the type of the value it gives.
     */
    K performMethod(T o);
}
