/*
 * Seeds a computer, two policies, a static group and a configuration profile with their scope rows
 * straight into the database. It then reads /JSSResource/computermanagement over HTTP as an
 * account with only Read Computers. The full answer must list the policy scoped to the computer,
 * the group, and the profile reached through the group, but not the policy whose group scope is an
 * exclusion. A subset by serial number must keep General and Policies only. The run suffix keeps
 * every name, UDID and serial number unique.
 */
package com.pelreren.jss.objects.computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * Over HTTP: /JSSResource/computermanagement answers for a stored computer with the policies,
 * groups and profiles that manage it, and with a subset; DELETE is refused with 400.
 */
public class ComputerManagementIT
{
    @Test
    public void answersTheComputersManagementAndASubsetAndRefusesDelete() throws Exception
    {
        String run = String.valueOf(System.nanoTime());
        String user = "misc-j28-" + run;
        ITSupport.createAccount(user, "secret", "Read Computers");
        int computer;
        try (Connection db = ITSupport.jdbc())
        {
            // The generated computer id becomes the target of the scope and group rows below.
            computer = insert(db, "INSERT INTO computers_denormalized (computer_name, udid, serial_number, is_managed) VALUES (?,?,?,1)", "mac-" + run, "UDID-" + run, "SN" + run);
            int policy = insert(db, "INSERT INTO policies (name, trigger_checkin, all_computers) VALUES (?,1,0)", "Scoped policy " + run);
            // With all_computers=1 this policy would reach every computer, until the exclusion row
            // for the group below takes it away.
            int excluded = insert(db, "INSERT INTO policies (name, all_computers) VALUES (?,1)", "Excluded policy " + run);
            int group = insert(db, "INSERT INTO computer_groups (computer_group_name, is_smart) VALUES (?,0)", "Lab " + run);
            int profile = insert(db, "INSERT INTO os_x_configuration_profiles (display_name) VALUES (?)", "Wi-Fi " + run);
            // Membership in the static group is what lets the group-scoped rows below apply to
            // this computer.
            insert(db, "INSERT INTO computer_group_computers (computer_group_id, computer_id) VALUES (?,?)", group, computer);
            // An exclusion of 0 makes this a direct inclusion of the computer.
            insert(db, "INSERT INTO policy_deployment (policy_id, target_type, target_id, exclusion) VALUES (?,'computer',?,0)", policy, computer);
            insert(db, "INSERT INTO policy_deployment (policy_id, target_type, target_id, exclusion) VALUES (?,'computer_group',?,1)", excluded, group);
            // The profile is scoped only to the group, so it reaches the computer through
            // membership alone.
            insert(db, "INSERT INTO os_x_configuration_profile_deployment (os_x_configuration_profile_id, target_type, target_id, exclusion) VALUES (?,'computer_group',?,0)", profile, group);
        }

        // GET sends no content type and no body.
        ITSupport.Reply all = ITSupport.http("GET", "/JSSResource/computermanagement/id/" + computer, null, null, user, "secret");
        assertEquals(all.body, 200, all.status);
        assertTrue(all.body, all.body.contains("<name>Scoped policy " + run + "</name>"));
        // trigger_checkin=1 appears as the CHECKIN trigger.
        assertTrue(all.body.contains("<triggers>CHECKIN</triggers>"));
        assertFalse("an excluded group keeps the policy away", all.body.contains("Excluded policy " + run));
        assertTrue(all.body.contains("<name>Lab " + run + "</name>"));
        assertTrue(all.body.contains("<name>Wi-Fi " + run + "</name>"));

        // The subset names are joined with & in the path after the serial number lookup.
        ITSupport.Reply subset = ITSupport.http("GET", "/JSSResource/computermanagement/serialnumber/SN" + run + "/subset/General&Policies", null, null, user, "secret");
        assertEquals(200, subset.status);
        assertTrue(subset.body, subset.body.contains("<serial_number>SN" + run + "</serial_number>"));
        assertTrue(subset.body.contains("Scoped policy " + run));
        // static_groups is absent because the subset did not ask for groups.
        assertFalse(subset.body.contains("static_groups"));

        // DELETE is refused with 400; lookup by an unknown UDID gives 404.
        assertEquals(400, ITSupport.http("DELETE", "/JSSResource/computermanagement/id/" + computer, null, null, user, "secret").status);
        assertEquals(404, ITSupport.http("GET", "/JSSResource/computermanagement/udid/NO-SUCH-" + run, null, null, user, "secret").status);
    }

    /**
     * Binds the parameters in order with setObject and returns the generated key, or -1 when the
     * insert yields none. The caller owns the connection and closes it.
     */
    private static int insert(Connection db, String sql, Object... params) throws Exception
    {
        PreparedStatement ps = db.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
        for (int i = 0; i < params.length; i++)
        {
            ps.setObject(i + 1, params[i]);
        }
        ps.executeUpdate();
        ResultSet keys = ps.getGeneratedKeys();
        return keys.next() ? keys.getInt(1) : -1;
    }
}
