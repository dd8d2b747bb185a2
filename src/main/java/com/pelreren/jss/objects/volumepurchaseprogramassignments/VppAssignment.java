package com.pelreren.jss.objects.volumepurchaseprogramassignments;

import java.util.HashSet;
import java.util.Set;

/**
 * A user-based VPP assignment: the store content (apps and books, by Adam ID) it assigns.
 */
public class VppAssignment
{
    private final int id;
    /**
     * Filled by VppAssignmentHelper one row at a time. A repeated Adam ID is kept once.
     */
    private final Set<Long> adamIds = new HashSet<Long>();

    VppAssignment(int id)
    {
        this.id = id;
    }

    int getID()
    {
        return id;
    }

    /** The Adam IDs of all the content the assignment holds. */
    public Set<Long> getAllAdamIds()
    {
        // Returns the live set, not a copy, so adding to it changes this assignment.
        return adamIds;
    }
}
