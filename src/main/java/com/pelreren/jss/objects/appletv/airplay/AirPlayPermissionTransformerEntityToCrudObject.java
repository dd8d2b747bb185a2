/*
 * Converts a stored AirPlay permission entity back into its object, reversing the object-to-entity
 * transformer; a null entity yields null.
 */
package com.pelreren.jss.objects.appletv.airplay;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.AirPlayPermissionEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
class AirPlayPermissionTransformerEntityToCrudObject implements Function<AirPlayPermissionEntity, AirPlayPermission> {

    @Override
    @Nullable
    public AirPlayPermission apply(AirPlayPermissionEntity entity) {
        if (entity == null) {
            return null;
        }

        AirPlayPermission obj = new AirPlayPermission();

        Integer id = entity.getId();
        // Skipped on a null ID so the object keeps the ID it starts with, matching the other
        // direction, which turns -1 into null.
        if (id != null) {
            obj.setID(id);
        }
        obj.setDisplayName(entity.getDisplayName());
        // MappingField.of turns 0 into Room and any code it does not know into None.
        obj.setMappingField(MappingField.of(entity.getMappingField()));
        obj.setRestrictDestination(entity.getRestrictDestinations());
        obj.setAutomatePasswords(entity.getAutomatePasswords());

        return obj;
    }

}
