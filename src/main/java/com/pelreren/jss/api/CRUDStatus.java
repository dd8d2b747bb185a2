package com.pelreren.jss.api;

import com.pelreren.jss.objects.CRUDObject;

/**
 * The outcome of turning a request's XML into an object: the object, whether it may be stored,
 * and the message the client gets when it may not.
 */
public class CRUDStatus<T extends CRUDObject>
{
    private boolean successful;
    private T crudObject;
    /**
     * This stays empty until setMessage is called. It only matters when the status is not
     * successful.
     */
    private String message = "";

    public CRUDStatus(boolean successful, T crudObject)
    {
        this.successful = successful;
        this.crudObject = crudObject;
    }

    public boolean isSuccessful()
    {
        return successful;
    }

    /**
     * Lets a check that runs after construction refuse the object while still keeping it.
     */
    public void setSuccessful(boolean successful)
    {
        this.successful = successful;
    }

    public T getCrudObject()
    {
        return crudObject;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }
}
