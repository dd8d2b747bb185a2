/*
 * Servlet filter that holds back requests until the server reports it is ready, reading startup
 * state from ServletContext attributes. Certificate and uapi paths skip every check, and static
 * asset paths get a one-month Expires header. Other requests get framing and no-cache headers,
 * then face flags checked in a fixed order: initialization failure, Memcached, Ehcache, cache
 * configuration, database, child node startup, initializing, then setup assistant, where the first
 * flag found wins. For each flag, service paths get a JSON health body with a status code, and
 * other paths go to an InitializeServerThread handler. Ready requests reach a live health check, a
 * trailing-slash redirect for enrollment paths, or the rest of the chain.
 */
package com.pelreren.jss.frontend;

import com.google.gson.Gson;
import com.pelreren.jss.server.initialization.InitializeServerThread;
import com.pelreren.jss.server.status.serverhealth.HealthCheckHelper;
import com.pelreren.jss.server.status.serverhealth.JSSHealth;

import java.io.IOException;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Checks to be sure the application is booted up and ready to use before
 * letting requests through. Static resources are passed through with a cache
 * expiry header; certificate and uapi requests are passed through unchanged.
 */
public class JSSLoadingFilter implements Filter {

    /**
     * Stored by init and read on each doFilter call to reach the ServletContext, so init must run
     * before any request is filtered.
     */
    private FilterConfig filterConfig;
    /**
     * One static serializer shared by every request, used only to turn health sets into JSON text.
     */
    private static Gson healthCheckOutput = new Gson();

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        ServletContext context = filterConfig.getServletContext();
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        // getRequestURI excludes the query string, so path never holds one; with an empty context
        // path the URI is kept whole.
        String path = req.getRequestURI().substring(req.getContextPath().length()); // ie. just /hi/hi.jsp, not /JSS/hi/hi.jsp

        String CERTIFICATE_GENERATION_PATH = "/CA/";

        // Uses contains rather than startsWith, so "/CA/" or "/uapi" anywhere in the path skips
        // the encoding, headers and all startup checks below.
        if (path.contains(CERTIFICATE_GENERATION_PATH) || path.contains("/uapi")) {
            // we don't care about JSS initialization  if we're requesting certificates
            filterChain.doFilter(request, response);
            return;
        }

        // Set before any branch below writes a body or forwards; the request encoding only takes
        // effect if parameters have not yet been read.
        res.setCharacterEncoding("utf-8");
        req.setCharacterEncoding("utf-8");

        // static resources may be cached for a month
        if ((path.startsWith("/ui")) || path.contains("/stylesheets") || path.contains("/images") || path.contains("/javascripts") || path.equals("/icon")) {
            // Calendar.add clamps the day, so adding a month to the 31st lands on the last day of
            // a shorter following month.
            Calendar inOneMonth = Calendar.getInstance();
            inOneMonth.add(Calendar.MONTH, 1);
            res.setDateHeader("Expires", inOneMonth.getTimeInMillis());
            filterChain.doFilter(request, response);
            return;
        }

        // Only added when nothing earlier in the chain has set it, so an existing value is kept.
        if (!res.containsHeader("X-FRAME-OPTIONS")) {
            res.addHeader("X-FRAME-OPTIONS", "SAMEORIGIN");
        }
        // Applies to every response past the static check, including the error, startup and health
        // responses below.
        res.addHeader("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0, post-check=0, pre-check=0");

        /**
         * If initialization has failed, present the initialization error
         * page.
         */
        if (context.getAttribute(InitializeServerThread.FLAG_INITIALIZATION_FAILED) != null) {
            // Pattern repeated for each flag: service paths get a JSON status body, other paths
            // get a handler page, and the return stops any later check from running.
            if (isServiceAccess(path)) {
                setServiceResponse(res, EnumSet.of(JSSHealth.InitializationError));
            } else {
                InitializeServerThread.processInitializationFailure(req, res);
            }
            return;
        }

        /*
        * If the Memcached connection has failed, present the Memcached
        * error page.
        */
        if (context.getAttribute("mcdError") != null) {
            if (isServiceAccess(path)) {
                setServiceResponse(res, EnumSet.of(JSSHealth.MemcachedError));
            } else {
                InitializeServerThread.processMemcachedErrorResponse(req, res, path);
            }
            return;
        }

        // Checked only after the Memcached flag, so when both flags are set the Memcached response
        // is the one sent.
        if (context.getAttribute("ecError") != null) {
            if (isServiceAccess(path)) {
                setServiceResponse(res, EnumSet.of(JSSHealth.EhcacheError));
            } else {
                InitializeServerThread.processEhcacheErrorResponse(req, res, path);
            }
            return;
        }

        if (context.getAttribute("cacheConfigError") != null) {
            if (isServiceAccess(path)) {
                setServiceResponse(res, EnumSet.of(JSSHealth.CacheConfigurationError));
            } else {
                InitializeServerThread.processCacheConfigurationErrorResponse(req, res, path);
            }
            return;
        }

        if (context.getAttribute(InitializeServerThread.DATABASE_ERROR) != null) {
            if (isServiceAccess(path)) {
                setServiceResponse(res, EnumSet.of(JSSHealth.DBConnectionConfigError));
            } else {
                InitializeServerThread.processDatabaseConnectionErrorResponse(req, res, path);
            }
            return;
        }

