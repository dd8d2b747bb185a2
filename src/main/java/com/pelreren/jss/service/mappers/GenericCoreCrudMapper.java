/*
 * Declares a two-way conversion between a CRUD-layer type and a core type, for single objects and
 * for lists. MapStruct generates the bodies, and the list methods return an empty list instead of
 * null when given null.
 */
package com.pelreren.jss.service.mappers;

import com.pelreren.jss.objects.CRUDObject;

import java.util.List;

import org.mapstruct.IterableMapping;
import org.mapstruct.NullValueMappingStrategy;

public interface GenericCoreCrudMapper<CRUD extends CRUDObject, CORE> {

    CORE crudToCore(CRUD crud);

    CRUD coreToCrud(CORE core);

    @IterableMapping(nullValueMappingStrategy = NullValueMappingStrategy.RETURN_DEFAULT )
    List<CORE> crudListToCoreList(List<CRUD> crud);

    @IterableMapping(nullValueMappingStrategy = NullValueMappingStrategy.RETURN_DEFAULT)
    List<CRUD> coreListToCrudList(List<CORE> core);
}
