package com.pelreren.jss.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * The objects found in scope for one target, with the error that stopped the lookup, if any.
 */
public class ScopeCount<T>
{
    /**
     * The list is final and is filled through the getter, so it is never null and never replaced.
     */
    private final List<T> objectList = new ArrayList<T>();
    /**
     * Null when the lookup finished without an error.
     */
    private Exception lookupError;

    public List<T> getObjectList()
    {
        return objectList;
    }


    public Exception getLookupError()
    {
        return lookupError;
    }

    public void setLookupError(Exception lookupError)
    {
        this.lookupError = lookupError;
    }
}
