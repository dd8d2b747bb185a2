/*
 * Maps one row of the airplay_permissions table to a JPA entity whose fields are read and written
 * directly, because the mapping annotations sit on the fields. The id is filled in by the database
 * on insert, and the string setter stores the result of checkStringForUnicodeCompliance from
 * AbstractEntity rather than its raw argument.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An AirPlay permission: which inventory field pairs mobile devices with Apple TVs.
 */
@Entity
@Table(name = "airplay_permissions")
public class AirPlayPermissionEntity extends AbstractEntity
{
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "airplay_permission_id")
    private Integer id;

    @Column(name = "display_name")
    private String displayName;

    /**
     * Kept as a primitive int, so a permission whose mapping field was never set is stored as 0.
     */
    @Column(name = "mapping_field")
    private int mappingField;

    @Column(name = "restrict_destinations")
    private boolean restrictDestinations;

    @Column(name = "automate_passwords")
    private boolean automatePasswords;

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        // getDisplayName returns what checkStringForUnicodeCompliance produced, which may differ
        // from the string passed here.
        this.displayName = checkStringForUnicodeCompliance(displayName);
    }

    public int getMappingField()
    {
        return mappingField;
    }

    public void setMappingField(int mappingField)
    {
        this.mappingField = mappingField;
    }

    public boolean getRestrictDestinations()
    {
        return restrictDestinations;
    }

    public void setRestrictDestinations(boolean restrictDestinations)
    {
        this.restrictDestinations = restrictDestinations;
    }

    public boolean getAutomatePasswords()
    {
        return automatePasswords;
    }

    public void setAutomatePasswords(boolean automatePasswords)
    {
        this.automatePasswords = automatePasswords;
    }
}
