/*
 * Stands in for Restlet's org.restlet.security.Role (the Restlet framework is not served by any
 * registry here): a named role granted to an authenticated caller.
 */
package org.restlet.security;

public class Role
{
    private String name;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
