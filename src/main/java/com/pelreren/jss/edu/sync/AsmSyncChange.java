package com.pelreren.jss.edu.sync;

/**
 * A request, stored for the node that runs the sync monitor, to sync an ASM instance now (Manual)
 * or to schedule its next sync afresh (Scheduled).
 */
public class AsmSyncChange
{
    /**
     * changeId is the row's key, used to delete just this change once it has been handled. asmId
     * names the instance.
     */
    private final int changeId;
    private final int asmId;
    private final AsmSyncType asmSyncType;

    public AsmSyncChange(int changeId, int asmId, AsmSyncType asmSyncType)
    {
        this.changeId = changeId;
        this.asmId = asmId;
        this.asmSyncType = asmSyncType;
    }

    public int getChangeId()
    {
        return changeId;
    }

    public int getAsmId()
    {
        return asmId;
    }

    public AsmSyncType getAsmSyncType()
    {
        return asmSyncType;
    }
}
