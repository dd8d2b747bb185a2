/*
 * Holds one asset of a VPP service answer with its licence counts. The getters read missing
 * numbers as 0 and missing flags as false, while the strings stay null when absent.
 */
package com.pelreren.jss.objects.vppservice.beans;

/**
 * An app or book the VPP account holds licences for, with its licence counts (getAssetsSrv).
 */
public class Asset
{
    private String adamIdStr;
    private Integer productTypeId;
    private String productTypeName;
    private String pricingParam;
    private Boolean isIrrevocable;
    private Boolean deviceAssignable;
    private Integer assignedCount;
    private Integer totalCount;

    public String getAdamIdStr()
    {
        return adamIdStr;
    }

    public int getProductTypeId()
    {
        return productTypeId == null ? 0 : productTypeId;
    }

    public String getProductTypeName()
    {
        return productTypeName;
    }

    public String getPricingParam()
    {
        return pricingParam;
    }

    public boolean isIrrevocable()
    {
        return isIrrevocable != null && isIrrevocable;
    }

    public boolean isDeviceAssignable()
    {
        return deviceAssignable != null && deviceAssignable;
    }

    public int getAssignedCount()
    {
        return assignedCount == null ? 0 : assignedCount;
    }

    public int getTotalCount()
    {
        // With both counts missing, total and assigned are both 0, so an absent entry looks like
        // an asset with no licences.
        return totalCount == null ? 0 : totalCount;
    }
}
