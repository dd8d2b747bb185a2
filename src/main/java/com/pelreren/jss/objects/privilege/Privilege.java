package com.pelreren.jss.objects.privilege;

/**
 * One named privilege held by an account, such as "Read Sites". Two privileges are equal when
 * their names are equal.
 */
public class Privilege
{
    private final String privilege;

    public Privilege(String privilege)
    {
        this.privilege = privilege;
    }

    public String getPrivilege()
    {
        return privilege;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Privilege && (privilege == null ? ((Privilege) o).privilege == null : privilege.equals(((Privilege) o).privilege));
    }

    @Override
    public int hashCode()
    {
        return privilege == null ? 0 : privilege.hashCode();
    }

    @Override
    public String toString()
    {
        return privilege;
    }
}
