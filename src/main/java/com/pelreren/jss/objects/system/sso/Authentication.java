/*
 * Starts an SSO login for a servlet request: execute() saves the page the user should reach after
 * login in the HTTP session, then redirects the browser to the SAML login path. The target is
 * chosen from the requested URI by path matching and carries the request's parameters as a query
 * string. It is stored under the session attribute named by RELAY_STATE_SESSION_NAME.
 */
package com.pelreren.jss.objects.system.sso;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Authentication implements SsoAction {

  public static final String RELAY_STATE_SESSION_NAME = "relayState";
  public static final String UAPI_ENTRYPOINT = "/uapisamllogin";
  protected static final String SSO_ENDPOINT = "/saml/login";
  protected static final String ENROLLMENT_ENDPOINT = "/enroll/";
  protected static final String OSX_SELF_SERVICE_ENDPOINT = "/selfservice2/";
  public static final String UAPI_ENDPOINT = "/uapisamlsuccess.jsp";
  public static final String UAPI_FAILURE_ENDPOINT = "/uapisamlfail.jsp";
  private final HttpServletResponse response;
  private final HttpServletRequest request;

  public Authentication(HttpServletRequest request, HttpServletResponse response) {
    this.response = response;
    this.request = request;
  }

  @Override
  public void execute() throws IOException {
    // The session attribute is written before sendRedirect, which commits the response.
    addRelayStateToSession(request);
    response.sendRedirect(SSO_ENDPOINT);
  }

  private void addRelayStateToSession(HttpServletRequest request) {
    HttpSession session = request.getSession();
    // Builds the post-login target, e.g. "/enroll/" plus "?a=1&b=2". Parameter names and values are
    // URL-encoded before being appended.
    String redirectTo = getRequiredEndpoint(request) + getParamsForRedirect(request);
    session.setAttribute(RELAY_STATE_SESSION_NAME, redirectTo);
  }

  protected String getRequiredEndpoint(HttpServletRequest request) {
    // Matching uses a lower-cased copy, so "/SelfService2/" also matches, while the fallback
    // branch returns the URI in its original case.
    String requestedEndpoint = request.getRequestURI().toLowerCase();
    String ssoEndpoint = "";
    // Checks run in order and the first match wins. For example, a URI containing both
    // "/selfservice2/" and "/uapisamllogin" resolves to the self-service path unless SsoFilter
    // reports it as an enrollment request.
    if (SsoFilter.isEnrollmentRequest(requestedEndpoint)) {
      ssoEndpoint = ENROLLMENT_ENDPOINT;
    } else if (isOsxSelfServiceRequest(requestedEndpoint)) {
      ssoEndpoint = OSX_SELF_SERVICE_ENDPOINT;
    } else if (isUapiRequest(requestedEndpoint)) {
      ssoEndpoint = UAPI_ENDPOINT;
    } else {
      ssoEndpoint = request.getRequestURI();
    }
    return ssoEndpoint;
  }

  private String getParamsForRedirect(HttpServletRequest request) {
    String queryUrl = "";
    // getParameter gives only the first value of a repeated name, so ?a=1&a=2 is carried as ?a=1.
    // With no parameters the result is the empty string and the target is the bare endpoint.
    Enumeration params = request.getParameterNames();
    if (params.hasMoreElements()) {
      String firstParamName = (String) params.nextElement();
      queryUrl = "?" + encode(firstParamName) + "=" + encode(request.getParameter(firstParamName));
      while (params.hasMoreElements()) {
        String paramName = (String) params.nextElement();
        queryUrl = queryUrl + "&" + encode(paramName) + "=" + encode(request.getParameter(paramName));
      }
    }
    return queryUrl;
  }

  private static String encode(String text) {
    try {
      // Every Java runtime must support UTF-8, so the catch only rewraps the checked exception.
      return URLEncoder.encode(text, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  private boolean isOsxSelfServiceRequest(String requestedEndpoint) {
    return requestedEndpoint.contains(OSX_SELF_SERVICE_ENDPOINT);
  }

  private boolean isUapiRequest(String requestedEndpoint) {
    return requestedEndpoint.contains(UAPI_ENTRYPOINT);
  }
}
