/*
 * Hooks startup and shutdown of the Spring web application context. On start, the BouncyCastle
 * provider is loaded under the system class loader, default log4j is set up, and the Hibernate
 * attribute converter logger is silenced before Spring builds the context. On stop, a shutdown
 * event and notice go out, background services stop with the push loop and thread pool before the
 * data source closes, the BC provider is removed, and fields on every CRUD helper are nulled
 * before Spring tears the context down. A BeanCreationException while refreshing the context is
 * handed to ContextExceptionChecker instead of propagating.
 */
package com.pelreren.jss.server;

import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.eventnotifications.events.JSSShutdown;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.DatabaseConnectorHelper;
import com.pelreren.jss.edu.EducationProfileMonitorImpl;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.eventnotification.eventobjects.JSSEvent;
import com.pelreren.jss.exceptions.pushnotification.SlaveCannotSendPushNotificationException;
import com.pelreren.jss.managementextensions.JamfMBeanHelper;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.cloud.JAMFCloudHelper;
import com.pelreren.jss.objects.deployable.caching.DeployableObjectDataCacheManager;
import com.pelreren.jss.objects.userpreferences.notifications.UserNotifications;
import com.pelreren.jss.pushnotification.connection.PushQueueManager;
import com.pelreren.jss.reference.PhantomReferenceQueue;
import com.pelreren.jss.server.initialization.InitializeDefaultLog4j;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.threading.ThreadPoolConfiguration;
import com.pelreren.jss.usernotification.UserNotificationService;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.FileUtils;
import com.pelreren.jss.utils.SecurityUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.Security;
import java.util.Collection;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.type.descriptor.converter.AttributeConverterSqlTypeDescriptorAdapter;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.ContextLoaderListener;

public class JssContextLoaderListener extends ContextLoaderListener
{

    private static final Logger hibernateAttributeConverterLogger;

    static
    {
        hibernateAttributeConverterLogger = Logger.getLogger(AttributeConverterSqlTypeDescriptorAdapter.class);
    }

    @Override
    public void contextInitialized(ServletContextEvent event)
    {
        // Runs before Spring builds the context, so the provider is already loaded when the beans
        // start.
        initializeBouncyCastle();

        InitializeDefaultLog4j.initialize();

        // Applied after the default log4j setup, and the Hibernate attribute converter logger is
        // set to OFF.
        setAttributeConverterLogLevel();

        super.contextInitialized(event);
    }

    private void setAttributeConverterLogLevel()
    {
        if (hibernateAttributeConverterLogger != null)
        {
            hibernateAttributeConverterLogger.setLevel(Level.OFF);
        }
    }

