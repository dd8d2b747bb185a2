/*
 * Runs the server's start-up once, on its own thread. Spring first injects the servlet context,
 * which marks start-up as in progress. The first context refresh after that starts a thread on
 * run(). run() checks the database, upgrades the schema in action phases around the schema
 * changes, registers and refreshes the CRUD helpers, and starts the background services. It leaves
 * a flag for each failure, or for a needed setup, before removing the in-progress flag. The static
 * process* methods write the pages those flags lead to, and processSetupAssistant completes
 * first-time setup.
 */
package com.pelreren.jss.server.initialization;

import com.pelreren.jss.core.exception.ValidationException;
import com.pelreren.jss.core.service.InitializeSystemService;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VerifyDatabaseSchema;
import com.pelreren.jss.database.schema.VersionActionOrder;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.edu.EducationProfileMonitorImpl;
import com.pelreren.jss.edu.settings.AppleSchoolManagerInstanceHelper;
import com.pelreren.jss.edu.sync.AsmSyncMonitor;
import com.pelreren.jss.exceptions.pushnotification.SlaveCannotSendPushNotificationException;
import com.pelreren.jss.frontend.FrontControllerServlet;
import com.pelreren.jss.frontend.SignInServlet;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.mq.configuration.JSSControlBus;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.vppservice.VppLicenseMonitor;
import com.pelreren.jss.patch.SoftwareTitleMonitor;
import com.pelreren.jss.patch.calculations.PatchCalculationQueueMonitor;
import com.pelreren.jss.pushnotification.connection.PushQueueManager;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.reflections.Reflections;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;
import org.springframework.web.context.ServletContextAware;

/**
 * Brings the server up once the Spring context is running: checks the database, creates and
 * upgrades the schema, and starts the background parts. While it runs, and when it fails, it
 * leaves flags on the servlet context that JSSLoadingFilter answers by.
 */
@Component
public class InitializeServerThread implements Runnable, ServletContextAware, ApplicationListener<ContextRefreshedEvent>
{
    private static final Logger jamfLog = Logger.getLogger(InitializeServerThread.class);

    public static final String FLAG_INITIALIZING_IN_PROGRESS = "initializingInProgress";
    public static final String FLAG_INITIALIZATION_FAILED = "initializationFailed";
    public static final String FLAG_SETUP_ASSISTANT_NECESSARY = "setupAssistantNecessary";
    public static final String DATABASE_ERROR = "databaseError";
    public static final String CHILD_NODE_STARTUP_ERROR = "childNodeStartupError";

    /**
     * Holds the last message given to logFatalError, which is shown on the failure page. It is
     * volatile because the start-up thread writes it and request threads read it.
     */
    private static volatile String fatalError;

    private ServletContext servletContext;
    private ApplicationContext applicationContext;
    /**
     * Guarded by the synchronized onApplicationEvent. Child contexts also publish
     * ContextRefreshedEvent to parent listeners, and this flag stops a second refresh from
     * starting a second thread.
     */
    private boolean started = false;

    @Override
    public void setServletContext(ServletContext servletContext)
    {
        this.servletContext = servletContext;
        // Set as soon as Spring injects the context, before any refresh, so requests arriving
        // during the rest of the Spring start already see start-up in progress.
        servletContext.setAttribute(FLAG_INITIALIZING_IN_PROGRESS, Boolean.TRUE);
    }

    @Override
    public synchronized void onApplicationEvent(ContextRefreshedEvent event)
    {
        // A refresh that arrives before the servlet context is set starts nothing. started stays
        // false, so a later refresh can still begin start-up.
        if (!started && servletContext != null)
        {
            started = true;
            applicationContext = event.getApplicationContext();
            new Thread(this, "InitializeServerThread").start();
        }
    }

