package com.pelreren.jss.utils;

/**
 * An immutable group of three values.
 */
public class Triple<X, Y, Z>
{
    /**
     * There is no equals or hashCode, so two Triples are equal only when they are the same object,
     * unlike Tuple.
     */
    public final X x;
    public final Y y;
    public final Z z;

    public Triple(X x, Y y, Z z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
