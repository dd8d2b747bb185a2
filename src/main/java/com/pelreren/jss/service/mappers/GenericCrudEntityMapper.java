/*
 * Declares a two-way conversion between a CRUD-layer type and a persistence entity, for single
 * objects and for lists. MapStruct supplies the bodies, and RETURN_DEFAULT makes both list methods
 * give back an empty list whenever the input list is null.
 */
package com.pelreren.jss.service.mappers;

import com.pelreren.jss.dal.entity.AbstractEntity;
import com.pelreren.jss.objects.CRUDObject;

import java.util.List;

import org.mapstruct.IterableMapping;
import org.mapstruct.NullValueMappingStrategy;

public interface GenericCrudEntityMapper<CRUD extends CRUDObject,ENTITY extends AbstractEntity> {

    CRUD entityToCrud(ENTITY entity);

    ENTITY crudToEntity(CRUD crud);

    @IterableMapping(nullValueMappingStrategy = NullValueMappingStrategy.RETURN_DEFAULT)
    List<CRUD> entityListToCrudList(List<ENTITY> entities);

    @IterableMapping(nullValueMappingStrategy = NullValueMappingStrategy.RETURN_DEFAULT)
    List<ENTITY> crudListToEntityList(List<CRUD> cruds);

}
