/*
 * Builds the AirPlay configuration profile for one mobile device. For each AirPlay permission, it
 * finds the Apple TVs mapped to the device through that permission's mapping field. For each of
 * those TVs, it adds the TV's password entry, its whitelist entry, or both, to a single AirPlay
 * payload, depending on the permission's two flags. The payload is attached to the base profile
 * only when at least one TV matched; otherwise the method returns null.
 */
package com.pelreren.jss.objects.appletv.airplay;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.mdm.ipcu.payloads.AirPlay;
import com.pelreren.jss.objects.appletv.AppleTV;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AirPlayProfileFactory {
    private final Logger jamfLog = Logger.getLogger(AirPlayProfileFactory.class);

    @Autowired
    private AirPlayPermissionMappingCalculator airPlayPermissionMappingCalculator;

    @Autowired
    private AirPlayBaseConfigProfile airPlayBaseConfigProfile;

    @Autowired
    private AirPlayPermissionHelper airPlayPermissionHelper;

    AirPlayProfileFactory() {
    }

    public IOSConfigurationProfile createProfile(MobileDeviceShell mobileDevice) {
        AirPlay payload = null;
        for (AirPlayPermission p : airPlayPermissionHelper.getAirPlayPermissions()) {
            Collection<Integer> appleTVIds = airPlayPermissionMappingCalculator
                    .calculateMappingFromMobileDeviceToAppleTVs(mobileDevice.getID(), p.getMappingField());
            List<AppleTV> appleTVs = AppleTVHelper.getInstance().getDevices(appleTVIds);
            for (AppleTV tv : appleTVs) {
                // Created lazily, so a device that matches no Apple TV under any permission ends
                // up with no payload and a null result below.
                if (payload == null) {
                    payload = new AirPlay();
                }

                if (p.isAutomatePasswords()) {
                    payload.addPasswords(tv.getName(), tv.getDeviceID(), tv.getPassword());
                }

                if (p.isRestrictDestination()) {
                    payload.addWhitelist(tv.getDeviceID());
                }
            }
        }
        if (payload != null) {
            IOSConfigurationProfile profile = airPlayBaseConfigProfile.get();
            // If adding the payload fails, the exception is logged and the base profile is still
            // returned rather than null.
            try {
                profile.getPayloads().addPayload(payload);
            } catch (ConfigurationProfileException e) {
                jamfLog.error(e);
            }
            return profile;
        } else {
            return null;
        }
    }


}
