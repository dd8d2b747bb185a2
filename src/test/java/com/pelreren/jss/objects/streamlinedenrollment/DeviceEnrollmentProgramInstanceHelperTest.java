/*
 * Stores a device enrollment program instance through its helper and checks both the raw database
 * row and the object read back. The schema is brought up to date before the test, with no web
 * context started. The consumer secret must not be stored as given, and the access secret column
 * must decrypt back to the original with PasswordService. The read-back instance must carry the
 * name, both secrets in clear and the expiry to the millisecond, with 9 whole days left. Last, the
 * helper's static token and name checks must see the new instance.
 */
package com.pelreren.jss.objects.streamlinedenrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.VerifyDatabaseSchema;
import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.TokenFileBean;
import com.pelreren.jss.utils.PasswordService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.GregorianCalendar;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A device enrollment program instance is stored with its token, the secrets encrypted, and
 * read back.
 */
public class DeviceEnrollmentProgramInstanceHelperTest
{
    @BeforeClass
    public static void schema() throws Exception
    {
        // Reads the current schema first, then applies any pending changes; a false result from
        // applySchemaChanges fails the test before any helper runs.
        VerifyDatabaseSchema schema = new VerifyDatabaseSchema();
        schema.lookupExistingSchema();
        assertTrue(schema.applySchemaChanges());
    }

    @Test
    public void storesTheTokenWithEncryptedSecretsAndReadsItBack() throws Exception
    {
        // A random suffix keeps the name and the token values built from it apart from rows left
        // by other runs.
        String name = "DEP " + new Random().nextInt(1000000);
        DeviceEnrollmentProgramInstance instance = new DeviceEnrollmentProgramInstance();
        instance.setName(name);
        instance.setConsumerKey("CK_" + name);
        instance.setConsumerSecret("CS_secret");
        instance.setAccessToken("AT_" + name);
        instance.setAccessSecret("AS_secret");
        GregorianCalendar expiry = new GregorianCalendar();
        // Ten days ahead; the day count checked below depends on this.
        expiry.add(GregorianCalendar.DAY_OF_YEAR, 10);
        instance.setAccessTokenExpiry(expiry);
        DeviceEnrollmentProgramInstanceHelper helper = new DeviceEnrollmentProgramInstanceHelper();
        assertTrue(helper.create(instance, null));

        PreparedStatement ps = DataSource.prepareStatementForExecuteQuery("SELECT consumer_secret_encrypted, access_secret_encrypted FROM device_enrollment_program_instances WHERE device_enrollment_program_instance_id=?");
        ps.setInt(1, instance.getID());
        ResultSet rs = DataSource.executeQuery(ps);
        assertTrue(rs.next());
        // Stored differently from the plain secret, so the column holds no clear text.
        assertNotEquals("CS_secret", rs.getString(1));
        assertEquals("AS_secret", PasswordService.decrypt(rs.getString(2)));
        // The statement and result set come from DataSource, so they are closed through it as
        // well.
        DataSource.closeResultSet(ps, rs);

        DeviceEnrollmentProgramInstance read = helper.read(instance.getID());
        assertNotNull(read);
        assertEquals(name, read.getName());
        assertEquals("CS_secret", read.getConsumerSecret());
        assertEquals("AS_secret", read.getAccessSecret());
        // The expiry must survive the round trip to the millisecond.
        assertEquals(expiry.getTimeInMillis(), read.getAccessTokenExpiry().getTimeInMillis());
        // The expiry was set ten days ahead some milliseconds before this check, so fewer than ten
        // whole days remain and the count gives 9.
        assertEquals(9, read.getDaysUntilAccessTokenExpires());

        // The cached list sees it after the create's refresh: a second upload of the same token is
        // caught, the instance itself is skipped.
        TokenFileBean token = new Gson().fromJson("{\"consumer_key\":\"CK_" + name + "\",\"consumer_secret\":\"CS_secret\",\"access_token\":\"AT_" + name + "\",\"access_secret\":\"AS_secret\"}", TokenFileBean.class);
        // An id of -1 excludes no instance, so the just-stored token is found.
        assertTrue(DeviceEnrollmentProgramInstanceHelper.tokenExists(token, -1));
        // Passing the instance's own id leaves it out, so no other instance holds the same token.
        assertFalse(DeviceEnrollmentProgramInstanceHelper.tokenExists(token, instance.getID()));
        assertTrue(DeviceEnrollmentProgramInstanceHelper.nameExists(name, -1));
    }
}
