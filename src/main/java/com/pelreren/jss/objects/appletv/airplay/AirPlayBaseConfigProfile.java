/*
 * Builds a new hidden AirPlay configuration profile on each call to get(), with a fixed name, ID,
 * identifier and UUID.
 */
package com.pelreren.jss.objects.appletv.airplay;

import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;

import org.springframework.stereotype.Component;

/**
 * Creates the hidden base AirPlay IOSConfigurationProfile object.
 */
@Component
class AirPlayBaseConfigProfile {
    
    IOSConfigurationProfile get() {
        final IOSConfigurationProfile profile = new IOSConfigurationProfile();
        
        // The payload identifier and UUID repeat the pair set on the profile itself below, so both
        // levels carry the same values.
        profile.getPayloads().setPayloadIdentifier("com.pelreren.airplay");
        profile.getPayloads().setPayloadUUID("00000000-0000-0000-A000-4A414D46000F");
        profile.getPayloads().setPayloadDisplayName("AirPlay");
        profile.setIsHiddenProfile(true);
        profile.setName("AirPlay");
        profile.setID(-11);
        profile.setPayloadIdentifier("com.pelreren.airplay");
        profile.setPayloadUUID("00000000-0000-0000-A000-4A414D46000F");
        
        return profile;
    }

}
