package com.pelreren.jss.core.objects;

/**
 * A site as the services hand it out.
 */
public class Site
{
    /**
     * Stays -1 until setID is called.
     */
    private int id = -1;
    private String name;

    public int getID()
    {
        return id;
    }

    public void setID(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
