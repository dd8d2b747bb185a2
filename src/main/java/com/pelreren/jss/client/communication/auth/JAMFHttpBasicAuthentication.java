/*
 * Authenticates a legacy client request from its HTTP Basic Authorization header. The text after
 * the first space is Base64-decoded and split at the first colon into username and password. These
 * are checked through the account helper, together with the caller's remote address and the legacy
 * client communication login type.
 */
package com.pelreren.jss.client.communication.auth;

import com.pelreren.jss.core.objects.UserLoginType;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.utils.EncodingUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class JAMFHttpBasicAuthentication extends JAMFHttpAuthentication {
    private static final Logger jamfLog = Logger.getLogger(JAMFHttpBasicAuthentication.class);

    public JAMFHttpBasicAuthentication(HttpServletRequest request) {
        super(request);
    }

    @Override
    public Account getUser() {
        //grab the two tokens
        Account outputUser = null;
        try {
            String auth = request.getHeader("Authorization");
            int positionOfBreak = auth.indexOf(' ');
            // The scheme word before the space is not checked. A header with no space (index -1)
            // or with a leading space (index 0) yields null.
            if (positionOfBreak > 0) {
                String base64Content = auth.substring(positionOfBreak + 1);
                String usernameAndPassword = new String(EncodingUtils.base64Decode(base64Content), EncodingUtils.DEFAULT_CHARSET);

                // A limit of 2 keeps any colons in the password, so "ann:pa:ss" gives username
                // "ann" and password "pa:ss". Decoded text with no colon gives one element, and no
                // authentication is attempted.
                String[] usernameAndPasswordArray = usernameAndPassword.split(":", 2);

                //we found the username and password
                if (usernameAndPasswordArray.length == 2) {
                    String username = usernameAndPasswordArray[0];
                    String password = usernameAndPasswordArray[1];
                    outputUser = AccountHelper.authenticate(username, password, request.getRemoteAddr(), UserLoginType.LEGACYCLIENTCOMMUNICATION, false);
                }
            }
        } catch (Exception e) {
            jamfLog.warn("Unable to parse username/password - " + e.getLocalizedMessage());
            jamfLog.debug("Exception", e);
            outputUser = null;
        }
        return outputUser;
    }
}
