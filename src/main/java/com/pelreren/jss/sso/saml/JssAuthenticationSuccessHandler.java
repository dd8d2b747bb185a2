package com.pelreren.jss.sso.saml;

import com.pelreren.jss.core.objects.LoginStatus;
import com.pelreren.jss.core.objects.UserLoginType;
import com.pelreren.jss.core.service.AccountService;
import com.pelreren.jss.core.service.SamlTokenService;
import com.pelreren.jss.objects.system.sso.AccessDenied;
import com.pelreren.jss.objects.system.sso.SessionConflict;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.utils.LocalizationUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.EncoderConstants;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.saml.SAMLCredential;
import org.springframework.security.saml.SAMLRelayStateSuccessHandler;

/**
 * When a user has successfully logged into the Identity Provider, we must
 * map that user to a JSS account then add this user to the Tomcat session
 * for the user information to be available in every request we handle going forward.
 *
 */

public class JssAuthenticationSuccessHandler extends SAMLRelayStateSuccessHandler {

    /*
    Self Service users are stored in the session under their own key
    instead of the regular user key
    */
    private static final String SELF_SERVICE_USER_SESSION_KEY = "selfServiceUser";
    private static final String USER_SESSION_KEY = "user";

    private static final int GROUP_MATCHED_USER_ID = -1;

    @Autowired
    private SamlTokenService tokenService;

    @Autowired
    private AccountService accountService;

    @Override
    public void onAuthenticationSuccess(
            HttpServletRequest request,
            HttpServletResponse response,
            Authentication authentication)
            throws ServletException, IOException {

        // Every path below depends on this returning an account. If the username is empty,
        // UsernameNotFoundException is thrown and no branch or login event runs.
        Account user = getAuthenticatedUser(authentication, request);
        // Checked first, so a disabled account is refused even when it still holds privileges.
        if (user.getAccountStatus() == Account.AccountStatus.Disabled) {
            // User has been disabled in the JSS
            AccountHelper.createLoginEvent(user.getName(), LoginStatus.LOCKED_OUT, request.getRemoteAddr(), UserLoginType.SSO);
            new AccessDenied(request, response).execute();
        } else if (user.getPrivileges().isEmpty() && user.getPrivilegeStringsBySiteID().isEmpty()) {
            // User does not have sufficient privileges within the JSS
        	AccountHelper.createLoginEvent(user.getName(), LoginStatus.NOT_AUTHORIZED, request.getRemoteAddr(), UserLoginType.SSO);
        	// The cast assumes the credentials are always a SAMLCredential. Unlike
        	// redirectWithToken, this branch has no instanceof check.
        	SAMLCredential samlCredential = ((SAMLCredential) authentication.getCredentials());
        	String relayState = samlCredential.getRelayState();
            // This is a substring match on the raw relay state, so any URL containing this path
            // gets the failure redirect.
            if (relayState != null && relayState.contains("/uapisamlsuccess.jsp")) {
                // Relay state targets the UAPI SAML success page, so redirect to its failure page
                getRedirectStrategy().sendRedirect(request, response, "/uapisamlfail.jsp");
            } else {
                // Display Access Denied screen to user
                new AccessDenied(request, response).execute();
            }
        } else if (isDifferentUserAlreadySignedIn(request, user)) {
            // Conflicting session detected, a different user is already logged into the JSS
            AccountHelper.createLoginEvent(user.getName(), LoginStatus.NOT_AUTHORIZED, request.getRemoteAddr(), UserLoginType.SSO);
            new SessionConflict(request, response).execute();
        } else {
            // User is authenticated, is NOT disabled, and has sufficient privileges
            // and there's no conflicting session detected
            AccountHelper.createLoginEvent(user.getName(), LoginStatus.SUCCESSFUL, request.getRemoteAddr(), UserLoginType.SSO);
            // The session is written before the redirect, so the account is already in place when
            // the target page is requested.
            addSamlUserToJssSession(request, getSessionKey(authentication), user);
            redirectWithToken(request, response, authentication, user);
        }
    }

    // Redirects to the relay state URL, falling back to the default success handling
    private void redirectWithToken(HttpServletRequest request,
            HttpServletResponse response, Authentication authentication, Account user) throws IOException, ServletException {
        Object credentials = authentication.getCredentials();
        if (credentials instanceof SAMLCredential) {
            SAMLCredential samlCredential = (SAMLCredential) credentials;
            String relayStateURL = getTargetURL(request, response, samlCredential.getRelayState(), user);

            if (relayStateURL != null) {
                log.debug("Redirecting to RelayState Url: " + relayStateURL);
                getRedirectStrategy().sendRedirect(request, response, relayStateURL);
                return;
            }
        }
        // Reached when the credentials are not a SAMLCredential or no target URL was produced; the
        // parent class then chooses the destination.
        super.onAuthenticationSuccess(request, response, authentication);
    }

