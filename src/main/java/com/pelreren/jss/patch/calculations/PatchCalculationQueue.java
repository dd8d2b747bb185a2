package com.pelreren.jss.patch.calculations;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.joda.time.Instant;

/**
 * A queued patch calculation, a row of patch_calculation_queue: the object whose patch queues
 * must be worked out again (type 1 a computer, 600 a software title), whether all of them must,
 * and when it was queued. Two calculations are equal when type, object and entry time are.
 */
public class PatchCalculationQueue
{
    private final int objectType;
    private final int objectId;
    /**
     * Not final, and left out of equals and hashCode, so setting it leaves a queued entry findable
     * in hash sets and maps.
     */
    private boolean fullCalculationRequired;
    private final Instant dateEnteredEpoch;

    public PatchCalculationQueue(int objectType, int objectId, boolean fullCalculationRequired, Instant dateEnteredEpoch)
    {
        this.objectType = objectType;
        this.objectId = objectId;
        this.fullCalculationRequired = fullCalculationRequired;
        this.dateEnteredEpoch = dateEnteredEpoch;
    }

    public PatchCalculationQueue(ResultSet rs) throws SQLException
    {
        // Any full_recalculation_required value other than 1 reads as false. date_entered_epoch
        // holds epoch milliseconds.
        this(rs.getInt("object_type"), rs.getInt("object_id"), rs.getInt("full_recalculation_required") == 1, new Instant(rs.getLong("date_entered_epoch")));
    }

    public int getObjectType()
    {
        return objectType;
    }

    public int getObjectId()
    {
        return objectId;
    }

    public boolean isFullCalculationRequired()
    {
        return fullCalculationRequired;
    }

    public void setFullCalculationRequired(boolean fullCalculationRequired)
    {
        this.fullCalculationRequired = fullCalculationRequired;
    }

    public Instant getDateEnteredEpoch()
    {
        return dateEnteredEpoch;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof PatchCalculationQueue))
        {
            return false;
        }
        PatchCalculationQueue other = (PatchCalculationQueue) o;
        return objectType == other.objectType && objectId == other.objectId && dateEnteredEpoch.getMillis() == other.dateEnteredEpoch.getMillis();
    }

    @Override
    public int hashCode()
    {
        // Only the low 32 bits of the millis count. Type 600 with object 5 gives 31 * (31 * 600 +
        // 5) = 576755 before those bits are added.
        return 31 * (31 * objectType + objectId) + (int) dateEnteredEpoch.getMillis();
    }

    @Override
    public String toString()
    {
        return "patch calculation of type " + objectType + " for " + objectId + " queued at " + dateEnteredEpoch;
    }
}
