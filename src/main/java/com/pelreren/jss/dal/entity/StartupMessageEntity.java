/*
 * Maps one row of startup_messages_localized, pairing a language code with the message text for
 * that language.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A maintenance page message in one language.
 */
@Entity
@Table(name = "startup_messages_localized")
public class StartupMessageEntity extends AbstractEntity
{
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "startup_message_localized_id")
    private Integer id;

    @Column(name = "language_code")
    private String languageCode;

    /**
     * The field is called description but the column is message_description, so JPQL uses
     * description and native SQL uses the column name.
     */
    @Column(name = "message_description")
    private String description;

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public String getLanguageCode()
    {
        return languageCode;
    }

    public void setLanguageCode(String languageCode)
    {
        // Stored after checkStringForUnicodeCompliance; no particular code format is checked here.
        this.languageCode = checkStringForUnicodeCompliance(languageCode);
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = checkStringForUnicodeCompliance(description);
    }
}
