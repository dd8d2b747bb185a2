/*
 * Implements the building conversions field by field. Each single-object method returns null for a
 * null argument; otherwise it builds a new target and copies the name, both street address lines,
 * city, state/province, zip/postal code, country and ID. Each collection method loops over its
 * input, passes every element to the matching single-object method and gathers the results in a
 * new ArrayList. Element order therefore follows the input's iteration order, and null elements
 * become null entries. Only the entity conversions translate IDs.
 */
package com.pelreren.jss.service.mappers;

import com.pelreren.jss.dal.entity.BuildingEntity;
import com.pelreren.jss.objects.building.Building;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BuildingMapperImpl implements BuildingMapper
{

  /**
   * Core-to-crud passes the ID through unchanged; unlike the entity path, no -1 translation
   * happens here.
   */
  @Override
  public Building toBuildingCrudObject(com.pelreren.jss.core.objects.Building building)
  {
    if (building == null)
    {
      return null;
    }

    Building building1 = new Building();

  building1.setID(building.getID() );
  building1.setName( building.getName() );
  building1.setStreetAddress1( building.getStreetAddress1() );
  building1.setStreetAddress2( building.getStreetAddress2() );
  building1.setCity( building.getCity() );
  building1.setStateProvince( building.getStateProvince() );
  building1.setZipPostalCode( building.getZipPostalCode() );
  building1.setCountry( building.getCountry() );

    return building1;
  }

  @Override
  public com.pelreren.jss.core.objects.Building toBuildingCoreObject(Building building)
  {
    if (building == null)
    {
      return null;
    }

    com.pelreren.jss.core.objects.Building building1 = new com.pelreren.jss.core.objects.Building();

  building1.setID(building.getID() );
  building1.setName( building.getName() );
  building1.setStreetAddress1( building.getStreetAddress1() );
  building1.setStreetAddress2( building.getStreetAddress2() );
  building1.setCity( building.getCity() );
  building1.setStateProvince( building.getStateProvince() );
  building1.setZipPostalCode( building.getZipPostalCode() );
  building1.setCountry( building.getCountry() );

    return building1;
  }

  @Override
  public List<com.pelreren.jss.core.objects.Building> toBuildingCoreObjects(List<Building> buildings)
  {
    // A null list yields null rather than an empty list, so callers have to handle both.
    if (buildings == null)
    {
      return null;
    }

    List<com.pelreren.jss.core.objects.Building> list = new ArrayList<com.pelreren.jss.core.objects.Building>();
    for (Building building : buildings)
    {
      list.add(toBuildingCoreObject(building));
    }

    return list;
  }

  @Override
  public Building toBuildingCrudObject(BuildingEntity buildingEntity)
  {
    if (buildingEntity == null)
    {
      return null;
    }

    Building building = new Building();

    building.setName(buildingEntity.getName());
    building.setStreetAddress1(buildingEntity.getStreetAddress1());
    building.setStreetAddress2(buildingEntity.getStreetAddress2());
    building.setCity(buildingEntity.getCity());
    building.setStateProvince(buildingEntity.getStateProvince());
    building.setZipPostalCode(buildingEntity.getZipPostalCode());
    building.setCountry(buildingEntity.getCountry());
    // The entity's nullable id maps to -1 in the crud object: id 42 stays 42, and null becomes -1.
    building.setID(buildingEntity.getId() == null ? -1 : buildingEntity.getId());

    return building;
  }

  @Override
  public BuildingEntity toBuildingEntity(Building building)
  {
    if (building == null)
    {
      return null;
    }

    BuildingEntity buildingEntity = new BuildingEntity();

    buildingEntity.setName(building.getName());
    buildingEntity.setStreetAddress2(building.getStreetAddress2());
    buildingEntity.setStreetAddress1(building.getStreetAddress1());
    buildingEntity.setCity(building.getCity());
    buildingEntity.setStateProvince(building.getStateProvince());
    buildingEntity.setZipPostalCode(building.getZipPostalCode());
    buildingEntity.setCountry(building.getCountry());
    // This is the inverse of the entity-to-crud rule: a crud ID of -1 becomes a null id and any
    // other value is copied, so a round trip through both methods keeps the ID.
    buildingEntity.setId(building.getID() == -1 ? null :  building.getID());

    return buildingEntity;
  }

  @Override
  public Collection<Building> toBuildingCrudObjects(Collection<BuildingEntity> buildings)
  {
    if (buildings == null)
    {
      return null;
    }

    // The result is an ArrayList behind the Collection type, so duplicates are kept and its size
    // matches the input's.
    Collection<Building> collection = new ArrayList<Building>();
    for (BuildingEntity buildingEntity : buildings)
    {
      collection.add(toBuildingCrudObject(buildingEntity));
    }

    return collection;
  }

  @Override
  public Collection<BuildingEntity> toBuildingEntities(Collection<Building> buildings)
  {
    if (buildings == null)
    {
      return null;
    }

    // Each element goes through toBuildingEntity, so an ID of -1 becomes a null id one element at
    // a time.
    Collection<BuildingEntity> collection = new ArrayList<BuildingEntity>();
    for (Building building : buildings)
    {
      collection.add(toBuildingEntity(building));
    }

    return collection;
  }
}
