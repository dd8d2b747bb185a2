package com.pelreren.jss.objects.computer.runningservice;

/**
 * A service a computer reported as running, known here by its name.
 */
public class RunningService
{
    private final String serviceName;

    /**
     * The name is kept as given; a NULL service_name arrives here as null.
     */
    public RunningService(String serviceName)
    {
        this.serviceName = serviceName;
    }

    public String getServiceName()
    {
        return serviceName;
    }
}