    /**
     * Loads the BouncyCastle provider with the system class loader as context class loader.
     */
    private void initializeBouncyCastle()
    {
        // The caller's loader is saved and restored in finally, so the container thread keeps its
        // own loader even if loading fails.
        ClassLoader currentClassloader = Thread.currentThread().getContextClassLoader();
        try
        {
            Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
            // To ensure that is it loaded
            SecurityUtils.getBouncyCastleProvider();

        } catch (Exception e)
        {
            // A failure is only printed, and startup continues.
            e.printStackTrace();
        } finally
        {
            Thread.currentThread().setContextClassLoader(currentClassloader);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event)
    {
        // notify event listener that jss is down
        if ((JAMFEventNotificationCenter.getInstance())
                .areMonitorsRegisteredFor(EventType.EventTypeIdentifier.JSSShutdown))
        {
            (JAMFEventNotificationCenter.getInstance())
                    .eventOccurred(new JSSShutdown(new JSSEvent()
                            .getShellObject()));
        }

        // Runs before any teardown, and super.contextDestroyed comes last, so the message can
        // still read the server URL through SpringBridge beans.
        sendShutdownNotification();

        JamfMBeanHelper.getInstance().unregisterJamfMBeans();

        DeployableObjectDataCacheManager.shutdown();
        
        PhantomReferenceQueue.getInstance().shutdown();

        ((EducationProfileMonitorImpl) EducationProfileMonitorImpl.getInstance())
                .die();

        try
        {
            // On a non-master node getInstance stops any loop itself and throws, which the next
            // catch absorbs. kill only asks the loop to stop, and the thread pool wait below gives
            // it a chance to end.
            PushQueueManager.getInstance().kill();
        } catch (SlaveCannotSendPushNotificationException e)
        {
            // this node cannot send push notifications, because it's not the primary node
            // so we're going to ignore this error so we don't spam the log, since its
            // inconsequential we can ignore this exception. It will only be thrown if the system
            // is configured as a clustered node
        } catch (Exception e)
        {
            System.out.println("Exception while shutting down the PushQueueManager");
            e.printStackTrace();
        }

        try
        {
            // The thread pool is waited on before the data source closes, so tasks still running
            // can reach the database.
            ThreadPool.shutdownWait(2);
        } catch (InterruptedException e)
        {
            System.err
                    .println("Exception while shutting down the ThreadPool");
            e.printStackTrace();
        }
        DataSource.closeDataSource();
        DatabaseConnectorHelper.performConnectorShutdownCleanup();

        FileUtils.destroyTemp();

        ThreadPoolConfiguration.shutdown();

        // Removes the provider from the JVM-wide Security list, so it does not outlive this web
        // application.
        Security.removeProvider("BC");

        // Runs before Spring's own teardown, after all services above have stopped.
        shutdownHelpers();

        super.contextDestroyed(event);
    }

    private void sendShutdownNotification()
    {
        if (JAMFCloudHelper.isHosted())
        {
            return;//hosted customers do not get these emails
        }
        UserNotificationService.notify(UserNotifications.UserNotificationEvent.JSS_SERVICE_RESTART, new UserNotificationService.UserNotificationCallback()
        {
            @Override
            public String getSubject()
            {
                return "JSS Service Stopped";
            }

            @Override
            public String getMessage()
            {
                StringBuilder message = new StringBuilder();
                message.append("The JSS webapp has been stopped.\r\n\r\n");
                message.append("JSS Server: ").append(SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps()).append("\r\n");
                // The time is formatted with its zone, for example 2024/01/31 17:05:09 UTC.
                message.append("Time stopped: ").append(DateUtils.getCurrentTimeInFormat("yyyy/MM/dd HH:mm:ss z"));
                return message.toString();
            }

            @Override
            public boolean isBackground()
            {
                // The notice is not marked as background.
                return false;
            }
        });
    }

    /**
     * Uses reflection on each registered CRUD helper to null every field declared on its own
     * class, static or instance. Inherited fields are not touched, because getDeclaredFields lists
     * only the class's own. A failure on one field is printed, and the rest are still processed.
     */
    private static void shutdownHelpers()
    {
        System.out.println("Starting deallocation");
        Collection<CRUDHelper<? extends CRUDObject>> helpers = CRUDHelper.getCRUDHelpers();

        for (CRUDHelper<? extends CRUDObject> crudHelper : helpers)
        {
            Field[] fields = crudHelper.getClass().getDeclaredFields();

            for (Field field : fields)
            {
                // Logger fields are kept, so loggers still work after deallocation.
                if (field.getType() == Logger.class)
                {
                    continue;
                }

                try
                {
                    // Final fields and primitive fields cannot hold null, so both are skipped
                    // instead of failing.
                    if (Modifier.isFinal(field.getModifiers()) || field.getType().isPrimitive())
                    {
                        continue;
                    }

                    if (Modifier.isStatic(field.getModifiers()))
                    {
                        field.setAccessible(true);
                        // A static field is set with a null target, and an instance field is set
                        // on the helper itself.
                        field.set(null, null);
                    } else
                    {
                        field.setAccessible(true);
                        field.set(crudHelper, null);
                    }

                } catch (Exception e)
                {
                    System.out.println("Error deallocating " + field.getName());
                }
            }
        }

        System.out.println("Deallocation complete");
    }

    @Override
    protected void configureAndRefreshWebApplicationContext(ConfigurableWebApplicationContext wac, ServletContext sc)
    {
        try
        {
            super.configureAndRefreshWebApplicationContext(wac, sc);
        } catch (BeanCreationException e)
        {
            // Only bean creation failures are routed to the checker, and any other exception still
            // propagates.
            ContextExceptionChecker.getInstance().verify(sc, e);
        }
    }
}
