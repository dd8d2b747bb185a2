package com.pelreren.jss.api;

import com.pelreren.jss.utils.Pair;

/**
 * One element of an API object's XML: its name first, and second its value, which is a plain
 * value or a list of further pairs.
 */
public class XMLObjectPair extends Pair<String, Object>
{
    public XMLObjectPair(String name, Object value)
    {
        super(name, value);
    }
}
