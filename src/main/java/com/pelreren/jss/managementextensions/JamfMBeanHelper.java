/*
 * Removes the webapp's JMX beans from the JVM's platform MBean server, reached through one
 * instance created when the class loads.
 */
package com.pelreren.jss.managementextensions;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * The webapp's JMX beans, registered under the com.pelreren.jss domain.
 */
public class JamfMBeanHelper
{
    private static final Logger jamfLog = Logger.getLogger(JamfMBeanHelper.class);
    private static final JamfMBeanHelper INSTANCE = new JamfMBeanHelper();

    public static JamfMBeanHelper getInstance()
    {
        return INSTANCE;
    }

    public void unregisterJamfMBeans()
    {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try
        {
            // The pattern matches every name in the domain, whatever its key properties. The first
            // failing unregistration ends the loop, so the beans after it stay registered and only
            // a warning is logged.
            for (ObjectName name : server.queryNames(new ObjectName("com.pelreren.jss:*"), null))
            {
                server.unregisterMBean(name);
            }
        } catch (Exception e)
        {
            jamfLog.warn("Unable to unregister the JSS MBeans", e);
        }
    }
}
