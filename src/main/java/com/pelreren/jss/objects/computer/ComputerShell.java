package com.pelreren.jss.objects.computer;

/**
 * A lightweight reference to a computer row.
 */
public class ComputerShell
{
    private final int id;
    private final String name;
    private String managementPassword = "";

    ComputerShell(int id, String name)
    {
        this.id = id;
        this.name = name;
    }

    int getID()
    {
        return id;
    }

    /** The password of the computer's management account; empty when none is known. */
    public String getManagementPassword()
    {
        return managementPassword;
    }

    public void setManagementPassword(String managementPassword)
    {
        this.managementPassword = managementPassword;
    }
}
