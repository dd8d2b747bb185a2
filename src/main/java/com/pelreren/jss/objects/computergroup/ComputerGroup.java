/*
 * A computer group holding just an ID and a name, plus the fixed labels and type number that the
 * CRUDObject base expects.
 */
package com.pelreren.jss.objects.computergroup;

import com.pelreren.jss.objects.CRUDObject;

/**
 * A group of computers, a row of computer_groups.
 */
public class ComputerGroup extends CRUDObject
{
    private int id;
    private String name;

    /**
     * Package-private, so groups are built only by ComputerGroupHelper or the smart subclass.
     */
    ComputerGroup(int id, String name)
    {
        this.id = id;
        this.name = name;
        init();
    }

    @Override
    protected void init()
    {
        humanReadableName = "Computer Group";
        humanReadableNamePlural = "Computer Groups";
    }

    @Override
    public int getObjectID()
    {
        return 7;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        // The description is the bare name, whether or not HTML is asked for.
        return name;
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public void setID(int id)
    {
        this.id = id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }
}
