/*
 * Servlet GET handler that sends the FileVault 2 certificate linked to one computer key. It takes
 * the logged-in Account from the session and requires read privilege for both disk encryption and
 * FileVault 2 certificates. It then reads the key named by the keyID parameter through the
 * user-aware helper read, fetches that key's certificate and lets the certificate write itself to
 * the response. Failures are only logged and no error status is set.
 */
package com.pelreren.jss.objects.diskencryption;

import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class FileVault2InstitutionalKeyDownload extends HttpServlet {

    private static Logger jamfLog = Logger.getLogger(FileVault2InstitutionalKeyDownload.class);
    private static final long serialVersionUID = 4773363154694542626L;

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The session attribute "user" is expected to hold the logged-in Account.
        Account user = ((Account) (request.getSession().getAttribute("user")));
        // Both privileges are required; missing either one logs the user name and returns without
        // writing anything.
        if (!user.isPrivileged(new DiskEncryption().getPrivilegeRead()) || !user.isPrivileged(new FileVault2Certificate().getPrivilegeRead())) {
            jamfLog.error("Access denied downloading FV2 certificate for: " + user.getName());
            return;
        }

        FileVault2Certificate fv2c = null;

        if (user != null && request.getParameter("keyID") != null) {
            try {
                // A non-numeric keyID throws NumberFormatException, which the catch below logs.
                int id = Integer.parseInt(request.getParameter("keyID"));
                FileVault2ComputerKeyHelper fileVault2ComputerKeyHelper = SpringBridge.beans().getFileVault2ComputerKeyHelper();
                FileVault2ComputerKey key = fileVault2ComputerKeyHelper.read(id, user);
                if (key != null) {
                    // The certificate is found through the certificate id stored on the key, not
                    // through the request value.
                    int certificateID = key.getFileVault2CertificateId();
                    fv2c = SpringBridge.beans().getFileVault2CertificateHelper().getCertificateByID(certificateID);
                }
            } catch (Exception e) {
                // Any failure in parsing, lookup or conversion is logged and leaves fv2c null, so
                // control falls through to the not-found log below.
                jamfLog.error("Unable to read FV2 Key", e);
            }
        }

        // Without a certificate nothing is written to the response, and only the requested keyID
        // is logged.
        if (fv2c != null) {
            fv2c.writeToResponse(response);
        } else {
            jamfLog.error("Could not find FileVault 2 instance for ID: " + request.getParameter("keyID"));
        }
    }
}
