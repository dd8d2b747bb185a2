/*
 * Gives CRUD access to buildings in core form. Each method converts the core Building to the crud
 * Building with BuildingMapper and calls BuildingHelper, passing the caller's account resolved
 * through the inherited getAccount. Results are then mapped back to core objects. The paged read
 * keeps the helper's total element count so callers can page through the results.
 */
package com.pelreren.jss.service;

import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.Building;
import com.pelreren.jss.core.objects.PagedList;
import com.pelreren.jss.core.objects.Sort;
import com.pelreren.jss.core.service.CrudService;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.service.mappers.BuildingMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("buildingService")
public class BuildingServiceImpl extends CoreServiceImpl implements CrudService<Building>
{
    @Autowired private BuildingHelper buildingHelper;
    /**
     * This holds the same singleton that create also reaches directly as BuildingMapper.INSTANCE.
     */
    private BuildingMapper buildingMapper = BuildingMapper.INSTANCE;

    @Override
    public Building create(Building object, com.pelreren.jss.core.objects.Account account)
    {
        com.pelreren.jss.objects.building.Building building =
                BuildingMapper.INSTANCE.toBuildingCrudObject(object);

        // The helper gets the crud object, and that same object is mapped back afterwards, so
        // values the helper sets on it appear in the returned Building.
        buildingHelper.create(building, getAccount(account));

        return buildingMapper.toBuildingCoreObject(building);
    }

    @Override public PagedList<Building> getAll(int startIndex, int count, List<Sort> sortBy)
    {
        PagedList<com.pelreren.jss.objects.building.Building> crudBuildings = buildingHelper.getBuildings(startIndex, count, sortBy);
        // Only the page contents are mapped; the total element count is copied unchanged from the
        // helper's page.
        return new PagedList<>(buildingMapper.toBuildingCoreObjects(crudBuildings), crudBuildings.getTotalElements());
    }

    @Override public List<Building> getAll()
    {
        return buildingMapper.toBuildingCoreObjects(buildingHelper.getBuildings());
    }

    @Override
    public void update(Building object, com.pelreren.jss.core.objects.Account account)
    {
        buildingHelper.update(buildingMapper.toBuildingCrudObject(object), getAccount(account));
    }

    @Override
    public Building getById(int id, com.pelreren.jss.core.objects.Account account)
    {
        return buildingMapper.toBuildingCoreObject(buildingHelper.read(id, getAccount(account)));
    }

    @Override
    public void delete(Building object, com.pelreren.jss.core.objects.Account account)
    {
        // Delete and update map the incoming core object to a new crud object instead of reading
        // the stored record first.
        buildingHelper.delete(buildingMapper.toBuildingCrudObject(object), getAccount(account));
    }


}
