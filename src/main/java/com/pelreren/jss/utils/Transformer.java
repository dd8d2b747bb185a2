package com.pelreren.jss.utils;

/**
 * Turns an object of one type into an object of another.
 */
public interface Transformer<T, K>
{
    /**
     * Implementations decide how a null input is treated; this interface sets no rule for it.
     */
    K transform(T t);
}
