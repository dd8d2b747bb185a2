package com.pelreren.jss.patch;

/**
 * Where one computer stands on one software title (a row of patch_queue): the patch it has
 * installed and the newest patch it can take, -1 for either when unknown.
 */
public class PatchQueue
{
    private final int softwareTitleId;
    private final int computerId;
    private final int havePatchId;
    private final int needPatchId;

    /**
     * Immutable copy of one patch_queue row. Both patch ids point at patches.patch_id, and the
     * report treats one with no patch row as unknown.
     */
    public PatchQueue(int softwareTitleId, int computerId, int havePatchId, int needPatchId)
    {
        this.softwareTitleId = softwareTitleId;
        this.computerId = computerId;
        this.havePatchId = havePatchId;
        this.needPatchId = needPatchId;
    }

    public int getSoftwareTitleId()
    {
        return softwareTitleId;
    }

    public int getComputerId()
    {
        return computerId;
    }

    public int getHavePatchId()
    {
        return havePatchId;
    }

    public int getNeedPatchId()
    {
        return needPatchId;
    }
}
