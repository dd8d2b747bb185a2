/*
 * Has MapStruct generate a Spring bean that maps HclSettings between its CRUD, core and entity
 * forms. It uses HclCustomValueMapper for the string-encoded fields. Entity ids are Integer, while
 * the other forms use -1 when the entity id is null.
 */
package com.pelreren.jss.service.mappers;

import com.pelreren.jss.dal.entity.HclSettingsEntity;
import com.pelreren.jss.objects.jsam.healthcarelistener.HclSettings;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper(componentModel = "spring",uses = HclCustomValueMapper.class)
public interface HclSettingsMapper extends GenericCoreCrudMapper<HclSettings, com.pelreren.jss.core.objects.HclSettings>,
        GenericCoreEntityMapper<com.pelreren.jss.core.objects.HclSettings, HclSettingsEntity>,
        GenericCrudEntityMapper<HclSettings,HclSettingsEntity> {


    /**
     * A null entity id becomes -1, and the core-to-entity and CRUD-to-entity methods turn -1 back
     * into null. CRUD-to-core mapping keeps the id as it is.
     */
    @Override
    @Mapping(target = "id", expression = "java(entity.getId() == null ? -1 : entity.getId())")
    com.pelreren.jss.core.objects.HclSettings entityToCore(HclSettingsEntity entity);

    @Override
    @Mapping(target = "id", expression = "java(core.getId() == -1 ? null : core.getId())")
    HclSettingsEntity coreToEntity(com.pelreren.jss.core.objects.HclSettings core);

    @Override
    @Mapping(target = "id", expression = "java(entity.getId() == null ? -1 : entity.getId())")
    HclSettings entityToCrud(HclSettingsEntity entity);

    @Override
    @Mapping(target = "id", expression = "java(crud.getId() == -1 ? null : crud.getId())")
    HclSettingsEntity crudToEntity(HclSettings crud);

}
