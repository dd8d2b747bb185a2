/*
 * Converts an AirPlayPermissionMapping into a new entity by copying its id, Apple TV ID and device
 * ID. A null input gives null.
 */
package com.pelreren.jss.objects.appletv.airplay;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.AirPlayPermissionMappingEntity;

import org.springframework.stereotype.Component;

@Component
class AirPlayPermissionMappingTransformerCrudObjectToEntity implements Function<AirPlayPermissionMapping, AirPlayPermissionMappingEntity> {

    @Override
    public AirPlayPermissionMappingEntity apply(final AirPlayPermissionMapping object) {
        if (object == null) {
            return null;
        }

        final AirPlayPermissionMappingEntity entity = new AirPlayPermissionMappingEntity();

        final Integer id = object.getId();
        // The default id of -1 becomes null, so the entity carries no id.
        entity.setId(id == -1 ? null : id);
        entity.setAppleTVId(object.getAppleTVId());
        entity.setMobileDeviceId(object.getMobileDeviceId());

        return entity;
    }
}
