/*
 * Authenticates a Restlet request's challenge credentials as an API login after URL-decoding and
 * trimming them, then turns the account's privileges into Restlet roles. Full-access accounts use
 * their whole privilege list. Other accounts are authenticated a second time with the client flag
 * set, and get the privileges of their current site plus "Read Sites". The roles go into the
 * client info and the Account goes into the response attributes under "user". Any exception in the
 * outer block is logged at debug level and yields RESULT_INVALID.
 */
package com.pelreren.jss.api;

import com.pelreren.jss.core.objects.UserLoginType;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ClientInfo;
import org.restlet.security.Role;
import org.restlet.security.Verifier;

/**
 * Authenticates API requests against JSS accounts and maps their privileges to roles.
 */

public class JSSVerifier implements Verifier {

    private final static Logger jamfLog = Logger.getLogger(JSSVerifier.class);

    @Override
    public int verify(Request request, Response response) {
        int result = RESULT_INVALID;
        try {
            ClientInfo clientInfo = request.getClientInfo();
            ChallengeResponse cr = request.getChallengeResponse();
            final String userName = cr.getIdentifier();
            final String password = String.valueOf(cr.getSecret());
            String userNameFinal = userName;
            if (StringUtils.isNotBlank(userNameFinal)) {
                try {
                    // Decoding turns %XX escapes into characters and '+' into a space, so "a%21b"
                    // becomes "a!b" and "a+b" becomes "a b". A malformed escape throws
                    // IllegalArgumentException, which only the outer catch handles, giving
                    // RESULT_INVALID.
                    userNameFinal = URLDecoder.decode(userNameFinal, "UTF-8").trim();
                } catch (UnsupportedEncodingException e) {
                    // do nothing
                }
            }
            String passwordFinal = password;
            if (StringUtils.isNotBlank(passwordFinal)) {
                try {
                    // The password gets the same decoding, so a literal '+' in a password reaches
                    // authentication as a space unless it was sent as %2B.
                    passwordFinal = URLDecoder.decode(passwordFinal, "UTF-8").trim();
                } catch (UnsupportedEncodingException e) {
                    // do nothing
                }
            }
            Account user = AccountHelper.authenticate(
                    userNameFinal,
                    passwordFinal,
                    request.getClientInfo().getAddress(),
                    UserLoginType.API, false, /*authenticateForClient*/ false);
            if (user != null) { // if authentication validated
                result = RESULT_VALID;
                Set<Privilege> privileges = null;
                if (Account.FULL_ACCESS == user.getAccessLevel()) {
                    // Full access means every privilege on the account becomes a role, with no
                    // site filtering.
                    privileges = new HashSet<Privilege>(user.getPrivileges());
                } else {
                    try {
                        // Passing true for the client flag returns an account that carries
                        // per-site privileges. It replaces user, so this object is the one stored
                        // in the response attributes.
                        user = AccountHelper.authenticate(
                                userNameFinal,
                                passwordFinal,
                                request.getClientInfo().getAddress(),
                                UserLoginType.API, false, /*authenticateForClient*/ true);
                        privileges =
                                new HashSet<Privilege>(
                                        user.getPrivilegesBySiteID()
                                                .get(user.getCurrentSiteID()));
                        // "Read Sites" is added only for site-scoped accounts, on top of their
                        // current site's privileges.
                        privileges.add(new Privilege("Read Sites"));
                    } catch (Exception e) {
                        // do nothing
                    }
                }

                final List<Role> roles = new ArrayList<Role>();
                for (final Privilege next : privileges) {
                    final String privilege = next.getPrivilege();
                    // Privileges with blank names produce no role. Role names are the privilege
                    // strings exactly as the account returns them.
                    if (StringUtils.isNotBlank(privilege)) {
                        final Role role = new Role();
                        role.setName(privilege);
                        roles.add(role);
                    }
                }
                clientInfo.setRoles(roles);
                response.getAttributes().put("user", user);
            }
        } catch (Exception e) {
            jamfLog.debug("First call NPE needed to issue ChallengeResponse: " + e);
            result = RESULT_INVALID;
        }

        return result;
    }
}
