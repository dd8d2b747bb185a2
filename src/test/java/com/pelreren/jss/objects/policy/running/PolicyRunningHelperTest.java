/*
 * Records a running policy for a computer through the Spring-managed PolicyRunningHelper, reads it
 * back by computer and policy, then deletes it and checks no running policy is left for that
 * computer. The web context is started once before the test so the helper bean can be looked up.
 */
package com.pelreren.jss.objects.policy.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.WebappContext;
import com.pelreren.jss.spring.SpringBridge;

import java.util.GregorianCalendar;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A running policy is recorded for a computer, found by computer and policy, and cleared.
 */
public class PolicyRunningHelperTest
{
    @BeforeClass
    public static void context() throws Exception
    {
        WebappContext.start();
    }

    @Test
    public void recordsAndClearsARunningPolicy()
    {
        PolicyRunningHelper helper = SpringBridge.beans().getPolicyRunningHelper();
        // The computer id comes from the clock plus 1000, so a value left by an earlier run is
        // unlikely to match and the size check of 1 holds.
        int computerId = (int) (System.nanoTime() % 100000000L) + 1000;
        PolicyRunning running = new PolicyRunning();
        running.setComputerId(computerId);
        running.setPolicyId(60);
        running.setUsername("j60");
        running.setStartedEpoch(new GregorianCalendar());
        assertTrue(helper.create(running));

        Set<PolicyRunning> found = helper.getPolicyRunningsByComputerIdAndPolicyId(computerId, 60);
        assertEquals(1, found.size());
        PolicyRunning read = found.iterator().next();
        // Same id as the created object, so create has set the id on it.
        assertEquals(running.getId(), read.getId());
        assertEquals("j60", read.getUsername());
        // A different policy id on the same computer must find nothing, so the lookup filters on
        // both ids.
        assertTrue(helper.getPolicyRunningsByComputerIdAndPolicyId(computerId, 61).isEmpty());

        assertTrue(helper.delete(read));
        // After the delete, nothing is left for the computer under any policy.
        assertTrue(helper.getPolicyRunningsByComputerId(computerId).isEmpty());
    }
}
