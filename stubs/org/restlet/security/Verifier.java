/*
 * Stands in for Restlet's org.restlet.security.Verifier (the Restlet framework is not served by
 * any registry here): checks the credentials of a request and says whether they are valid.
 */
package org.restlet.security;

import org.restlet.Request;
import org.restlet.Response;

public interface Verifier
{
    int RESULT_INVALID = -1;
    int RESULT_VALID = 4;

    int verify(Request request, Response response);
}
