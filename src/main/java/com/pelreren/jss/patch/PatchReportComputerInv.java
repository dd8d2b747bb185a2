package com.pelreren.jss.patch;

/**
 * One line of a computer's patch report: the title, the newest version the computer can take, and
 * the installed patch (-1 with no version when none is).
 */
public class PatchReportComputerInv
{
    private final String softwareTitleName;
    private final String maxVersion;
    private final int havePatchId;
    private final String haveVersion;

    /**
     * maxVersion is the newest version the computer can take, or else the title's latest.
     * havePatchId is -1 and haveVersion is "" when the installed patch has no version.
     */
    public PatchReportComputerInv(String softwareTitleName, String maxVersion, int havePatchId, String haveVersion)
    {
        this.softwareTitleName = softwareTitleName;
        this.maxVersion = maxVersion;
        this.havePatchId = havePatchId;
        this.haveVersion = haveVersion;
    }

    public String getSoftwareTitleName()
    {
        return softwareTitleName;
    }

    public String getMaxVersion()
    {
        return maxVersion;
    }

    public int getHavePatchId()
    {
        return havePatchId;
    }

    public String getHaveVersion()
    {
        return haveVersion;
    }
}
