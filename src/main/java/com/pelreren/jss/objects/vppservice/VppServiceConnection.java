/*
 * Sends typed request objects to the remote license web service over HTTP and turns the replies
 * into typed responses. Each instance owns one single-connection manager and client with 90 second
 * connect and read timeouts. Callers send one or more requests and then call shutdown. The private
 * send chooses POST with a JSON body or GET, resolves the service URL, applies proxy settings and
 * executes the call. It then re-sends once at most, either after a 503 the retry-after strategy
 * accepts or after a moved-URL status that makes it refresh VppServicesDirectory; sendWithRetries
 * repeats whole sends a fixed number of times.
 */
package com.pelreren.jss.objects.vppservice;

import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.vppservice.reponses.ListServicesResponse;
import com.pelreren.jss.objects.vppservice.requests.ListServicesRequest;
import com.pelreren.jss.objects.vppservice.retryafter.RetryAfterException;
import com.pelreren.jss.objects.vppservice.retryafter.RetryAfterStrategy;
import com.pelreren.jss.objects.vppservice.retryafter.WaitToRetryAfterStrategy;
import com.pelreren.jss.utils.externalcomm.ExternalCommunicationSettingsHelper;
import com.pelreren.jss.utils.externalcomm.HttpProxySettings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.log4j.Logger;

public class VppServiceConnection {

    private static final Logger jamfLog = Logger.getLogger(VppServiceConnection.class);

    private static final String LIST_SERVICES_URL = "https://vpp.itunes.apple.com/WebObjects/MZFinance.woa/wa/VPPServiceConfigSrv";

    /**
     * Filled lazily by getListServicesUrl and shared by every instance; once set it is not reset
     * here, so a later change to the override setting is not seen by this cache.
     */
    private static String listServicesUrl = null;

    // 90 seconds before a timeout error is thrown
    private static final int CONNECTION_TIMEOUT = 90000;

    /**
     * Send never resolves ListServices through VppServicesDirectory; that URL always comes from
     * getListServicesUrl instead.
     */
    public enum VppServices {
        ListServices("VPPServiceConfigSrv"),
        ListVppUsers("getUsersSrvUrl"),
        ListLicenses("getLicensesSrvUrl"),
        GetUserInfo("getUserSrvUrl"),
        AssignLicense("associateLicenseSrvUrl"),
        RegisterUser("registerUserSrvUrl"),
        RevokeLicense("disassociateLicenseSrvUrl"),
        ClientConfig("clientConfigSrvUrl"),
        RetireUser("retireUserSrvUrl"),
        ManageLicenses("manageVPPLicensesByAdamIdSrv"),
        ListAssets("getAssetsSrvUrl"),
        ContentMetadataLookup("contentMetadataLookupUrl");

        private String value = "";