    @Override
    public void run()
    {
        try
        {
            // An unreachable database sets only databaseError and skips the schema and helper work
            // entirely.
            if (!isDatabaseReachable())
            {
                servletContext.setAttribute(DATABASE_ERROR, Boolean.TRUE);
                return;
            }
            if (!initialize())
            {
                servletContext.setAttribute(FLAG_INITIALIZATION_FAILED, Boolean.TRUE);
                return;
            }
            // Checked only after the schema work has succeeded, because it counts rows in
            // accounts.
            if (isSetupAssistantNecessary())
            {
                servletContext.setAttribute(FLAG_SETUP_ASSISTANT_NECESSARY, Boolean.TRUE);
            }
            jamfLog.info("Server initialization complete");
        } catch (Exception e)
        {
            // Any exception from the schema, the helpers or the background starts ends as
            // initializationFailed, with its text kept for the failure page.
            logFatalError("Server initialization failed: " + e);
            jamfLog.fatal("Server initialization failed", e);
            servletContext.setAttribute(FLAG_INITIALIZATION_FAILED, Boolean.TRUE);
        } finally
        {
            // Runs on every path, early returns included. Each outcome flag is set before this
            // removal, so a request sees either the in-progress flag or the outcome, never
            // neither.
            servletContext.removeAttribute(FLAG_INITIALIZING_IN_PROGRESS);
        }
    }

    /**
     * Schema check and upgrade, then the background parts. False stops the start.
     */
    private boolean initialize() throws Exception
    {
        VerifyDatabaseSchema schema = new VerifyDatabaseSchema();
        schema.lookupExistingSchema();
        // Read once before any change. All three action phases below receive this version, as it
        // was before the schema changes were applied.
        String dbVersion = schema.getDatabaseSchemaVersion();
        // The order is fixed: BEFORE_CHANGE_ACTIONS runs against the old schema, then the schema
        // changes are applied, then AFTER_CHANGE_ACTIONS, then AFTER_HELPERS. A false from any
        // step returns false, which run() turns into initializationFailed.
        if (!DatabaseVersionAction.execute(VersionActionOrder.BEFORE_CHANGE_ACTIONS, dbVersion, schema, schema.getExistingTables()))
        {
            return false;
        }
        if (!schema.applySchemaChanges())
        {
            logFatalError("The database schema could not be created or updated");
            return false;
        }
        // The || short-circuits, so AFTER_HELPERS runs only when AFTER_CHANGE_ACTIONS returned
        // true.
        if (!DatabaseVersionAction.execute(VersionActionOrder.AFTER_CHANGE_ACTIONS, dbVersion, schema, schema.getExistingTables())
                || !DatabaseVersionAction.execute(VersionActionOrder.AFTER_HELPERS, dbVersion, schema, schema.getExistingTables()))
        {
            return false;
        }
        // Reached only when every phase and the schema changes returned true.
        schema.recordSchemaUpdate();
        // Helpers are readied after all schema work and before any background part starts.
        readyHelpers();
        startBackgroundParts();
        return true;
    }

    /**
     * The parts nothing else starts: the embedded broker and its gateways, the automated
     * management monitor, the education profile push loop, the ASM sync monitor with the
     * scheduled syncs of every ASM instance, the patch title poll and patch calculation queue,
     * the VPP licence monitor and, on the master or a standalone node, the push queue.
     */
    /**
     * Readies the CRUD helpers once: the inventory fields first, then every concrete helper, each
     * that names its dependencies with @DependsOn after those. A helper that did not register
     * itself when its class was loaded is registered here (its Spring bean, else its
     * getInstance(), else a new one) unless another holds its object type; each is then refreshed.
     */
    private void readyHelpers() throws ReflectiveOperationException
    {
        // Inventory fields are set up before any helper class is loaded or refreshed.
        ReconFieldHelper.initializeReconFields();
        Set<Class<?>> ordered = new LinkedHashSet<Class<?>>();
        // Finds every CRUDHelper subtype under com.pelreren.jss, abstract ones included, in no set
        // order. The dependency walk below supplies the order.
        for (Class<?> helper : new Reflections("com.pelreren.jss").getSubTypesOf(CRUDHelper.class))
        {
            // For example, if A is @DependsOn(B) and B is @DependsOn(C), visiting A adds C, B,
            // then A. Visiting B or C later adds nothing.
            addAfterDependencies(helper, ordered);
        }
        for (Class<?> helper : ordered)
        {
            // Loads and initializes the class by name, so a helper that registers itself in a
            // static initializer is already in the registry when it is looked up below.
            Class.forName(helper.getName());
            // Classes named in @DependsOn can be anything. Only concrete CRUDHelper subclasses are
            // registered and refreshed.
            if (CRUDHelper.class.isAssignableFrom(helper) && !Modifier.isAbstract(helper.getModifiers()))
            {
                CRUDHelper<?> registered = CRUDHelper.getCRUDHelper(helper.asSubclass(CRUDHelper.class));
                if (registered == null)
                {
                    registered = (CRUDHelper<?>) helperInstance(helper);
                    // The new instance is cached only if no helper already holds its parent
                    // object's ID. It is refreshed either way.
                    if (!CRUDHelper.getCRUDHelperMap().containsKey(registered.getParentObject().getObjectID()))
                    {
                        CRUDHelper.addCRUDHelperToCache(registered);
                    }
                }
                registered.refresh();
            }
        }
    }

