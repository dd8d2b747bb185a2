/*
 * Converts a stored LpsConnectionSettingsEntity into an LpsConnectionSettings, as a Guava Function
 * so it can be used in list transforms. Each entity field is copied through the target's
 * null-checking constructor or setters.
 */
package com.pelreren.jss.objects.jsam.lpsserversettings;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.LpsConnectionSettingsEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class LpsConnectionSettingsEntityToLpsConnectionSettingsTransformer implements Function<LpsConnectionSettingsEntity, LpsConnectionSettings> {

    @Nullable
    @Override
    public LpsConnectionSettings apply(LpsConnectionSettingsEntity lpsConnectionSettingsEntity) {
        // A null entity maps to null, as the @Nullable return allows.
        if (lpsConnectionSettingsEntity == null) {
            return null;
        }
        // Through this constructor and the setters below, a null id or a null value in any copied
        // field throws NullPointerException, so the entity must be fully populated.
        LpsConnectionSettings lpsConnectionSettings = new LpsConnectionSettings(lpsConnectionSettingsEntity.getId());
        lpsConnectionSettings.setLpsBindAddress(lpsConnectionSettingsEntity.getLpsBindAddress());
        lpsConnectionSettings.setLpsBindPort(lpsConnectionSettingsEntity.getLpsBindPort());
        lpsConnectionSettings.setLdapServerAddress(lpsConnectionSettingsEntity.getLdapServerAddress());
        lpsConnectionSettings.setLdapServerPort(lpsConnectionSettingsEntity.getLdapServerPort());
        lpsConnectionSettings.setLdaps(lpsConnectionSettingsEntity.isLdaps());

        return lpsConnectionSettings;
    }
}
