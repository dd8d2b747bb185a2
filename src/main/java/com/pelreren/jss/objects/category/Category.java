package com.pelreren.jss.objects.category;

/**
 * A category objects are filed under (a row of categories).
 */
public class Category
{
    private final int id;
    private final String name;

    /**
     * Package-private, so categories are built inside this package, as CategoryHelper's READER
     * does.
     */
    Category(int id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public int getID()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }
}
