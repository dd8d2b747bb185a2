package com.pelreren.jss.utils;

/**
 * An immutable pair of values; equal when both values are equal, so it can be kept in sets.
 */
public class Tuple<X, Y>
{
    public final X x;
    public final Y y;

    public Tuple(X x, Y y)
    {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // instanceof ignores the type parameters, so Tuples of different declared types with equal
        // values are equal.
        if (!(o instanceof Tuple))
        {
            return false;
        }
        Tuple<?, ?> other = (Tuple<?, ?>) o;
        return (x == null ? other.x == null : x.equals(other.x)) && (y == null ? other.y == null : y.equals(other.y));
    }

    @Override
    public int hashCode()
    {
        // A null part hashes as 0, the same as a part whose hashCode is 0; equals still tells the
        // two apart.
        return 31 * (x == null ? 0 : x.hashCode()) + (y == null ? 0 : y.hashCode());
    }
}
