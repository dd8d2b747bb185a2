/*
 * Bridges Building CRUD objects and BuildingEntity rows. Each write maps the object to an entity
 * with BuildingMapper and saves it through the injected repository, and each read maps entities
 * back. update and delete first load the stored entity by id and report false when none exists,
 * while create copies the saved entity's generated id onto the object. The two getBuildings
 * methods return either every building or one page of buildings with the total count. They
 * translate the project's Sort list into Spring Data orders.
 */
package com.pelreren.jss.objects.building;

import com.pelreren.jss.core.objects.PagedList;
import com.pelreren.jss.core.objects.Sort;
import com.pelreren.jss.dal.entity.BuildingEntity;
import com.pelreren.jss.dal.repository.BuildingRepository;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.service.mappers.BuildingMapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

/**
 * Stores buildings through BuildingRepository; entities and CRUD objects are converted by
 * BuildingMapper.
 */
@Component
public class BuildingHelper extends CRUDHelper<Building>
{
    @Autowired
    private BuildingRepository buildingRepository;

    private final BuildingMapper mapper = BuildingMapper.INSTANCE;

    public BuildingHelper()
    {
        super(new Building());
    }

    @Override
    protected boolean create(Building building)
    {
        BuildingEntity saved = buildingRepository.save(mapper.toBuildingEntity(building));
        // The id generated on save is written back, so the caller's object refers to the new row.
        building.setID(saved.getId());
        return true;
    }

    @Override
    protected Building read(int id)
    {
        return mapper.toBuildingCrudObject(buildingRepository.findOne(id));
    }

    /**
     * The entry cached under the building's stored name is evicted first, so a rename leaves no
     * stale name key behind.
     */
    @Override
    protected boolean update(Building building)
    {
        BuildingEntity old = buildingRepository.findOne(building.getID());
        // With no stored row there is nothing to overwrite, so the eviction and save are skipped
        // and false is returned.
        if (old == null)
        {
            return false;
        }
        buildingRepository.evictCacheItem(old);
        buildingRepository.save(mapper.toBuildingEntity(building));
        return true;
    }

    @Override
    protected boolean delete(Building building)
    {
        // The entity is loaded first so that a missing id gives false instead of a delete with
        // nothing to remove.
        BuildingEntity entity = buildingRepository.findOne(building.getID());
        if (entity == null)
        {
            return false;
        }
        buildingRepository.delete(entity);
        return true;
    }

    /**
     * Takes the ID as a request parameter string; a missing or non-numeric ID gives null.
     */
    public Building getBuildingByID(String id)
    {
        // isDigits rejects null, empty and signed strings. So "12" reads building 12, while "-1"
        // or "abc" return null without a query.
        if (!NumberUtils.isDigits(id))
        {
            return null;
        }
        return read(Integer.parseInt(id));
    }

    public List<Building> getBuildings()
    {
        // The result is copied into a new ArrayList, so callers get a list they can change.
        return new ArrayList<>(mapper.toBuildingCrudObjects(buildingRepository.findAll()));
    }

    /**
     * A negative page number or a non-positive page size returns every building unpaged.
     */
    public PagedList<Building> getBuildings(int pageNumber, int pageSize, List<Sort> sortList)
    {
        List<org.springframework.data.domain.Sort.Order> orders = new ArrayList<>();
        for (Sort s : sortList)
        {
            // Each project Sort becomes one Spring Data order on the same field: descending when
            // isDesc is set, ascending otherwise. The list order gives the sort priority.
            orders.add(new org.springframework.data.domain.Sort.Order(s.isDesc() ? org.springframework.data.domain.Sort.Direction.DESC : org.springframework.data.domain.Sort.Direction.ASC, s.getField()));
        }
        // An empty sort list gives a null Sort, which both repository calls take as no ordering.
        org.springframework.data.domain.Sort sort = orders.isEmpty() ? null : new org.springframework.data.domain.Sort(orders);

        List<BuildingEntity> entities;
        long total;
        // Page numbers are zero-based, so page 2 with size 10 returns buildings 21 to 30 of the
        // sorted order. The total counts all buildings, not just the page.
        if (pageNumber > -1 && pageSize > 0)
        {
            Page<BuildingEntity> page = buildingRepository.findAll(new PageRequest(pageNumber, pageSize, sort));
            entities = page.getContent();
            total = page.getTotalElements();
        }
        else
        {
            entities = buildingRepository.findAll(sort);
            // Without paging, the total is simply the size of the full list.
            total = entities.size();
        }
        PagedList<Building> buildings = new PagedList<>();
        buildings.addAll(mapper.toBuildingCrudObjects(entities));
        buildings.setTotalElements(total);
        return buildings;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        List<FreqWrapper> metrics = new ArrayList<>();
        // A single metric is reported: its count is the number of stored buildings, labelled with
        // the class's simple name and an empty second field.
        metrics.add(new FreqWrapper(Building.class.getSimpleName(), "", (int) buildingRepository.count()));
        return metrics;
    }
}
