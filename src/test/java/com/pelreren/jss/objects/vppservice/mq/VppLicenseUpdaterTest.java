/*
 * Sends licence updates through the Spring gateway to the queue consumer and checks the rows it
 * writes. Each test uses a fresh VPP account and adam ids offset by the run's nanoTime value.
 * WebappContext.start() runs before SpringBridge.beans() is used. The first test checks the
 * asset's name, counts and assignability, along with the assigned licence. The second test syncs
 * three assigned licences, then revokes them all and counts the disassociate requests.
 */
package com.pelreren.jss.objects.vppservice.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.WebappContext;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAssociatedLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPLicenseHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicenseHelper;
import com.pelreren.jss.objects.vppservice.VppTestSupport;
import com.pelreren.jss.server.initialization.InitializeServerThread;
import com.pelreren.jss.spring.SpringBridge;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.mock.web.MockServletContext;

import stubs.vpp.VppServiceStandIn;

/**
 * A licence update sent through VppLicenseUpdaterGateway crosses the embedded broker's queue
 * to VppLicenseUpdater, which stores the stand-in's assets (named by the content lookup, with
 * their licence counts) and its assigned licences, and answers the users whose licences changed.
 */
public class VppLicenseUpdaterTest
{
    @Test
    public void licenceUpdateThroughTheQueueStoresAssetsAndLicences() throws Exception
    {
        VppServiceStandIn service = VppTestSupport.standIn();
        MockServletContext context = WebappContext.start();
        // A set failure flag means the server did not initialize, so it is checked before anything
        // is sent through the queue.
        assertNull(context.getAttribute(InitializeServerThread.FLAG_INITIALIZATION_FAILED));
        VPPAdminAccount account = VppTestSupport.newAccount("J44 account");
        long n = System.nanoTime() % 1000000000L;
        // Each test offsets its adam ids from a different base, plus n, so the two tests' assets
        // do not collide.
        long adamId = 44000000000L + n;
        service.addAsset(Long.toString(adamId), "STDQ", true);
        service.setMetadata(Long.toString(adamId), "J44 Maps", "Pelreren", "com.example.j44", "5.0");
        // One licence is assigned to user 7000+n, and one has user -1 and so stays available.
        service.addLicense(n, adamId, "STDQ", 7000 + n, null);
        service.addLicense(n + 1, adamId, "STDQ", -1, null);

        // The gateway returns a future; get waits up to 60 seconds for the consumer and yields the
        // ids of the changed users.
        Set<Long> changedUsers = SpringBridge.beans().getVppLicenseUpdaterGateway().updateLicenses(account.getID()).get(60, TimeUnit.SECONDS);
        assertTrue(changedUsers.toString(), changedUsers.contains(7000 + n));

        VPPProgramLicense asset = VPPProgramLicenseHelper.getSingleProgramLicenseByAdamIdAndAdminAccount(adamId, account.getID());
        assertNotNull(asset);
        assertEquals("J44 Maps", asset.getName());
        // Two licences for the asset, one of them unassigned, give a count of 2 with 1 unused.
        assertEquals(2, asset.getLicenseCount());
        assertEquals(1, asset.getUnusedLicenseCount());
        assertTrue(asset.isDeviceAssignable());
        VPPAssociatedLicense assigned = VPPLicenseHelper.getVppLicense(n, account);
        assertEquals(7000 + n, assigned.getVppUserAccountID());
        assertNull("an available licence of no user is not stored", VPPLicenseHelper.getVppLicense(n + 1, account));
        // The sync leaves a since-modified token on the account, which is read back from the
        // database.
        assertTrue(((VPPAdminAccount) account.read(null)).getLicensesSinceLastModificationToken().startsWith("licenses-"));
    }

    @Test
    public void revokeAllFreesTheAssociatedLicences() throws Exception
    {
        VppServiceStandIn service = VppTestSupport.standIn();
        WebappContext.start();
        VPPAdminAccount account = VppTestSupport.newAccount("J44 revoke account");
        long n = System.nanoTime() % 1000000000L;
        long adamId = 45000000000L + n;
        service.addAsset(Long.toString(adamId), "STDQ", true);
        for (int i = 0; i < 3; i++)
        {
            // Only the third licence carries a serial number, so the revoke covers licences both
            // with and without one.
            service.addLicense(n + i, adamId, "STDQ", 8000 + n + i, i == 2 ? "J44SERIAL" + n : null);
        }
        // The future's result is not used; the wait only ensures that the three licences are
        // stored before the revoke.
        SpringBridge.beans().getVppLicenseUpdaterGateway().updateLicenses(account.getID()).get(60, TimeUnit.SECONDS);
        assertEquals(VPPAssociatedLicense.LicenseStatus.Associated, VPPLicenseHelper.getVppLicense(n, account).getStatus());

        // Requests on the shared service are compared as a difference from this count.
        int before = service.getRequestCount("disassociateLicenseSrv");
        assertTrue(VPPLicenseHelper.revokeAll((VPPAdminAccount) account.read(null)));
        // One disassociate request is expected per associated licence, which makes three.
        assertEquals(3, service.getRequestCount("disassociateLicenseSrv") - before);
        for (int i = 0; i < 3; i++)
        {
            VPPAssociatedLicense revoked = VPPLicenseHelper.getVppLicense(n + i, account);
            assertEquals(VPPAssociatedLicense.LicenseStatus.Available, revoked.getStatus());
            assertEquals(-1, revoked.getVppUserAccountID());
            assertEquals("", revoked.getSerialNumber());
        }
    }
}
