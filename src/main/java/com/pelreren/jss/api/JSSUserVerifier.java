/*
 * Authenticates a Restlet request's challenge credentials as an API login. On success it grants
 * the single role "Read Accounts" and stores the Account in the response attributes under "user".
 * Any exception leaves the result at RESULT_INVALID.
 */
package com.pelreren.jss.api;

import com.pelreren.jss.core.objects.UserLoginType;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;

import java.util.ArrayList;
import java.util.List;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ClientInfo;
import org.restlet.security.Role;
import org.restlet.security.Verifier;

/**
 * Authenticates API requests against JSS accounts.
 */

public class JSSUserVerifier implements Verifier {

    @Override
    public int verify(Request request, Response response) {
        // Starts invalid so that every path that does not reach a non-null account, including a
        // thrown exception, returns RESULT_INVALID.
        int result = RESULT_INVALID;

        try {
            ClientInfo clientInfo = request.getClientInfo();
            ChallengeResponse cr = request.getChallengeResponse();

            // attempt authentication

            final String userName = cr.getIdentifier();
            // The secret is a char array and becomes a String as is, with no URL decoding or
            // trimming of either credential.
            final String password = String.valueOf(cr.getSecret());

            Account user = AccountHelper.authenticate(
                    userName,
                    password,
                    request.getClientInfo().getAddress(),
                    UserLoginType.API, false, /*authenticateForClient*/ false);

            if (user != null) { // if authentication validated
                result = RESULT_VALID;
                // Setup privileges
                List<Role> roles = new ArrayList<Role>();
                // Every authenticated user gets this one fixed role, whatever privileges the
                // account actually holds.
                final Role role = new Role();
                role.setName("Read Accounts");
                roles.add(role);
                // add user roles to clientInfo
                clientInfo.setRoles(roles);
                // add user to attributes for APIRouter
                response.getAttributes().put("user", user);
            }
        } catch (Exception e) {
            // IncorrectPassword or First call NPE needed to issue ChallengeResponse
        }

        return result;
    }
}
