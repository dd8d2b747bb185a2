/*
 * Converts a StartupMessage into a StartupMessageEntity for saving, returning null for null input
 * and otherwise copying the id, language code and description.
 */
package com.pelreren.jss.objects.startupmessages;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.StartupMessageEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class StartupMessageToStartupMessageEntityTransformer implements Function<StartupMessage, StartupMessageEntity> {

    @Override
    @Nullable
    public StartupMessageEntity apply(@Nullable StartupMessage startupMessage) {
        if (startupMessage == null) {
            return null;
        }

        StartupMessageEntity startupMessageEntity = new StartupMessageEntity();
        Integer id = startupMessage.getID();
        // The unsaved marker -1 becomes a null id and any other id is kept: 7 stays 7, while -1
        // becomes null.
        startupMessageEntity.setId(id == -1 ? null : id);
        startupMessageEntity.setLanguageCode(startupMessage.getLanguageCode());
        startupMessageEntity.setDescription(startupMessage.getDescription());

        return startupMessageEntity;
    }
}
