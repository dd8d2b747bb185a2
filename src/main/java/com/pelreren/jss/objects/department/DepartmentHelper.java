/*
 * Persists Department objects through the autowired DepartmentRepository, converting in each
 * direction with toEntity and toDepartment. The create, read, update and delete overrides are the
 * storage steps behind CRUDHelper. Create copies the generated id back onto the department, while
 * update and delete first look up the stored entity and return false when the id has no row.
 */
package com.pelreren.jss.objects.department;

import com.pelreren.jss.dal.entity.DepartmentEntity;
import com.pelreren.jss.dal.repository.DepartmentRepository;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stores departments through DepartmentRepository.
 */
@Component
public class DepartmentHelper extends CRUDHelper<Department>
{
    @Autowired
    private DepartmentRepository departmentRepository;

    public DepartmentHelper()
    {
        super(new Department());
    }

    @Override
    protected boolean create(Department department)
    {
        DepartmentEntity saved = departmentRepository.save(toEntity(department));
        // Copies the id the repository gave the saved entity back onto the department, so later
        // update and delete calls find the row instead of seeing -1.
        department.setID(saved.getId());
        return true;
    }

    @Override
    protected Department read(int id)
    {
        // findOne yields null for an unknown id, and toDepartment passes that on as null.
        return toDepartment(departmentRepository.findOne(id));
    }

    /**
     * Evicts the cache entries of the stored row first, so the old name key does not outlive a
     * rename.
     */
    @Override
    protected boolean update(Department department)
    {
        DepartmentEntity old = departmentRepository.findOne(department.getID());
        if (old == null)
        {
            return false;
        }
        departmentRepository.evictCacheItem(old);
        departmentRepository.save(toEntity(department));
        return true;
    }

    @Override
    protected boolean delete(Department department)
    {
        DepartmentEntity entity = departmentRepository.findOne(department.getID());
        if (entity == null)
        {
            return false;
        }
        departmentRepository.delete(entity);
        return true;
    }

    /**
     * Takes the ID as a request parameter string; a missing or non-numeric ID gives null.
     */
    public Department getDepartmentByID(String id)
    {
        // isDigits is false for null, empty text, a minus sign or a decimal point, so "12" reads
        // department 12 while "-1" or "1.5" give null.
        if (!NumberUtils.isDigits(id))
        {
            return null;
        }
        return read(Integer.parseInt(id));
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        List<FreqWrapper> metrics = new ArrayList<>();
        // Reports a single entry, the total department count, under the class's simple name with
        // an empty second field.
        metrics.add(new FreqWrapper(Department.class.getSimpleName(), "", (int) departmentRepository.count()));
        return metrics;
    }

    private static DepartmentEntity toEntity(Department department)
    {
        DepartmentEntity entity = new DepartmentEntity();
        // -1 becomes a null id so that the save in create lets the repository assign the id; any
        // other id addresses the existing row.
        entity.setId(department.getID() == -1 ? null : department.getID());
        entity.setName(department.getName());
        return entity;
    }

    private static Department toDepartment(DepartmentEntity entity)
    {
        if (entity == null)
        {
            return null;
        }
        Department department = new Department();
        department.setID(entity.getId());
        department.setName(entity.getName());
        return department;
    }
}
