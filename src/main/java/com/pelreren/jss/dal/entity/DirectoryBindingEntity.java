/*
 * Maps one row of directory_bindings with name, type and domain as free strings; each setter
 * stores the result of checkStringForUnicodeCompliance rather than its argument.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A directory binding to a domain, identified by name and grouped by type.
 */
@Entity
@Table(name = "directory_bindings")
public class DirectoryBindingEntity extends AbstractEntity
{
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "directory_binding_id")
    private Integer id;

    @Column(name = "name")
    private String name;

    /**
     * Free text, not an enum, so any value is accepted here and the set of valid types is left to
     * callers.
     */
    @Column(name = "type")
    private String type;

    /**
     * Stored as given after the check; no domain name format is enforced in this class.
     */
    @Column(name = "domain")
    private String domain;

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
        this.name = checkStringForUnicodeCompliance(name);
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = checkStringForUnicodeCompliance(type);
    }

    public String getDomain()
    {
        return domain;
    }

    public void setDomain(String domain)
    {
        this.domain = checkStringForUnicodeCompliance(domain);
    }
}
