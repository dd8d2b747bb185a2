package com.pelreren.jss.plist.parsing;

import java.util.ArrayList;

/**
 * A plist array; its elements are values as a Dict holds them.
 */
public class Array extends ArrayList<Object>
{
    /**
     * Needed because ArrayList is Serializable. Keep it fixed.
     */
    private static final long serialVersionUID = 1L;
}
