/*
 * Declares the building conversions between the core object, the crud object and the database
 * entity, and MapStruct supplies the implementation. The ID is the only property given explicit
 * mappings.
 */
package com.pelreren.jss.service.mappers;

import com.pelreren.jss.dal.entity.BuildingEntity;
import com.pelreren.jss.objects.building.Building;

import java.util.Collection;
import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface BuildingMapper
{

  BuildingMapper INSTANCE = Mappers.getMapper(BuildingMapper.class);

  @Mappings({
      @Mapping(source = "ID", target = "ID")
  })
  Building toBuildingCrudObject(com.pelreren.jss.core.objects.Building building);

  @Mappings({
      @Mapping(source = "ID", target = "ID")
  })
  com.pelreren.jss.core.objects.Building toBuildingCoreObject(Building building);

  List<com.pelreren.jss.core.objects.Building> toBuildingCoreObjects(List<Building> buildings);

  /**
   * A missing entity ID becomes -1 in the crud object; for example, an entity whose id is null
   * yields a building with ID -1.
   */
  @Mapping(target = "ID", expression = "java(buildingEntity.getId() == null ? -1 : buildingEntity.getId())")
  Building toBuildingCrudObject(BuildingEntity buildingEntity);

  /**
   * Reverses the rule above: an ID of -1 becomes a null entity id and any other ID is copied, so
   * null → -1 → null round-trips.
   */
  @Mapping(target = "id", expression = "java(building.getID() == -1 ? null : building.getID())")
  BuildingEntity toBuildingEntity(Building building);

  Collection<Building> toBuildingCrudObjects(Collection<BuildingEntity> buildingEntities);

  Collection<BuildingEntity> toBuildingEntities(Collection<Building> buildings);
}