        if (context.getAttribute(InitializeServerThread.CHILD_NODE_STARTUP_ERROR) != null) {
            if (isServiceAccess(path)) {
                setServiceResponse(res, EnumSet.of(JSSHealth.ChildNodeStartUpError));
            } else {
                InitializeServerThread.processChildNodeStartupErrorResponse(req, res, path);
            }
            return;
        }

        /**
         * If initialization is running, present the Server Initializing
         * page.
         */
        if (context.getAttribute(InitializeServerThread.FLAG_INITIALIZING_IN_PROGRESS) != null || path.endsWith("monitorStartup.ajax")) {
            // A path ending in monitorStartup.ajax takes this branch even when no initializing
            // flag is set, so startup polling keeps getting a startup answer after startup ends.
            if (isServiceAccess(path)) {
                setServiceResponse(res, EnumSet.of(JSSHealth.Initializing));
            } else {
                InitializeServerThread.processRequestDuringStartup(req, res, path);
            }
            return;
        }

        /**
         * If setup assistant is necessary, prompt to set up assistant. Don't
         * prompt if requesting a JSS Health check or if it is a JDS invitation
         */
        if (context.getAttribute(InitializeServerThread.FLAG_SETUP_ASSISTANT_NECESSARY) != null) {
            // Checks for null first because getHeader returns null for a missing header; only the
            // exact value JDS-Enrollment counts.
            boolean isJDSInvitationReq = (req.getHeader("JAMF-Method") == null) ? false : req.getHeader("JAMF-Method").equals("JDS-Enrollment");

            // A JDS invitation request matches neither branch and falls through to normal
            // handling, even while setup is pending.
            if (isServiceAccess(path) && !isJDSInvitationReq) {
                // During setup the health check answers 200 with SetupAssistant, while other
                // service paths get the default 503.
                if (path.contains("healthCheck.html")) {
                    setServiceResponse(res, EnumSet.of(JSSHealth.SetupAssistant), HttpServletResponse.SC_OK);
                } else {
                    setServiceResponse(res, EnumSet.of(JSSHealth.SetupAssistant));
                }
                return;
            } else if (!isServiceAccess(path) && !isJDSInvitationReq) {
                InitializeServerThread.processSetupAssistant(req, res, path);
                return;
            }
        }

        /**
         * Otherwise continue, allowing access to pages.
         */
        if (path.equals("/healthCheck.html")) {
            // Needs an exact path match, unlike isServiceAccess. An empty set from checkHealth
            // means healthy and gives 200, any problems give 503 with the set, and an exception
            // gives a bare 500.
            try {
                HealthCheckHelper hch = new HealthCheckHelper();
                Set<JSSHealth> healthStatus = hch.checkHealth();
                if (healthStatus.isEmpty()) {
                    setServiceResponse(res, new HashSet<JSSHealth>(), HttpServletResponse.SC_OK);
                } else {
                    setServiceResponse(res, healthStatus);
                }
            } catch (Exception e) {
                res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            return;
        }

        // Example: "/JSS/enroll?id=5" redirects to "/JSS/enroll/?id=5"; the new path ends with a
        // slash, so it does not match here again.
        if (path.endsWith("/enroll") || path.endsWith("/enrol") || path.endsWith("/register")) {
            try {
                if (req.getQueryString() != null) {
                    res.sendRedirect(req.getRequestURI() + "/?" + req.getQueryString());
                } else {
                    res.sendRedirect(req.getRequestURI() + "/");
                }
            } catch (Exception e) {
            }
            return;
        }

        filterChain.doFilter(request, response);
    }

    /**
     * Matches substrings, so a path such as "/clientside/x" also counts as service access.
     */
    private static boolean isServiceAccess(String thisPath) {
        return thisPath.contains("/client") || thisPath.contains("/healthCheck.html") || thisPath.contains("/JSSResource");
    }

    /**
     * Problem states default to 503 Service Unavailable.
     */
    private static void setServiceResponse(HttpServletResponse res, Set<JSSHealth> healthStatus) {
        setServiceResponse(res, healthStatus, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
    }

    /**
     * The status is set before the body is written because it cannot change once the response is
     * committed; the body is the JSON form of generateHealthSet for this set and code.
     */
    private static void setServiceResponse(HttpServletResponse res, Set<JSSHealth> healthStatus, int httpServletResponseCode) {
        try {
            // this is a service resource - return a health message
            res.setStatus(httpServletResponseCode);
            res.getWriter().println(healthCheckOutput.toJson(JSSHealth.generateHealthSet(healthStatus, httpServletResponseCode)));
            res.getWriter().flush();
        } catch (IOException e) {
            System.out.println("Error writing service response, " + e.getLocalizedMessage());
        }
    }

    public void init(FilterConfig fConfig) throws ServletException {
        filterConfig = fConfig;
    }

    public static String getBaseUrl(HttpServletRequest request) {
        if (request.getServerPort() == 80 || request.getServerPort() == 443) {
            return request.getScheme() + "://"
                    + request.getServerName()
                    + request.getContextPath();
        }
        return request.getScheme() + "://"
                + request.getServerName() + ":"
                + request.getServerPort()
                + request.getContextPath();
    }
}
