package com.pelreren.jss.dal.entity;

import com.pelreren.jss.database.DataSource;

import java.io.Serializable;

import javax.persistence.MappedSuperclass;

/**
 * Base of every JPA entity. String setters pass their values through
 * {@link #checkStringForUnicodeCompliance(String)} so that text the database cannot store is
 * changed before it is written.
 */
@MappedSuperclass
public abstract class AbstractEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Returns the value unchanged when the database stores 4-byte UTF-8; otherwise every character
     * outside the Basic Multilingual Plane (for example an emoji) becomes '?'.
     */
    protected String checkStringForUnicodeCompliance(String value)
    {
        // Equal counts mean the string holds no surrogate pairs, so nothing needs replacing;
        // unpaired surrogates count as code points and pass through unchanged.
        if (value == null || value.codePointCount(0, value.length()) == value.length()
                || DataSource.isUtf84byteCapable())
        {
            return value;
        }

        StringBuilder compliant = new StringBuilder(value.length());
        // Steps by code point, so a surrogate pair is one step and becomes a single '?'.
        for (int i = 0; i < value.length(); i = value.offsetByCodePoints(i, 1))
        {
            int codePoint = value.codePointAt(i);
            if (Character.isSupplementaryCodePoint(codePoint))
            {
                // 'a', one emoji and 'b' have length 4 and become "a?b", length 3.
                compliant.append('?');
            }
            else
            {
                compliant.appendCodePoint(codePoint);
            }
        }
        return compliant.toString();
    }
}
