package com.pelreren.jss.frontend;

import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The sign-in form of the admin pages (login.jsp). A signed-in account is kept in a new session
 * as "user"; the browser then goes to the page it asked for ("then"), or back to the form, which
 * lists the pages.
 */
public class SignInServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    /**
     * The sign-in form. The browser also goes here when then is missing or not local.
     */
    public static final String URI = "login.html";
    public static final String SESSION_USER = "user";

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        request.getRequestDispatcher(FrontControllerServlet.JSP_FOLDER + "login.jsp").forward(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        Account account = AccountHelper.authenticate(request.getParameter("username"), request.getParameter("password"), request.getRemoteAddr(), null, true);
        if (account == null)
        {
            // Answers 401 and shows the form again, with the message beside the password field. No
            // session is created or changed.
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            request.setAttribute("passwordError", "The username or password is not correct.");
            doGet(request, response);
            return;
        }
        // A new session at sign-in, so an identifier known before it is of no use.
        HttpSession old = request.getSession(false);
        if (old != null)
        {
            old.invalidate();
        }
        // getSession(true) after invalidate() starts a session with a new identifier.
        request.getSession(true).setAttribute(SESSION_USER, account);
        String then = request.getParameter("then");
        // Only a page of this server: a relative path without a scheme or host.
        boolean local = then != null && then.matches("[A-Za-z0-9_./-]+\\.html(\\?.*)?") && !then.contains("//");
        response.sendRedirect(local ? then : URI);
    }
}
