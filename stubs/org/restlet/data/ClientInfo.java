/*
 * Stands in for Restlet's org.restlet.data.ClientInfo (the Restlet framework is not served by any
 * registry here): the caller's IP address and the roles its authentication gave it.
 */
package org.restlet.data;

import java.util.ArrayList;
import java.util.List;

import org.restlet.security.Role;

public class ClientInfo
{
    private final String address;
    private List<Role> roles = new ArrayList<Role>();

    public ClientInfo(String address)
    {
        this.address = address;
    }

    public String getAddress()
    {
        return address;
    }

    public List<Role> getRoles()
    {
        return roles;
    }

    public void setRoles(List<Role> roles)
    {
        this.roles = roles;
    }
}
