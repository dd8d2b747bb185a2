package com.pelreren.jss.objects.directorybinding;

/**
 * A directory binding as the inventory search choices need it: the domain it binds to.
 */
public class DirectoryBinding
{
    /**
     * Final: a binding does not change after construction.
     */
    private final String domain;

    public DirectoryBinding(String domain)
    {
        this.domain = domain;
    }

    public String getDomain()
    {
        return domain;
    }
}