    private String getTargetURL(HttpServletRequest request, HttpServletResponse response, String relayState, Account user) {
        // A relay state that is missing or not on this host is replaced with the handler's default
        // target. This keeps the redirect on the same server.
        if (relayState == null || !isLocalUrl(request, relayState)) {
            relayState = determineTargetUrl(request, response);
        }

        // self service and enrollment requests do not need tokens
        if (relayState != null && (relayState.contains("/selfservice2/") || relayState.contains("/enroll/"))) {
            // These URLs are returned without the SAMLRequest token parameter.
            return relayState;
        }

        // Every other target gets a freshly created token appended as the SAMLRequest query
        // parameter. Any existing query parameters are kept.
        try {
            return new URIBuilder(relayState)
                    .addParameter("SAMLRequest", tokenService.createToken(accountService.getAccount(user)))
                    .build()
                    .toString();
        } catch (URISyntaxException syntaxException) {
            // An unparseable target fails the whole login with an unchecked exception rather than
            // falling back to a default.
            throw new RuntimeException(syntaxException);
        }
    }

    // Accepts relative URLs and absolute http(s) URLs pointing at the host this request was served from
    private boolean isLocalUrl(HttpServletRequest request, String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            // A URL with no scheme and no authority is relative. The leading "//" test also
            // refuses protocol-relative forms, which would name another host.
            if (scheme == null && uri.getRawAuthority() == null) {
                return !url.startsWith("//");
            }
            // Only http and https are accepted. The host is compared case-insensitively, and the
            // port is not compared.
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null
                    && uri.getHost().equalsIgnoreCase(request.getServerName());
        } catch (URISyntaxException syntaxException) {
            // If the URL cannot be parsed, it is treated as not local, so the default target is
            // used.
            return false;
        }
    }

    private boolean isDifferentUserAlreadySignedIn(HttpServletRequest request, Account samlUser) {
        // The false argument means this check never creates a session; with no session there is no
        // conflict.
        HttpSession session = request.getSession(false);
        if (session != null && session.getAttribute(USER_SESSION_KEY) != null) {
            Account userFromSession = (Account) session.getAttribute(USER_SESSION_KEY);
            // Group-based accounts share the ID -1, so they are told apart by name instead.
            if (userFromSession.getID() == GROUP_MATCHED_USER_ID) {     // GROUP-BASED-ACCESS account
                return !StringUtils.equals(userFromSession.getName(), samlUser.getName());
            } else {                                                    // all other types of accounts
                // Only the regular "user" key is checked; a Self Service user stored under its own
                // key never counts as a conflict.
                return userFromSession.getID() != samlUser.getID();
            }
        }
        return false;
    }

    private void addSamlUserToJssSession(HttpServletRequest request, String sessionKey, Account user) {
        // Unlike the conflict check, this creates a session when none exists.
        request.getSession().setAttribute(sessionKey, user);
    }

    /**
     * Match the SAMLUser to a JSS Account by:
     * 1. matching NameID value to JSS account username or email, depending on what SSO setting is defined
     * 2. matching JSS user group to IdP group
     */
    private Account getAuthenticatedUser(Authentication authentication, HttpServletRequest request) {
        SamlUser samlUser = SamlHelper.getSamlUser(authentication);
        Account user = SamlHelper.matchSamlUserWithJSS(samlUser);
        user.setLocale(LocalizationUtils.getLocale(request));
        // A new token is made on every login, so a re-login replaces the token held in the
        // session.
        user.setSessionToken(generateCsrfProtectionToken());
        return user;
    }

    /*
    returns the user key based off the relaystate
    which could only be Self Service specific
     */
    private String getSessionKey(Authentication authentication) {
        SAMLCredential samlCredential = ((SAMLCredential) authentication.getCredentials());
        String relayState = samlCredential.getRelayState();
        // This uses the same substring rule as getTargetURL, so Self Service logins are stored
        // separately and get no token.
        if (relayState != null && relayState.contains("/selfservice2/")) {
            return SELF_SERVICE_USER_SESSION_KEY;
        }
        return USER_SESSION_KEY;
    }

    /**
     * Uses the OWASP ESAPI to get a random alphanumeric string that used as a session token
     * to protect against Cross-Site Request Forgery (CSRF) attacks.
     */
    private String generateCsrfProtectionToken() {
        // The token is 32 characters drawn only from letters and digits.
        return ESAPI.randomizer().getRandomString(32, EncoderConstants.CHAR_ALPHANUMERICS);
    }

}
