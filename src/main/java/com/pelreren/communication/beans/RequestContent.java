package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A request posted by an agent or device: who sends it, the command it asks for and the command's
 * data.
 */
@XmlRootElement(name = "jamf")
public class RequestContent
{
    /**
     * ResponseContent copies these three device fields, so the answer names the same device.
     */
    private String deviceType;
    private String deviceIdType;
    private String deviceId;
    private String command;
    private RequestCommandData commandData;

    public String getDeviceType()
    {
        return deviceType;
    }

    public String getDeviceIdType()
    {
        return deviceIdType;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public String getCommand()
    {
        return command;
    }

    /**
     * @return the command data; an empty one when the request carried none
     */
    public RequestCommandData getCommandData()
    {
        // A request without command data would give null here. The empty data is kept, so later
        // calls return the same object.
        if (commandData == null)
        {
            commandData = new RequestCommandData();
        }
        return commandData;
    }

    public void setCommandData(RequestCommandData commandData)
    {
        this.commandData = commandData;
    }
}
