/*
 * Converts a stored AirPlay permission mapping row into its in-memory object, copying the Apple TV
 * ID and mobile device ID; a null entity yields null.
 */
package com.pelreren.jss.objects.appletv.airplay;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.AirPlayPermissionMappingEntity;

import org.springframework.stereotype.Component;

@Component
class AirPlayPermissionMappingTransformerEntityToCrudObject implements Function<AirPlayPermissionMappingEntity, AirPlayPermissionMapping> {

    @Override
    public AirPlayPermissionMapping apply(AirPlayPermissionMappingEntity entity) {
        if (entity == null) {
            return null;
        }

        AirPlayPermissionMapping object = new AirPlayPermissionMapping();

        Integer id = entity.getId();
        // A null ID is skipped, leaving the object's starting ID in place.
        if (id != null) {
            object.setId(id);
        }

        object.setAppleTVId(entity.getAppleTVId());
        object.setMobileDeviceId(entity.getMobileDeviceId());

        return object;
    }
}
