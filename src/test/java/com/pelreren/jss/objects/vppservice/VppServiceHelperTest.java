/*
 * Runs VppServiceHelper and VppLicenseMonitor against VppServiceStandIn. Each test seeds users,
 * assets and licences under ids derived from the run's nanoTime value. The first test checks a
 * sync of users and then licences, with a refused request waited out. The second test runs one
 * monitor pass and polls for the licence that arrives through the queue.
 */
package com.pelreren.jss.objects.vppservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.WebappContext;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAssociatedLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPLicenseHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccountHelper;
import com.pelreren.jss.objects.vppservice.requests.ListAssetsRequest;
import com.pelreren.jss.objects.vppservice.retryafter.WaitToRetryAfterStrategy;

import java.util.Set;

import org.junit.Test;

import stubs.vpp.VppServiceStandIn;

/**
 * VppServiceHelper syncs the users of a VPP account, and a user's licences, from the VPP
 * service stand-in into the database; a 503 with Retry-After is waited out and sent again, and
 * the sync keeps the service's since-modified token. The VPP licence monitor's pass syncs each
 * account's users, and its licences through the queue.
 */
public class VppServiceHelperTest
{
    @Test
    public void syncsUsersAndLicencesAndRetriesAfter503() throws Exception
    {
        VppServiceStandIn service = VppTestSupport.standIn();
        VPPAdminAccount account = VppTestSupport.newAccount("J45 account");
        long n = System.nanoTime() % 1000000000L;
        String guid = "j45-" + n;
        service.addUser(n, guid, "j45@example.com", "Associated", "hash-" + n);
        service.addLicense(n, 45000 + n, "STDQ", n, null);
        // Refreshes the service directory from the service before the helper sends its first
        // request.
        VppServicesDirectory.updateServicesDirectory();
        // Counting from the current total isolates this test's requests from earlier ones on the
        // shared service.
        int before = service.getRequestCount("getUsersSrv");
        service.answerUnavailable(1, 1);

        VppServiceHelper helper = new VppServiceHelper(account);
        long start = System.currentTimeMillis();
        Set<VPPUserAccount> synced = helper.updateUsers();
        // At least a second elapsed and two getUsersSrv requests show that the refused call was
        // waited out and sent again.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertEquals(before + 2, service.getRequestCount("getUsersSrv"));
        VPPUserAccount user = VPPUserAccountHelper.getVPPUserAccountByClientUserIdStr(guid);
        assertNotNull(user);
        assertTrue(synced.contains(user));
        assertEquals(VPPUserAccount.VPPAccountStatus.Associated, user.getStatus());
        assertEquals("hash-" + n, user.getItunesAccountHash());
        // The account is re-read from the database so that the check sees the token the sync
        // stored.
        assertTrue(((VPPAdminAccount) account.read(null)).getUsersSinceLastModificationToken().startsWith("users-"));

        // Licences are fetched for the user's guid after that user's row exists.
        helper.updateUsersLicenses(guid);
        VPPAssociatedLicense license = VPPLicenseHelper.getLicenseForUser(user, 45000 + n);
        assertNotNull(license);
        assertEquals(VPPAssociatedLicense.LicenseStatus.Associated, license.getStatus());
        assertEquals(account.getID(), license.getAdminAccountID());

        service.answerUnavailable(2, 1);
        // With the service primed again, sendWithRetries, allowed 3 attempts, is expected to
        // return null instead of throwing.
        assertNull(new VppServiceConnection().sendWithRetries(new ListAssetsRequest(), WaitToRetryAfterStrategy.forAdminId(account.getID()), 3));
        helper.shutdown();
    }

    @Test
    public void monitorSyncsUsersAndLicencesThroughTheQueue() throws Exception
    {
        VppServiceStandIn service = VppTestSupport.standIn();
        // The context is started before the monitor pass, whose licence sync goes through the
        // queue.
        WebappContext.start();
        VPPAdminAccount account = VppTestSupport.newAccount("J45 monitor account");
        long n = System.nanoTime() % 1000000000L;
        service.addUser(n, "j45m-" + n, "j45m@example.com", "Associated", "hash-" + n);
        service.addAsset(Long.toString(46000 + n), "STDQ", true);
        service.addLicense(n, 46000 + n, "STDQ", n, null);

        VppLicenseMonitor.getInstance().updateAllAdminAccounts();
        assertNotNull(VPPUserAccountHelper.getVPPUserAccountByClientUserIdStr("j45m-" + n));
        VPPAssociatedLicense license = null;
        // The licence arrives asynchronously, so it is polled every 100 ms for up to 600 tries,
        // about 60 seconds.
        for (int i = 0; i < 600 && license == null; i++)
        {
            Thread.sleep(100);
            license = VPPLicenseHelper.getVppLicense(n, account);
        }
        assertNotNull(license);
        // The expected user account id is n because n was passed as the licence's fourth argument
        // when it was seeded.
        assertEquals(n, license.getVppUserAccountID());
    }
}
