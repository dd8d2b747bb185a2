/*
 * Maps one row of the buildings table to a JPA entity read and written through its fields. Each
 * address part is an independent string with no format check beyond the one its setter applies:
 * all seven string setters pass their argument through checkStringForUnicodeCompliance from
 * AbstractEntity and store the result.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A building with its postal address.
 */
@Entity
@Table(name = "buildings")
public class BuildingEntity extends AbstractEntity
{
    private static final long serialVersionUID = 1L;

    /**
     * Integer, so a building not yet inserted has a null id; the database fills it in on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "building_id")
    private Integer id;

    @Column(name = "name")
    private String name;

    @Column(name = "street_address1")
    private String streetAddress1;

    /**
     * Second address line; nothing requires it, and it stays null unless set.
     */
    @Column(name = "street_address2")
    private String streetAddress2;

    @Column(name = "city")
    private String city;

    @Column(name = "state_province")
    private String stateProvince;

    /**
     * Kept as a string, so postal codes with letters or leading zeros, for example "01234", keep
     * their form.
     */
    @Column(name = "zip_postal_code")
    private String zipPostalCode;

    @Column(name = "country")
    private String country;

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

    public String getStreetAddress1()
    {
        return streetAddress1;
    }

    public void setStreetAddress1(String streetAddress1)
    {
        // Storing the checked value means getStreetAddress1 returns the result of the check, not
        // necessarily the string passed in.
        this.streetAddress1 = checkStringForUnicodeCompliance(streetAddress1);
    }

    public String getStreetAddress2()
    {
        return streetAddress2;
    }

    public void setStreetAddress2(String streetAddress2)
    {
        this.streetAddress2 = checkStringForUnicodeCompliance(streetAddress2);
    }

    public String getCity()
    {
        return city;
    }

    public void setCity(String city)
    {
        this.city = checkStringForUnicodeCompliance(city);
    }

    public String getStateProvince()
    {
        return stateProvince;
    }

    public void setStateProvince(String stateProvince)
    {
        this.stateProvince = checkStringForUnicodeCompliance(stateProvince);
    }

    public String getZipPostalCode()
    {
        return zipPostalCode;
    }

    public void setZipPostalCode(String zipPostalCode)
    {
        this.zipPostalCode = checkStringForUnicodeCompliance(zipPostalCode);
    }

    public String getCountry()
    {
        return country;
    }

    public void setCountry(String country)
    {
        this.country = checkStringForUnicodeCompliance(country);
    }
}
