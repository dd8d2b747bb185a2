package com.pelreren.jss.plist.parsing.jaxbadapters;

import com.pelreren.jss.plist.parsing.Plist;

/**
 * An object that is read from, and can be written as, a plist.
 */
public interface PlistInterface
{
    /**
     * Reads this object's values from the given plist.
     */
    void loadPlist(Plist plist);

    Plist buildPlist();
}
