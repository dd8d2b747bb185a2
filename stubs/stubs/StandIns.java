/*
 * Starts every stand-in of stubs/ (outside services that are not rebuilt here) at the address the
 * program reaches it by, empty, until the process ends: `mvn exec:java@stand-ins`. The ports are
 * the ones the jetty-maven-plugin's systemProperties name (roster 9180, VPP 9181, patch feed 9183,
 * metrics 9184, GSX 9187, Activation Lock 9188), the push settings' default (2195), and the App
 * Store (9185) and Cloud Content Manager (9186) URLs the README stores in the database. The
 * roster service accepts the session token given as the first argument (the pom passes the
 * ASM_SESSION_TOKEN knob's).
 */
package stubs;

import stubs.activationlock.ActivationLockStandIn;
import stubs.apns.PushServiceStandIn;
import stubs.appstore.AppStoreStandIn;
import stubs.asm.RosterServiceStandIn;
import stubs.ccm.CloudContentManagerStandIn;
import stubs.gsx.GsxServiceStandIn;
import stubs.metrics.MetricsReceiverStandIn;
import stubs.patch.PatchFeedStandIn;
import stubs.vpp.VppServiceStandIn;

public class StandIns
{
    public static void main(String[] args) throws Exception
    {
        new RosterServiceStandIn(9180, args[0]).start();
        new VppServiceStandIn(9181).start();
        new PatchFeedStandIn(9183).start();
        new MetricsReceiverStandIn(9184).start();
        new AppStoreStandIn(9185).start();
        new CloudContentManagerStandIn(9186).start();
        new GsxServiceStandIn(9187).start();
        new ActivationLockStandIn(9188).start();
        System.out.println("Stand-ins are listening on localhost: 9180-9188 and push on 2195");
        new PushServiceStandIn(2195).run();
    }
}
