/*
 * Converts a stored StartupMessageEntity into a StartupMessage, returning null for a null entity
 * and otherwise copying the id, language code and description onto a fresh object.
 */
package com.pelreren.jss.objects.startupmessages;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.StartupMessageEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class StartupMessageEntityToStartupMessageTransformer implements Function<StartupMessageEntity, StartupMessage> {

    @Override
    @Nullable
    public StartupMessage apply(@Nullable StartupMessageEntity startupMessageEntity) {
        if (startupMessageEntity == null) {
            return null;
        }

        // The no-argument constructor runs init, so the result carries the usual privilege and
        // display names.
        StartupMessage startupMessage = new StartupMessage();

        // A null entity ID is represented as -1 on the CRUD object
        Integer id = startupMessageEntity.getId();
        startupMessage.setID(id == null ? -1 : id);

        startupMessage.setLanguageCode(startupMessageEntity.getLanguageCode());
        startupMessage.setDescription(startupMessageEntity.getDescription());

        return startupMessage;
    }
}
