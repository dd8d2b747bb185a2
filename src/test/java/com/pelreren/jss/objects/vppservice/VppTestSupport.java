package com.pelreren.jss.objects.vppservice;

import static org.junit.Assert.assertTrue;

import com.pelreren.jss.database.schema.VerifyDatabaseSchema;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;

import java.net.URL;

import stubs.vpp.VppServiceStandIn;

/**
 * The VPP service stand-in the VPP tests of one JVM share (the server reads the service's address
 * once), and VPP accounts with a token of their own.
 */
public class VppTestSupport
{
    private static VppServiceStandIn standIn;

    /** The stand-in, started on first use at the port of VPP_Service_URL_Override as the pom sets it; the schema is applied. */
    public static synchronized VppServiceStandIn standIn() throws Exception
    {
        // Only the first caller applies the schema and starts the service. The method is
        // synchronized so two tests cannot start it twice.
        if (standIn == null)
        {
            VerifyDatabaseSchema schema = new VerifyDatabaseSchema();
            schema.lookupExistingSchema();
            assertTrue(schema.applySchemaChanges());
            // The server reads this knob's address only once, so the service must listen on
            // exactly that port.
            standIn = new VppServiceStandIn(new URL(Knobs.getValue(SettingsKeys.VPP_Service_URL_Override)).getPort()).start();
        }
        return standIn;
    }

    /** A stored VPP account whose token the stand-in accepts from now on. */
    public static VPPAdminAccount newAccount(String name) throws Exception
    {
        VPPAdminAccount account = new VPPAdminAccount();
        account.setName(name);
        // A nanoTime suffix gives each account a token of its own.
        account.setServiceToken("token-" + System.nanoTime());
        assertTrue(account.create(null));
        standIn().setToken(account.getServiceToken());
        return account;
    }
}
