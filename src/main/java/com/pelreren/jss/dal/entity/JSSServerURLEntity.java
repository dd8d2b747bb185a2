/*
 * Maps one row of jss_server_url holding the https URL as a string.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The server URL record; the row with id 0 holds the https URL.
 */
@Entity
@Table(name = "jss_server_url")
public class JSSServerURLEntity extends AbstractEntity
{
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "jss_server_url_id")
    private Integer id;

    @Column(name = "https")
    private String https;

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public String getHttps()
    {
        return https;
    }

    public void setHttps(String https)
    {
        // Stores the checked value returned by checkStringForUnicodeCompliance.
        this.https = checkStringForUnicodeCompliance(https);
    }
}