        VppServices (String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Of these codes, send compares a response status only against UrlMoved, to trigger a
     * directory refresh and one re-send.
     */
    public enum ErrorCodes {
        InvalidArgument(9602),
        InternalError(9603),
        LicenseAlreadyAssigned(9616),
        UrlMoved(9617),
        LicenseNotAssociated(9619),
        sTokenExpired(9621),
        sTokenRevoked(9625),
        SpecificLicenseAlreadyAssigned(9626),
        UserNotInOrg(9635);

        private int code;

        ErrorCodes(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private SimpleHttpConnectionManager connectionManager = null;
    private HttpClient client = null;
    /**
     * Set only after executeMethod returns without an exception, so shutdown leaves the manager
     * alone when no request ever completed.
     */
    private boolean connectionUsed = false;

    public VppServiceConnection() {
        connectionManager = new SimpleHttpConnectionManager();
        HttpConnectionManagerParams params = new HttpConnectionManagerParams();
        params.setConnectionTimeout(CONNECTION_TIMEOUT);
        params.setSoTimeout(CONNECTION_TIMEOUT);
        connectionManager.setParams(params);
        client = new HttpClient(connectionManager);
    }

    /**
     * Any failure is logged at debug and swallowed, so callers can call this unconditionally at
     * the end of their work.
     */
    public void shutdown() {
        try {
            if(connectionUsed) {
                connectionManager.shutdown();
            }
        }
        catch(Exception e) {
            jamfLog.debug("Problem shutting down connection", e);
        }
    }

    /**
     * Uses the retry-after strategy that is not tied to an admin account.
     */
    public ListServicesResponse listServices() throws VppServiceException {
        return send(new ListServicesRequest(),
                               WaitToRetryAfterStrategy.forNoAdminId());
    }

    public <T extends VppServiceResponse> T send(VppServiceRequest<T> request,
                                                 RetryAfterStrategy retryAfterStrategy)
                                                throws VppServiceException {
        // Passing true allows the single automatic re-send for a handled 503 or a moved URL.
        return send(request, retryAfterStrategy, true);
    }

    /**
     * A wrapper for send that will retry the request n times before giving up.
     * Does not retry if a 503 with a Retry-After header is received, instead returns null;
     * @param <T>
     * @param req
     * @param retryAfterStrategy
     * @param numRetries
     * @return VppServiceResponse or null if unable to complete the method call
     */
    public <T extends VppServiceResponse> T sendWithRetries(VppServiceRequest<T> req,
                                                            RetryAfterStrategy retryAfterStrategy,
                                                            int numRetries) {
        // With numRetries of zero or less nothing is sent and null is returned. A response whose
        // isSuccess is false uses up an attempt like an exception does, so numRetries 5 means at
        // most five sends, then null.
        for(int retry = 0; retry < numRetries; retry++) {
            try {
                T resp = send(req, retryAfterStrategy);
                if(!resp.isSuccess()) {
                    continue;
                }
                else {
                    return resp;
                }
            }
            catch(RetryAfterException e) {
                // A RetryAfterException ends the loop at once, so no further attempts hit a
                // service that asked to be left alone.
                jamfLog.debug("Exception retrieving licenses due to 503 Service Unavailable, not retrying", e);
                return null;
            }
            catch(VppServiceException e) {
                // Every other VppServiceException is logged and the next attempt follows, whether
                // or not it is marked retryable.
                jamfLog.debug("Error retrieving licenses, retrying", e);
            }
        }
        return null;
    }

    /**
     * The reenter flag bounds recursion: both recursive calls below pass false, so one public send
     * performs at most two HTTP requests.
     */
    private <T extends VppServiceResponse> T send(VppServiceRequest<T> request, RetryAfterStrategy retryAfterStrategy, boolean reenter) throws VppServiceException {
        T response = null;
        // Captured once so the earlier retry-after check and the 503 handling below both measure
        // from the start of this attempt.
        long now = System.currentTimeMillis();
        // Lets the strategy act on a retry-after time recorded by an earlier 503 before any
        // network work is done.
        retryAfterStrategy.handleExistingRetryAfterTime(now);
        try {
            String bodyContents = request.getContents();

            HttpMethod requestMethod;
            // A request whose getContents returns null goes out as GET; any other body is sent as
            // UTF-8 JSON in a POST.
            if(bodyContents != null) {
                requestMethod = new PostMethod();
                StringRequestEntity requestBody = null;
                try {
                    requestBody = new StringRequestEntity(bodyContents,
                                                                    "application/json", "UTF-8");
                }
                catch(UnsupportedEncodingException e) {
                    // Only reached if the platform lacks UTF-8.
                    throw new VppServiceException(e);
                }
                ((PostMethod) requestMethod).setRequestEntity(requestBody);
            }
            else {
                requestMethod = new GetMethod();
            }

            // ListServices uses the configured or default URL; every other service is looked up in
            // VppServicesDirectory.
            String serviceUrl = (request.getService() == VppServices.ListServices)
                    ? getListServicesUrl() : VppServicesDirectory.getServiceUrl(request.getService());
            HostConfiguration hostConfig = null;

            try {
                URI uri = new URI(serviceUrl, false, "UTF-8");
                requestMethod.setURI(uri);

                // Configuring proxy server
                HttpProxySettings proxySettings = ExternalCommunicationSettingsHelper.getHttpProxySettings();
                // The host configuration built from the proxy settings and the URI is what
                // executeMethod uses below.
                hostConfig = ExternalCommunicationSettingsHelper.getHostConfig(proxySettings, uri);

                // Credentials go onto the client state with AuthScope.ANY, so they stay in place
                // for later requests on this instance; a null or empty username leaves the state
                // untouched.
                if (proxySettings.getAuthUsername() != null && !proxySettings.getAuthUsername().isEmpty()) {
                    AuthScope authScope = AuthScope.ANY;
                    Credentials credentials = new UsernamePasswordCredentials(proxySettings.getAuthUsername(), proxySettings.getAuthPassword());
                    client.getState().setProxyCredentials(authScope, credentials);
                }


            }
            catch(URIException e) {
                // A malformed URL from the override setting or the directory ends up here.
                throw new VppServiceException("Service URL invalid", e);
            }

            try {
                client.executeMethod(hostConfig, requestMethod);
                connectionUsed = true;
            }
            catch(HttpException e) {
                throw new VppServiceException(e);
            }
            catch(IOException e) {
                // Other I/O failures, such as socket timeouts, are wrapped with the extra true
                // flag, unlike the HttpException case above.
                throw new VppServiceException("Request failed.", e, true);
            }

            if(requestMethod.getStatusCode() == 503) {
                // A 503 on the re-send, or one the strategy cannot handle, ends in
                // RetryAfterException. For example, a first 503 with a handled header triggers one
                // re-send; if that also returns 503, reenter is false and the exception is thrown.
                if(!reenter || !retryAfterStrategy.handle503Response(requestMethod, now)) {
                    jamfLog.debug("Unable to handle Retry-After header. 'reenter' == " + reenter);
                    throw new RetryAfterException();
                }
                else {
                    response = send(request, retryAfterStrategy, false);
                }
            }
            else {
                String responseContents = null;
                try {
                    responseContents = requestMethod.getResponseBodyAsString();
                }
                catch(IOException e) {
                    // Failure reading the body is wrapped with the same extra true flag as the
                    // send failure above.
                    throw new VppServiceException("", e, true);
                }
                if(responseContents == null) {
                    throw new VppServiceException("Response contents is null.", true);
                }

                // The base createResponse parses the body with Gson and rethrows syntax errors
                // with the body in the message; the generic catch below wraps such errors.
                response = request.createResponse(responseContents);
                // The null check avoids unboxing a missing status. After a moved-URL status the
                // directory is refreshed and the request is sent once more, and that second
                // response is returned even if it reports a moved URL again.
                if(reenter && response.getStatus() != null && response.getStatus() == ErrorCodes.UrlMoved.getCode()) {
                    VppServicesDirectory.updateServicesDirectory();
                    response = send(request, retryAfterStrategy, false);
                }
            }
            return response;
        }
        catch(VppServiceException e) {
            // Already-wrapped exceptions pass through unchanged, keeping their own message and
            // flag.
            throw e;
        }
        catch(Exception e) {
            // Runtime failures, for example from parsing or from the strategy, are wrapped so
            // callers only deal with VppServiceException.
            throw new VppServiceException(e);
        }
    }

    /**
     * The first call reads the override setting: a non-empty value wins, otherwise the built-in
     * default is used, and the result is cached in the static field.
     */
    public static String getListServicesUrl() {
        if(listServicesUrl == null) {
            String val = Knobs.getValue(SettingsKeys.VPP_Service_URL_Override);
            if(val != null && !val.isEmpty()) {
                jamfLog.debug("VPP URL overridden with " + val);
                listServicesUrl = val;
            }
            else {
                listServicesUrl = LIST_SERVICES_URL;
            }
        }
        return listServicesUrl;
    }
}
