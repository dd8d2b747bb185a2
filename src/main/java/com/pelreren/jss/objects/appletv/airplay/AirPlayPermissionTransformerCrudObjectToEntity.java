/*
 * Converts an AirPlay permission object into its database entity, copying the display name, the
 * mapping field's numeric code and both flags; a null object yields null.
 */
package com.pelreren.jss.objects.appletv.airplay;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.AirPlayPermissionEntity;

import org.springframework.stereotype.Component;

@Component
class AirPlayPermissionTransformerCrudObjectToEntity implements Function<AirPlayPermission, AirPlayPermissionEntity> {

    @Override
    public AirPlayPermissionEntity apply(AirPlayPermission object) {
        if (object == null) {
            return null;
        }
        AirPlayPermissionEntity entity = new AirPlayPermissionEntity();

        Integer id = object.getID();
        // An ID of -1 is stored as no ID on the entity, so an ID of 5 stays 5 while -1 becomes
        // null.
        entity.setId(id == -1 ? null : id);
        entity.setDisplayName(object.getDisplayName());
        // Stores the enum's numeric code, such as 0 for Room or -1 for None.
        entity.setMappingField(object.getMappingField().getValue());
        entity.setRestrictDestinations(object.isRestrictDestination());
        entity.setAutomatePasswords(object.isAutomatePasswords());

        return entity;
    }

}
