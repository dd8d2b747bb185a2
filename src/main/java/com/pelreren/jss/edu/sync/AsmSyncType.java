package com.pelreren.jss.edu.sync;

/**
 * How an Apple School Manager sync was started: by its schedule or by a user asking for it.
 */
public enum AsmSyncType
{
    /**
     * These numbers are what sync_type stores. Renumbering them would misread rows already stored.
     */
    Scheduled(0),
    Manual(1);

    private final int value;

    AsmSyncType(int value)
    {
        this.value = value;
    }

    /** Unknown stored values read as Scheduled. */
    static AsmSyncType fromValue(int value)
    {
        for (AsmSyncType type : values())
        {
            if (type.value == value)
            {
                return type;
            }
        }
        return Scheduled;
    }

    int toValue()
    {
        return value;
    }
}
