/*
 * Sends scheduled automated management commands to the members of smart mobile device groups.
 * start schedules this task through ThreadPool. Each run skips all work on a clustered node that
 * is not the master, or when the pool should stop. Otherwise it collects every due settings entry
 * from groups that have automated management enabled, and it advances and saves each entry's next
 * send time while collecting. Commands are sent only after every group has been scanned, and a
 * failure for one entry is logged without stopping the rest.
 */
package com.pelreren.jss.objects.mobiledevicegroup.automatedmanagment;

import com.google.common.collect.Lists;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicegroup.IMobileDeviceGroupHelper;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.DateUtils;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class AutomatedManagementMonitor extends PriorityRunnable {
    private final Logger jamfLog = Logger.getLogger(AutomatedManagementMonitor.class);

    private final IMobileDeviceGroupHelper mobileDeviceGroupHelper;
    private final MobileDeviceHelper<MobileDevice> mobileDeviceHelper;

    @Autowired
    public AutomatedManagementMonitor(@Qualifier("SmartMobileDeviceGroupHelper") IMobileDeviceGroupHelper mobileDeviceGroupHelper) {
        this.mobileDeviceGroupHelper = mobileDeviceGroupHelper;
        mobileDeviceHelper = MobileDeviceHelper.getDefaultInstance();
    }

    @Override
    public void run() {
        // With clustering on, only the master node gets past this check, so commands are not sent
        // from several nodes.
        if ((ClusteringHelper.isClusteringEnabled() && !ClusteringHelper.isMasterClusterNode()) || !ThreadPool.shouldContinue()) {
            jamfLog.debug("Not running AutomatedManagementMonitor.  Not master JSS.");
            return;
        }

        List<MobileDeviceGroup> mobileDeviceGroups = mobileDeviceGroupHelper.getSmartMobileDeviceGroups();
        List<AutomatedManagmentSettingsAndDeviceList> settingsToSendOut = getSettingsToSendOut(mobileDeviceGroups);
        for (AutomatedManagmentSettingsAndDeviceList settings : settingsToSendOut) {
            // Each send is guarded on its own, so an exception from one entry does not skip the
            // entries after it. The entry's next send time was already saved, so a failed send is
            // not retried before that time.
            try {
                settings.sendOutCommands();
            } catch (Exception e) {
                jamfLog.error("Unable to send automated management commands.", e);
            }
        }
    }

    /**
     * Groups without automated management enabled add nothing; entries keep the order of the
     * groups.
     */
    private List<AutomatedManagmentSettingsAndDeviceList> getSettingsToSendOut(List<MobileDeviceGroup> mobileDeviceGroups) {
        List<AutomatedManagmentSettingsAndDeviceList> settingsToSendOut = new ArrayList<>();

        for (MobileDeviceGroup group : mobileDeviceGroups) {
            if (group.isAutomatedManagementEnabled()) {
                settingsToSendOut.addAll(getSettingsAndDeviceLists(group));
            }
        }

        return settingsToSendOut;
    }

    private List<AutomatedManagmentSettingsAndDeviceList> getSettingsAndDeviceLists(MobileDeviceGroup group) {
        List<AutomatedManagmentSettingsAndDeviceList> settingsToSendOut = Lists.newArrayList();

        // Members are loaded lazily, at most once per group and only if some entry is due; every
        // due entry of the group is built from this same list.
        List<MobileDevice> mobileDevices = null;
        for (AutomatedManagementSettings settings : group.getAutomatedManagementSettings()) {
            // An entry is due when ongoing commands are scheduled and its next send time is at or
            // before now; for example, a next send of 1000 ms with now at 1500 ms is due.
            if (settings.isScheduleOngoingCommands() && settings.getCommandNextSendEpoch() <= DateUtils.now()) {
                if (mobileDevices == null) {
                    mobileDevices = mobileDeviceHelper.getDevices(group.getObjectIDs());
                }

                AutomatedManagmentSettingsAndDeviceList settingsAndDeviceList = new AutomatedManagmentSettingsAndDeviceList(settings, mobileDevices);
                settingsToSendOut.add(settingsAndDeviceList);

                // The new time is one frequency step after the old scheduled time, not after now,
                // and it is saved before any command is sent. If the old time was several periods
                // in the past, the new one can still be past, so the entry is due again on the
                // next run.
                settings.setCommandNextSendEpoch(getNextScheduledEpoch(settings));
                settings.update();
            }
        }

        return settingsToSendOut;
    }

    /**
     * Example: a next send at noon on the 10th with ONCE_PER_WEEK gives noon on the 17th, computed
     * in the JVM's default time zone.
     */
    private long getNextScheduledEpoch(AutomatedManagementSettings settings) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(settings.getCommandNextSendEpoch());
        return settings.getCommandFrequency().addFrequency(cal).getTimeInMillis();
    }

    /**
     * Pairs one due settings entry with the devices it should reach, so sending can wait until
     * scanning has finished.
     */
    private static class AutomatedManagmentSettingsAndDeviceList {
        private final AutomatedManagementSettings settings;
        private final List<MobileDevice> devices;

        private AutomatedManagmentSettingsAndDeviceList(AutomatedManagementSettings settings, List<MobileDevice> devices) {
            this.settings = settings;
            // Copies the list, so each entry holds its own list even when several entries of one
            // group were built from the same shared list.
            this.devices = Lists.newArrayList(devices);
        }

        private void sendOutCommands() {
            settings.sendCommands(devices);
        }
    }

    /**
     * Submits this runnable to ThreadPool with an initial delay of 5 and a delay of 60, both in
     * seconds.
     */
    public void start() {
        ThreadPool.submitScheduleWithFixedDelay(this, 5L, 60L, TimeUnit.SECONDS);
    }
}
