package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The answer to a request. It names the same device as the request, and the command and data of
 * the answer.
 */
@XmlRootElement(name = "jamf")
public class ResponseContent
{
    private String deviceType;
    private String deviceIdType;
    private String deviceId;
    private CommandType command;
    private ResponseCommandData commandData;

    /**
     * JAXB builds the bean through this constructor when it reads an answer.
     */
    public ResponseContent()
    {
    }

    /**
     * Starts the answer to a request, addressed to the device that sent it.
     */
    public ResponseContent(RequestContent request)
    {
        // Only the device fields are copied; command and data stay null until they are set.
        deviceType = request.getDeviceType();
        deviceIdType = request.getDeviceIdType();
        deviceId = request.getDeviceId();
    }

    public void setCommandType(CommandType command)
    {
        this.command = command;
    }

    public ResponseCommandData getCommandData()
    {
        return commandData;
    }

    public void setCommandData(ResponseCommandData commandData)
    {
        this.commandData = commandData;
    }
}
