package com.pelreren.jss.plist.parsing;

/**
 * A property list document whose top object is a dictionary, as the MDM protocol sends them.
 */
public class Plist
{
    private final Dict dict;

    public Plist(Dict dict)
    {
        // Taken as given. load only builds one around a parsed Dict.
        this.dict = dict;
    }

    public Dict getDict()
    {
        return dict;
    }
}
