/*
 * A mutable holder for a building's id, name and six address parts, each read and written through
 * a matching getter and setter. No setter validates or normalizes its value, so any string field
 * may be null or empty.
 */
package com.pelreren.jss.core.objects;

/**
 * A building with its postal address, as the services hand it out. An id of -1 marks a building
 * that has not been stored.
 */
public class Building
{
    private int id = -1;
    private String name;
    /**
     * The two street lines are kept separately. A one-line address leaves streetAddress2 null
     * unless it is set.
     */
    private String streetAddress1;
    private String streetAddress2;
    private String city;
    private String stateProvince;
    private String zipPostalCode;
    /**
     * Country is a free string; no code format is enforced here.
     */
    private String country;

    public int getID()
    {
        return id;
    }

    /**
     * Replaces the -1 default with the stored id. Any int is accepted, including -1 or other
     * negatives.
     */
    public void setID(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getStreetAddress1()
    {
        return streetAddress1;
    }

    public void setStreetAddress1(String streetAddress1)
    {
        this.streetAddress1 = streetAddress1;
    }

    public String getStreetAddress2()
    {
        return streetAddress2;
    }

    public void setStreetAddress2(String streetAddress2)
    {
        this.streetAddress2 = streetAddress2;
    }

    public String getCity()
    {
        return city;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public String getStateProvince()
    {
        return stateProvince;
    }

    public void setStateProvince(String stateProvince)
    {
        this.stateProvince = stateProvince;
    }

    public String getZipPostalCode()
    {
        return zipPostalCode;
    }

    public void setZipPostalCode(String zipPostalCode)
    {
        this.zipPostalCode = zipPostalCode;
    }

    public String getCountry()
    {
        return country;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }
}
