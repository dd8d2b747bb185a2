/*
 * Maps one row of departments, holding only a database-assigned id and a name.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A department name.
 */
@Entity
@Table(name = "departments")
public class DepartmentEntity extends AbstractEntity
{
    private static final long serialVersionUID = 1L;

    /**
     * Null until the entity is inserted, when the identity column supplies the value.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "department_id")
    private Integer id;

    @Column(name = "name")
    private String name;

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        // The name kept is the value returned by checkStringForUnicodeCompliance, not necessarily
        // the argument.
        this.name = checkStringForUnicodeCompliance(name);
    }
}
