/*
 * Declares a two-way conversion between a core type and a persistence entity, for single objects
 * and for lists. MapStruct generates the implementations, and RETURN_DEFAULT makes either list
 * method return an empty list, not null, for a null input list.
 */
package com.pelreren.jss.service.mappers;

import com.pelreren.jss.dal.entity.AbstractEntity;

import java.util.List;

import org.mapstruct.IterableMapping;
import org.mapstruct.NullValueMappingStrategy;

public interface GenericCoreEntityMapper<CORE,ENTITY extends AbstractEntity> {

    CORE entityToCore(ENTITY entity);

    ENTITY coreToEntity(CORE core);

    @IterableMapping(nullValueMappingStrategy = NullValueMappingStrategy.RETURN_DEFAULT)
    List<CORE> entityListToCoreList(List<ENTITY> entity);

    @IterableMapping(nullValueMappingStrategy = NullValueMappingStrategy.RETURN_DEFAULT)
    List<ENTITY> coreListToEntityList(List<CORE> core);
}
