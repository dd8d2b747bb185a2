/*
 * Recomputes group membership for mobile devices after a group's members change, then refreshes
 * the items scoped to each device. A task built for one group loads the added and removed devices
 * by ID and passes them to the group's notification, email and wallpaper steps. It then runs
 * recalculateGroups for those devices against the group's child groups. recalculateGroups compares
 * each device's stored group IDs with a copy that recalculateDeviceMembershipRecursively edits,
 * and records the differences. It sends the notifications once, after every device has been
 * handled.
 */
package com.pelreren.jss.objects.mobiledevicegroup;

import com.pelreren.jss.objects.appletv.AppleTV;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.threading.PriorityRunnable;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class MobileDeviceGroupScopeCalculator extends PriorityRunnable {

    private final static Logger jamfLog = Logger.getLogger( MobileDeviceGroupScopeCalculator.class );

    private MobileDeviceGroup mobileDeviceGroup;
    private Collection<Integer> addedIDs;
    private Collection<Integer> removedIDs;

    public MobileDeviceGroupScopeCalculator(MobileDeviceGroup mobileDeviceGroup, Collection<Integer> addedIDs, Collection<Integer> removedIDs) {

        this.mobileDeviceGroup = mobileDeviceGroup;
        this.addedIDs = addedIDs;
        this.removedIDs = removedIDs;

    }

    @Override
    public void run () {

        jamfLog.debug( "Recalculating scope for mobile device group: " + mobileDeviceGroup.getName() );
        updateDeviceMemberships();
    }

    /**
     * The group steps run first, with the freshly loaded devices; only the added devices receive
     * the wallpaper command.
     */
    public void updateDeviceMemberships() {

        List<MobileDevice> added = MobileDeviceHelper.getDefaultInstance().getDevices( addedIDs );
        List<MobileDevice> removed = MobileDeviceHelper.getDefaultInstance().getDevices( removedIDs );

        mobileDeviceGroup.notifyMembershipChanged( added, removed );
        mobileDeviceGroup.sendEmailNotification( added, removed );
        mobileDeviceGroup.sendWallpaperCommand( added );

        // Added and removed devices are merged into one list so each is checked again against the
        // child groups; a device in both lists is processed twice.
        Collection<MobileDevice> devices = new LinkedList<>( added );
        devices.addAll( removed );

        recalculateGroups( mobileDeviceGroup.getChildGroups(), devices );
    }

    /**
     * Checks the given devices against every smart group that the Spring-managed helper returns,
     * rather than against one group's children.
     */
    public static void recalculateSmartGroups( Collection<MobileDevice> devices ){

        IMobileDeviceGroupHelper mobileDeviceGroupHelper = SpringBridge.beans().getSmartMobileDeviceGroupHelper();
        recalculateGroups(mobileDeviceGroupHelper.getSmartMobileDeviceGroups(), devices);
    }

    public static void recalculateGroups( Collection<MobileDeviceGroup> groups, Collection<MobileDevice> devices ) {

        MobileDeviceGroup.GroupMembershipChanges membershipChanges = new MobileDeviceGroup.GroupMembershipChanges();

        for (MobileDevice device : devices) {

            Set<Integer> initialMembership = MobileDeviceGroupHelper.getMobileDeviceGroupIDsByMobileDeviceID( device.getID() );
            // Works on a copy so that initialMembership keeps the before-state that
            // calculateChanges compares against; editing it in place would hide every change.
            Set<Integer> groupMembership = new HashSet<>(initialMembership);

            MobileDeviceGroup.recalculateDeviceMembershipRecursively( groups, device, groupMembership );
            membershipChanges.calculateChanges( device, initialMembership, groupMembership );

            // Only iOS devices and Apple TVs get scoped items refreshed, and they get them even
            // when their membership did not change; other device types only have their changes
            // recorded.
            if ( device instanceof MobileIOSDevice ) {
                MobileIOSDevice iosDevice = (MobileIOSDevice) device;

                MobileIOSDeviceHelper.recalculateConfigurationProfiles( iosDevice );
                MobileIOSDeviceHelper.recalculateManagedApplications( iosDevice );
                MobileIOSDeviceHelper.recalculateManagedEBooks( iosDevice );
            } else if ( device instanceof  AppleTV ) {
                AppleTV iosDevice = (AppleTV) device;

                AppleTVHelper.recalculateConfigurationProfiles( iosDevice );
            }
        }

        // Runs once after the loop, so membershipChanges covers the whole batch of devices.
        membershipChanges.sendNotifications();
    }
}
