package com.pelreren.jss.pushnotification;

/**
 * Where an endpoint's commands are queued: the column of mobile_device_management_commands that
 * holds its id, and the id.
 */
public class CommandQueueInformation
{
    private final String idColumn;
    /**
     * The endpoint's id, matched against the column named by idColumn.
     */
    private final int id;

    public CommandQueueInformation(String idColumn, int id)
    {
        this.idColumn = idColumn;
        this.id = id;
    }

    public String getIdColumn()
    {
        return idColumn;
    }

    public int getId()
    {
        return id;
    }
}
