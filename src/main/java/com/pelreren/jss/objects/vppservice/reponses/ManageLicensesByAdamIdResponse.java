/*
 * Holds the outcome of one licence batch. The app fields are boxed and returned as they are, so
 * absent values stay null. Associations and disassociations are kept in separate lists, and each
 * entry is a Result that ErrorCodeHelper reads to tell success from failure.
 */
package com.pelreren.jss.objects.vppservice.reponses;

import com.pelreren.jss.objects.vppservice.VppServiceResponse;

import java.util.List;

/**
 * The outcome of a licence management batch: the app's licence details and one result per device
 * or user asked for.
 */
public class ManageLicensesByAdamIdResponse extends VppServiceResponse
{
    private String adamIdStr;
    private String pricingParam;
    private Integer productTypeId;
    private String productTypeName;
    private Boolean isIrrevocable;
    /**
     * Both lists are null when absent, so callers must check before iterating.
     */
    private List<Associations> associations;
    private List<Disassociations> disassociations;

    /** The result for one device (serial number) or user (client user ID). */
    public static class Result
    {
        private String serialNumber;
        private String clientUserIdStr;
        /**
         * The licence ID as a string, where License holds it as a number.
         */
        private String licenseIdStr;
        /**
         * ErrorCodeHelper reads null here as 0, meaning no error.
         */
        private Integer errorNumber;
        private String errorMessage;

        public String getSerialNumber()
        {
            return serialNumber;
        }

        public String getClientUserIdStr()
        {
            return clientUserIdStr;
        }

        public String getLicenseIdStr()
        {
            return licenseIdStr;
        }

        public Integer getErrorNumber()
        {
            return errorNumber;
        }

        public String getErrorMessage()
        {
            return errorMessage;
        }
    }

    /**
     * Adds the licence already assigned to the device or user to the common result fields.
     */
    public static class Associations extends Result
    {
        private LicenseAlreadyAssigned licenseAlreadyAssigned;

        /** Set with error 9616: the licence that already serves the device or user. */
        public LicenseAlreadyAssigned getLicenseAlreadyAssigned()
        {
            return licenseAlreadyAssigned;
        }
    }

    /**
     * Has no fields beyond Result; it keeps the type of the disassociation list apart from that of
     * the association list.
     */
    public static class Disassociations extends Result
    {
    }

    public static class LicenseAlreadyAssigned
    {
        private String licenseIdStr;

        public String getLicenseIdStr()
        {
            // Never null: a missing ID gives an empty string, so callers that parse it must handle
            // "".
            return licenseIdStr == null ? "" : licenseIdStr;
        }
    }

    public String getAdamIdStr()
    {
        return adamIdStr;
    }

    public String getPricingParam()
    {
        return pricingParam;
    }

    public Integer getProductTypeId()
    {
        return productTypeId;
    }

    public String getProductTypeName()
    {
        return productTypeName;
    }

    /**
     * Unlike License and Asset, this getter returns the boxed value, so null passes through to the
     * caller.
     */
    public Boolean getIsIrrevocable()
    {
        return isIrrevocable;
    }

    public List<Associations> getAssociations()
    {
        return associations;
    }

    public List<Disassociations> getDisassociations()
    {
        return disassociations;
    }
}
