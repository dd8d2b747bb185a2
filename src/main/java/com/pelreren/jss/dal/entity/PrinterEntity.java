/*
 * Maps one row of printers: a database-assigned id and a name.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A printer, identified by name.
 */
@Entity
@Table(name = "printers")
public class PrinterEntity extends AbstractEntity
{
    private static final long serialVersionUID = 1L;

    /**
     * Null before insert; the identity column fills it when the row is written.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "printer_id")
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
        // Keeps the value returned by checkStringForUnicodeCompliance, so getName can differ from
        // the argument given.
        this.name = checkStringForUnicodeCompliance(name);
    }
}