    private Object helperInstance(Class<?> helper) throws ReflectiveOperationException
    {
        // A Spring bean of the type takes precedence over a static getInstance(), which takes
        // precedence over the no-argument constructor.
        if (applicationContext.getBeanNamesForType(helper).length > 0)
        {
            return applicationContext.getBean(helper);
        }
        try
        {
            // invoke(null) requires getInstance to be static and take no arguments.
            // getDeclaredMethod finds only a method declared on the class itself, not one
            // inherited from a superclass; without one, the constructor is used.
            return helper.getDeclaredMethod("getInstance").invoke(null);
        }
        catch (NoSuchMethodException e)
        {
            return helper.newInstance();
        }
    }

    private static void addAfterDependencies(Class<?> helper, Set<Class<?>> ordered)
    {
        // Classes already placed are skipped, so each helper appears once however many others
        // depend on it.
        if (ordered.contains(helper))
        {
            return;
        }
        DependsOn dependsOn = helper.getAnnotation(DependsOn.class);
        if (dependsOn != null)
        {
            for (Class<?> dependency : dependsOn.value())
            {
                addAfterDependencies(dependency, ordered);
            }
        }
        // A class is added only after its dependencies, so LinkedHashSet iteration yields
        // dependencies first.
        ordered.add(helper);
    }

    /**
     * Starts the services in a fixed order, with the embedded JMS broker before the two VPP
     * licence gateways on the control bus. An exception from any start skips the rest and fails
     * start-up through run().
     */
    private static void startBackgroundParts() throws Exception
    {
        SpringBridge.beans().getEmbeddedJmsManager().start();
        SpringBridge.beans().getJSSControlBus().start(JSSControlBus.Endpoint.VppLicenseUpdaterOutboundGateway);
        SpringBridge.beans().getJSSControlBus().start(JSSControlBus.Endpoint.VppLicenseUpdaterInboundGateway);
        SpringBridge.beans().getAutomatedManagementMonitor().start();
        ((EducationProfileMonitorImpl) EducationProfileMonitorImpl.getInstance()).start();
        AsmSyncMonitor.startAsmSyncMonitor();
        AppleSchoolManagerInstanceHelper.getInstance().scheduleAllSyncs();
        final SoftwareTitleMonitor softwareTitleMonitor = new SoftwareTitleMonitor();
        // The patch title poll is given an initial delay of 60 seconds and a period from the
        // PATCH_MONITOR_RUN_PERIOD_SECONDS knob, 3600 seconds when unset.
        ThreadPool.submitScheduleWithFixedDelay(new PriorityRunnable()
        {
            @Override
            public void run()
            {
                softwareTitleMonitor.run();
            }
        }, 60, Knobs.getIntegerValue(SettingsKeys.PATCH_MONITOR_RUN_PERIOD_SECONDS, 3600), TimeUnit.SECONDS);
        PatchCalculationQueueMonitor.getInstance().start();
        VppLicenseMonitor.getInstance().start();
        try
        {
            // Only the call matters here; its result is unused. A node that may not send pushes
            // gets SlaveCannotSendPushNotificationException, which is logged at info level and
            // does not fail start-up.
            PushQueueManager.getInstance();
        } catch (SlaveCannotSendPushNotificationException e)
        {
            jamfLog.info("This node does not send push notifications");
        }
    }

