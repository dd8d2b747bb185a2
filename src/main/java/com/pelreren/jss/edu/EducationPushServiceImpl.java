/*
 * Defers per-device updates for the education profile through a delay queue, and also switches the
 * profile on or off for whole sets of devices. queueMobileDeviceUpdate adds a device id that
 * becomes due after a configurable delay. A long-running process() loop takes each due id and
 * checks whether the device already has a pending InstallProfile command for this profile. If not,
 * it asks the profile factory for the device's scoped profile and queues an install when the
 * payload hash changed, or a remove when nothing is in scope. enableAll and disableAll share
 * toggleLock, so bulk switches do not overlap, and each first clears pending education profile
 * commands.
 */
package com.pelreren.jss.edu;

import com.pelreren.VersionUtils;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.mdm.ipcu.payloads.education.Education;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.iosdevice.IOSDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceInstalledProfile;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.InstallProfileCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.RemoveProfileCommand;
import com.pelreren.jss.utils.ResettingDelayQueue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class EducationPushServiceImpl implements EducationPushService {


    private static final Logger jamfLog = Logger.getLogger(EducationPushServiceImpl.class);

    /**
     * Holds device ids waiting to be processed; only process() drains it, via take().
     */
    private ResettingDelayQueue<MobileDeviceIdEntry> mobileDeviceUpdateQueue = new ResettingDelayQueue<MobileDeviceIdEntry>();
    /**
     * Held only by enableAll and disableAll, so their clear-then-queue steps run one at a time;
     * the per-device path in process() does not take it.
     */
    private final ReentrantLock toggleLock = new ReentrantLock();
    /**
     * Used when the push-delay setting is not set: 10 seconds becomes 10000 ms in each entry.
     */
    private static final int DEFAULT_DEVICE_DELAY_SECONDS = 10;

    EducationProfileFactory educationProfileFactory = EducationProfileFactoryImpl.getInstance();

    EducationLookupService educationLookupService = new EducationLookupServiceImpl();


    @Override
    public void queueMobileDeviceUpdate(int mobileDeviceId){

        // The delay setting is read on every call, so a changed value applies to entries queued
        // after the change.
        mobileDeviceUpdateQueue.put(new MobileDeviceIdEntry(mobileDeviceId,
                TimeUnit.SECONDS.toMillis(Knobs.getIntegerValue(SettingsKeys.EDU_PROFILE_DEVICE_PUSH_DELAY_SECONDS, DEFAULT_DEVICE_DELAY_SECONDS)) ));
    }


    @Override
    public void process() {

        // Runs until the calling thread is interrupted. Callers are expected to run this on a
        // dedicated thread, because take() blocks while nothing is due.
        while(!Thread.currentThread().isInterrupted()){
            try {

                process(mobileDeviceUpdateQueue.take());
                jamfLog.debug("Processed edu device " + mobileDeviceUpdateQueue.size() + " remaining");

            } catch (InterruptedException e) {
                // Restores the interrupt flag that take() cleared, so the caller can still see it
                // after the loop ends.
                Thread.currentThread().interrupt();
                break;
            }catch(Exception e){
                // Any other failure is logged and only that entry is dropped; the loop moves on to
                // the next due id.
                jamfLog.error("Error processing edu device update ... skipping update",e);
            }
        }

    }


    @Override
    public void disableAll(){
        try {
            toggleLock.lock();
            // Pending education commands are cleared first, so an earlier queued install cannot
            // run after these removes.
            MDMHelper.removeAllPendingEduProfileCommands();
            // Finds devices whose latest inventory report lists an installed profile with the
            // given payload identifier; the set removes duplicate ids.
            Set<Integer> mdIds = DataSource.runSelect("SELECT mobile_devices_denormalized.mobile_device_id " +
                    "FROM mobile_devices_denormalized " +
                    "JOIN mobile_device_installed_profiles " +
                    "ON mobile_device_installed_profiles.report_id = mobile_devices_denormalized.last_report_id " +
                    "WHERE mobile_device_installed_profiles.payload_identifier = ? ", jamfLog, new RsFunction<Set<Integer>>(){

                @Override
                public Set<Integer> apply(ResultSet rs) throws SQLException {
                    final HashSet<Integer> ids = new HashSet<Integer>();

                    while(rs.next()){
                        ids.add(rs.getInt("mobile_device_id"));
                    }

                    return ids;
                }
            }, "com.pelreren.education.Profile");

            // The command type and the device set come from the caller; queueCommands adds the
            // profile id and identifier that both bulk paths share.
            queueCommands(new RemoveProfileCommand(MDMCapableType.iPhone), mdIds);


        } finally {
            toggleLock.unlock();
        }

    }



    private void queueCommands(MobileDeviceManagementCommand command, Set<Integer> mdIds){

        // Uses the same profile id that process() checks for pending installs, so bulk and
        // per-device commands refer to the same profile.
        command.setProfileID(-8);
        command.setProfileUDID("com.pelreren.education");

        List<MobileDeviceShell> shells = MobileDeviceHelper.getDefaultInstance().getDeviceShells(mdIds);

        // remove any shells that don't qualify for edu features
        Iterator<MobileDeviceShell> shellIt = shells.iterator();
        while(shellIt.hasNext()){
            MobileDeviceShell shell = shellIt.next();
            // Shells for which this version check returns true are dropped before queueing, so
            // those devices get no command.
            if(VersionUtils.isVersionLessThan("9.3", shell.getOperatingSystemVersion())){
                shellIt.remove();
            }
        }

        MDMHelper.addToQueue(command, shells, 0);
    }

    @Override
    public void enableAll(Set<Integer> mdIds){
        try{
            toggleLock.lock();
            MDMHelper.removeAllPendingEduProfileCommands();
            queueCommands(new InstallProfileCommand(MDMCapableType.iPhone), mdIds);
        }finally{
            toggleLock.unlock();
        }
    }

    /**
     * Does nothing when the id no longer resolves to a device. It also skips the device when an
     * InstallProfile for this profile is already pending, which avoids stacking installs for
     * repeated updates.
     */
    private void process(MobileDeviceIdEntry mobileDeviceIdEntry){

        jamfLog.debug("Determining if edu profile should be sent to device:  " + mobileDeviceIdEntry.getId());

        MobileDevice device = IOSDeviceHelper.getDefaultInstance().getMobileDeviceByID(mobileDeviceIdEntry.getId());

        boolean pending = device == null ? false : MDMHelper.commandIsPending(MDMCommand.InstallProfile, -8, device);

        jamfLog.debug("Device " + ( device == null ? "null" : device.getID()) + " has " + (pending ? "pending" : "no pending") + " commands." );

        if(device != null && !pending){
            queueProfileCommand(device);
        }
    }

    private void queueProfileCommand(MobileDevice device) {

        // Scope is decided by the factory: a null profile means the device is out of scope.
        if(device != null){
            IOSConfigurationProfile profile = educationProfileFactory.createProfile(device);

            // If there is no scoped profile but there is one installed, queue a remove.
            if (profile == null){
                jamfLog.debug("No edu profile in scope. Checking if profile should be removed from " + device.getID() );
                queueRemoveProfileCommand(device);
            } else {
                jamfLog.debug("Edu profile is in scope. Determining if command should be sent to " + device.getID() );
                // A scoped profile without a com.apple.education payload is logged and ignored, so
                // nothing is queued for that device.
                Education education = (Education) profile.getPayloadByType("com.apple.education");
                if ( education == null ){
                    jamfLog.error("Invalid edu profile for device " + device.getId());
                    return;
                }

                // Queue an install when the requested hash differs from the current one.
                queueInstallProfileCommand(device, education);
            }
        }
    }

    private void queueInstallProfileCommand(MobileDevice device, Education education) {
        String newHash = education.buildHash();
        // If the lookup returns null, for example because no hash was ever recorded, equals is
        // false and an install is queued.
        String currentHash = educationLookupService.lookupHashForDevice(device);

        jamfLog.debug("Current edu profile hash: " + currentHash +  ", New edu profile hash: " + newHash + " for " + device.getID());

        boolean hashMatch = newHash.equals(currentHash);
        if (!hashMatch){
            jamfLog.debug("Hashes do not match for device. Queuing edu profile install for " + device.getID());
            InstallProfileCommand installProfile = new InstallProfileCommand(MDMCapableType.iPhone);
            installProfile.setProfileID(-8);
            installProfile.setProfileUDID("com.pelreren.education");
            installProfile.addDevice(device);
            // The new hash is stored on the command attributes together with the install.
            installProfile.getCommandAttributes().setEduHash(newHash);
            // The command is built for this single device and then inserted directly. It does not
            // go through MDMHelper.addToQueue like the bulk path.
            AbstractCommand installProfileCommand = CommandFactory.createCommand(MDMCapableType.iPhone, installProfile, MDMCommand.InstallProfile, device.getId(), -1);
            CommandFactory.insertCommand(installProfileCommand, null);
        } else { // nothing to do because the payload already matches
            jamfLog.debug("Hashes match. Doing nothing for " + device.getID());
        }
    }

    private void queueRemoveProfileCommand(MobileDevice device) {
        if (device != null){
            // Removal is only queued when the device reports the profile as installed. One
            // RemoveProfile is inserted for each matching entry in the device's installed list.
            for(MobileDeviceInstalledProfile installedProfile : device.getInstalledConfigurationProfiles()){
                if (installedProfile.getIdentifier().equals("com.pelreren.education.Profile")){
                    jamfLog.debug("Queueing up edu RemoveProfile for " + device.getID());
                    RemoveProfileCommand removeProfile = new RemoveProfileCommand(MDMCapableType.iPhone);
                    removeProfile.setProfileID(-8);
                    removeProfile.setProfileUDID("com.pelreren.education");
                    removeProfile.addDevice(device);
                    AbstractCommand removeProfileCommand = CommandFactory.createCommand(MDMCapableType.iPhone, removeProfile, MDMCommand.RemoveProfile, device.getId(), -1);
                    CommandFactory.insertCommand(removeProfileCommand, null);
                }
            }
        }
    }

    /**
     * Delayed queue entry for a device id; equality and hashCode are based on the id only.
     */
    private static class MobileDeviceIdEntry implements Delayed {
        private int id;
        private long delay;

        MobileDeviceIdEntry(int id, long delay){
            this.id = id;
            // Stores an absolute due time: created at time t with a 10000 ms delay, the entry is
            // due at t+10000.
            this.delay = System.currentTimeMillis() + delay;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // Remaining time can be negative once the entry is overdue; at t+4000 this returns
            // 6000 ms.
            long diff = delay - System.currentTimeMillis();
            return unit.convert(diff, TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Delayed o) {
            // Orders entries by remaining time, so the entry that is due soonest sorts first.
            long myDelay = getDelay(TimeUnit.MILLISECONDS);
            long theirDelay = o.getDelay(TimeUnit.MILLISECONDS);
            if(myDelay < theirDelay){
                return -1;
            }
            if(myDelay > theirDelay){
                return 1;
            }
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MobileDeviceIdEntry that = (MobileDeviceIdEntry) o;

            // Only the id is compared, so two entries for the same device with different due times
            // count as equal.
            return id == that.id;

        }

        @Override
        public int hashCode() {
            return id;
        }

    }

}
