package com.pelreren.eventnotifications.shellobjects;

/**
 * What an event is about, as handed to event monitors: the kind of object and its id.
 */
public class GenericEventShell
{
    private final String type;
    private final Integer id;

    public GenericEventShell(String type, Integer id)
    {
        this.type = type;
        this.id = id;
    }

    public String getType()
    {
        return type;
    }

    public Integer getId()
    {
        return id;
    }

    @Override
    public String toString()
    {
        // Type "Computer" with id 12 gives "Computer(12)"; a null id gives "Computer(null)".
        return type + "(" + id + ")";
    }
}