    private static boolean isDatabaseReachable()
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT 1");
            rs = DataSource.executeQuery(ps);
            // Any exception, including failure to get a connection, counts as unreachable instead
            // of propagating to run().
            return rs != null && rs.next();
        } catch (Exception e)
        {
            jamfLog.error("Unable to connect to the database", e);
            return false;
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * A server is set up once the setup assistant has created its first account.
     */
    private static boolean isSetupAssistantNecessary() throws Exception
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(*) FROM accounts");
            rs = DataSource.executeQuery(ps);
            // No row and a zero count both mean there is no account yet. Unlike
            // isDatabaseReachable, a query error here propagates and fails start-up.
            return !rs.next() || rs.getInt(1) == 0;
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }

    public static void logFatalError(String message)
    {
        // Only the latest message is kept; each call overwrites the previous one.
        fatalError = message;
        jamfLog.fatal(message);
    }

    public static void processInitializationFailure(HttpServletRequest req, HttpServletResponse res) throws IOException
    {
        // The stored message is inserted only when set. After a schema failure, for example, the
        // page reads "The server failed to initialize. The database schema could not be created or
        // updated. See the server log for details."
        writePage(res, HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Initialization Error",
                "The server failed to initialize." + (fatalError == null ? "" : " " + fatalError) + " See the server log for details.");
    }

    /**
     * This and the handlers below ignore req and path. They differ only in title and text, and all
     * answer 503.
     */
    public static void processMemcachedErrorResponse(HttpServletRequest req, HttpServletResponse res, String path) throws IOException
    {
        writePage(res, HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Memcached Error", "The server cannot reach its Memcached servers.");
    }

    public static void processEhcacheErrorResponse(HttpServletRequest req, HttpServletResponse res, String path) throws IOException
    {
        writePage(res, HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Ehcache Error", "The server's Ehcache configuration failed.");
    }

    public static void processCacheConfigurationErrorResponse(HttpServletRequest req, HttpServletResponse res, String path) throws IOException
    {
        writePage(res, HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Cache Configuration Error", "The server's cache configuration is invalid.");
    }

    public static void processDatabaseConnectionErrorResponse(HttpServletRequest req, HttpServletResponse res, String path) throws IOException
    {
        writePage(res, HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Database Connection Error",
                "The server cannot connect to its database. Check the settings in database/database.properties.");
    }

    public static void processChildNodeStartupErrorResponse(HttpServletRequest req, HttpServletResponse res, String path) throws IOException
    {
        writePage(res, HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Child Node Error", "A child node cannot start while the primary node is unavailable.");
    }

    public static void processRequestDuringStartup(HttpServletRequest req, HttpServletResponse res, String path) throws IOException
    {
        writePage(res, HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Server Initializing", "The server is initializing. Try again in a moment.");
    }

    /**
     * The setup assistant: a GET shows its form; a POST sets up the server through
     * InitializeSystemService and goes on to the sign-in page, or shows the form again, fields
     * kept, with the reason it was rejected.
     */
    public static void processSetupAssistant(HttpServletRequest req, HttpServletResponse res, String path) throws IOException, ServletException
    {
        // Any method other than POST just shows the form.
        if ("POST".equals(req.getMethod()))
        {
            try
            {
                ((InitializeSystemService) SpringBridge.beans().getInitializeSystemService()).initialize(req.getParameter("activationCode"),
                        req.getParameter("institutionName"), req.getParameter("username"), req.getParameter("password"), req.getParameter("email"),
                        req.getLocale(), req.getParameter("jssUrl"), req.getParameter("eulaAccepted") != null, req.getRemoteAddr());
                // Removed only after initialize returns without an exception, so a failed attempt
                // leaves the assistant in place for the next request.
                req.getServletContext().removeAttribute(FLAG_SETUP_ASSISTANT_NECESSARY);
                res.sendRedirect(req.getContextPath() + "/" + SignInServlet.URI);
                return;
            } catch (ValidationException e)
            {
                // Falls through to the forward below with the message in setupError. The submitted
                // parameters are still on the request for the form to show again.
                req.setAttribute("setupError", e.getMessage());
            } catch (Exception e)
            {
                // Any other failure becomes a ServletException, so the container's error handling
                // answers instead of the form.
                throw new ServletException(e);
            }
        }
        req.getRequestDispatcher(FrontControllerServlet.JSP_FOLDER + "setupAssistant.jsp").forward(req, res);
    }

    private static void writePage(HttpServletResponse res, int status, String title, String message) throws IOException
    {
        // Status and content type are set before getWriter() is called, because a content type set
        // after that no longer changes the writer's encoding.
        res.setStatus(status);
        res.setContentType("text/html");
        res.getWriter().println("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + message + "</p></body></html>");
        res.getWriter().flush();
    }
}
