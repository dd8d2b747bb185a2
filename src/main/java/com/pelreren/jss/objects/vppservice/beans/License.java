package com.pelreren.jss.objects.vppservice.beans;

/**
 * A licence as the VPP web service reports it (getLicensesSrv, getUserSrv, disassociate).
 */
public class License
{
    private Long licenseId;
    private Long adamId;
    private Integer productTypeId;
    private String productTypeName;
    private String pricingParam;
    private Boolean isIrrevocable;
    private String status;
    private Long userId;
    private String clientUserIdStr;
    private String serialNumber;

    public long getLicenseId()
    {
        // -1 marks a missing licence ID. The Adam ID and user ID follow the same rule.
        return licenseId == null ? -1 : licenseId;
    }

    public long getAdamId()
    {
        return adamId == null ? -1 : adamId;
    }

    public int getProductTypeId()
    {
        // A missing product type reads as 0.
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
        // A missing flag counts as revocable.
        return isIrrevocable != null && isIrrevocable;
    }

    public String getStatus()
    {
        return status;
    }

    /** The Apple user ID of the holder, -1 when the licence is not assigned to a user. */
    public long getUserId()
    {
        return userId == null ? -1 : userId;
    }

    /**
     * May be null, as may the status, serial number and texts.
     */
    public String getClientUserIdStr()
    {
        return clientUserIdStr;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }
}
