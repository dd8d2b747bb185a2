/*
 * Tests the VPP licence and invitation helpers directly against the database. The licence test
 * stores one licence, checks isNewLicense and the duplicate guard, then frees the licence and
 * reads it back through the account. The invitation test builds a user, then a VPP user account,
 * then an invitation, then a usage, because each needs the ids of those before it. It then
 * updates, looks up and resends the usage. The code test inserts a vpp_codes row by SQL and checks
 * the API XML built from that row.
 */
package com.pelreren.jss.objects.volumepurchaseprogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.database.exceptions.DuplicateKeyException;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.volumepurchasecode.VolumePurchaseCode;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitation;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationLastAction;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationUsage;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationUsageHelper;
import com.pelreren.jss.objects.vppservice.VppTestSupport;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * VPPLicenseHelper stores, finds and frees licences; VPPInvitationUsageHelper records a use of
 * an invitation and resends it; a VPP code is read from its row and written as API XML.
 */
public class VppLicencesAndInvitationsTest
{
    /**
     * Logger handed to the DataSource query calls.
     */
    private static final Logger LOG = Logger.getLogger(VppLicencesAndInvitationsTest.class);

    @Test
    public void licencesAreStoredFoundAndMadeAvailable() throws Exception
    {
        VPPAdminAccount account = VppTestSupport.newAccount("J46 licences");
        // Varies the Apple licence id on each run while keeping it below 10^9; for example, a
        // nanoTime of 123456789012345 gives 789012345.
        long appleID = System.nanoTime() % 1000000000L;
        VPPAssociatedLicense license = new VPPAssociatedLicense();
        license.setAppleLicenseID(appleID);
        license.setAdamID(46);
        license.setVppUserAccountID(4600);
        license.setStatus(VPPAssociatedLicense.LicenseStatus.Associated);
        license.setSerialNumber("C02J46");

        // Storing the licence fills in its generated id, which the lookup after freeing compares
        // against.
        assertTrue(VPPLicenseHelper.storeNewLicense(license, account));
        assertTrue(license.getID() > 0);
        // Once stored, the same Apple id, adam id and account no longer count as new.
        assertTrue(!VPPLicenseHelper.isNewLicense(appleID, 46, account.getID()));
        try
        {
            // A second store of the same licence for the account must throw DuplicateKeyException;
            // reaching fail means it did not.
            VPPLicenseHelper.storeNewLicense(license, account);
            fail("a licence is stored once for an account");
        }
        catch (DuplicateKeyException expected)
        {
        }

        // Called with only the Apple licence id, as a string, and no account.
        VPPLicenseHelper.markLicenseAvailable(Long.toString(appleID));
        VPPAssociatedLicense freed = VPPLicenseHelper.getVppLicense(appleID, account);
        assertEquals(license.getID(), freed.getID());
        assertEquals(VPPAssociatedLicense.LicenseStatus.Available, freed.getStatus());
        // The same row is updated in place and keeps its id, while its serial number and user link
        // are cleared.
        assertEquals("", freed.getSerialNumber());
        assertEquals(-1, freed.getVppUserAccountID());
    }

    @Test
    public void invitationUseIsRecordedAndResent() throws Exception
    {
        VPPAdminAccount account = VppTestSupport.newAccount("J46 invitations");
        User user = new User();
        user.setUsername("j46user" + System.nanoTime());
        // The User is created first so that its id can be set on the VPP user account and on the
        // usage.
        assertTrue(UserHelper.getInstance().create(user, null));
        VPPUserAccount vppUser = new VPPUserAccount();
        vppUser.setAdminAccountID(account.getID());
        vppUser.setUserObjectId(user.getID());
        vppUser.setAccountGuid("guid-" + System.nanoTime());
        vppUser.setStatus(VPPUserAccount.VPPAccountStatus.Registered);
        assertTrue(vppUser.create(null));
        VPPInvitation invitation = new VPPInvitation();
        invitation.setVppAdminAccountID(account.getID());
        assertTrue(invitation.create(null));
        VPPInvitationUsage usage = new VPPInvitationUsage();
        usage.setInvitationId(invitation.getID());
        usage.setUserId(user.getID());
        usage.setInvitationUid("j46-" + System.nanoTime());
        usage.setVppUserAccountId(vppUser.getID());
        assertTrue(usage.create(null));

        // Records the last action on the stored usage; the lookup by invitation string then reads
        // it back.
        VPPInvitationUsageHelper.updateInvitationLastAction(usage, VPPInvitationLastAction.UserViewedLoginPage);
        VPPInvitationUsage read = VPPInvitationUsageHelper.getInvitationByInvitationString(usage.getInvitationUid());
        assertEquals(VPPInvitationLastAction.UserViewedLoginPage, read.getLastAction());
        // The usage is found from the VPP user, and the VPP user from the usage id, through the
        // same link in both directions.
        assertEquals(usage.getID(), VPPInvitationUsageHelper.getInvitationForVPPUser(vppUser).getID());
        assertEquals(vppUser.getID(), VPPInvitationUsageHelper.getVPPUserForInviteID(usage.getID()).getID());

        // Resend is given the re-read usage; afterwards a sent time and the outcome are found
        // stored on it.
        VPPInvitationUsageHelper.resend(read);
        VPPInvitationUsage resent = VPPInvitationUsageHelper.getInvitationByInvitationString(usage.getInvitationUid());
        assertEquals("no mail server is set up, so the mail fails", VPPInvitationLastAction.EmailFailed, resent.getLastAction());
        assertTrue(resent.getSentEpoch() > 0);
        // Resending updates the existing usage instead of adding one, so the invitation still has
        // exactly one.
        assertEquals(1, VPPInvitationUsageHelper.getInvitationsForInvitation(invitation).size());
    }

    @Test
    public void codeIsReadFromItsRowAndWrittenAsApiXml() throws Exception
    {
        // Called for the schema that it applies on first use; the returned service is not needed
        // here.
        VppTestSupport.standIn();
        String code = "J46CODE" + System.nanoTime();
        // The row is written directly so that the test fixes every column; the unique code is the
        // key used to read the row back.
        DataSource.runQuery("INSERT INTO vpp_codes (object_type, object_id, code, url, redeemed, mobile_device_id, username, date_redeemed_epoch) VALUES (23, -46, ?, 'https://buy.example/', 1, -1, 'pat', 0)",
            LOG, code);
        VolumePurchaseCode read = DataSource.runSelect("SELECT * FROM vpp_codes WHERE code=?", LOG, new RsFunction<VolumePurchaseCode>()
        {
            @Override
            public VolumePurchaseCode apply(ResultSet rs) throws SQLException
            {
                // The select is on the fresh code, so the first row is the inserted one.
                rs.next();
                return new VolumePurchaseCode(rs, true, true, false);
            }
        }, code);
        assertEquals("https://buy.example/", read.getUrl());
        String xml = XMLObjectPair.toXML(Collections.singletonList(new XMLObjectPair("vpp_code", read.buildApiXml())));
        // The XML is matched as fixed substrings, so element order and the empty device element
        // are also checked.
        assertTrue(xml, xml.contains("<vpp_code><code>" + code + "</code><status>Redeemed</status>") && xml.contains("<username>pat</username><device></device></vpp_code>"));
    }
}
