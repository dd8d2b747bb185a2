package com.pelreren.jss.dal.entity;

import com.google.gson.Gson;

import javax.persistence.AttributeConverter;

/**
 * Stores an attribute as JSON text in one column. Subclasses pass the class to read back.
 */
public abstract class AbstractConverterJson<T> implements AttributeConverter<T, String>
{
    /**
     * Shared by every converter; a Gson instance can be used by several threads at once.
     */
    private static final Gson GSON = new Gson();

    private final Class<T> type;

    /**
     * The class is passed in because T is erased at runtime and Gson needs it to read values back.
     */
    protected AbstractConverterJson(Class<T> type)
    {
        this.type = type;
    }

    @Override
    public String convertToDatabaseColumn(T attribute)
    {
        // A null attribute is stored as SQL NULL, not as the JSON text "null".
        return attribute == null ? null : GSON.toJson(attribute);
    }

    @Override
    public T convertToEntityAttribute(String dbData)
    {
        // An empty column reads back as null, the same as NULL.
        return dbData == null || dbData.isEmpty() ? null : GSON.fromJson(dbData, type);
    }
}
