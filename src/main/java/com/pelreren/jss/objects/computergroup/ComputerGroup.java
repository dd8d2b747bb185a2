package com.pelreren.jss.objects.computergroup;

/**
 * A group of computers, a row of computer_groups.
 */
public class ComputerGroup
{
    private int id;
    private String name;

    ComputerGroup(int id, String name)
    {
        this.id = id;
        this.name = name;
    }

    int getID()
    {
        return id;
    }

    void setID(int id)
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
