package com.pelreren.jss.gsxws;

import org.json.JSONObject;

/**
 * The warranty status of one device as the GSX service gives it; dates are MM/dd/yy text, and a
 * value the service left out is "".
 */
public class WarrantyResponse
{
    private final String warrantyReferenceNo;
    private final String estimatedPurchaseDate;
    private final String coverageEndDate;
    private final String contractCoverageEndDate;

    WarrantyResponse(JSONObject json)
    {
        // optString gives "" for an absent key, so these fields are never null; callers must test
        // for an empty string, not for null.
        warrantyReferenceNo = json.optString("warrantyReferenceNo");
        estimatedPurchaseDate = json.optString("estimatedPurchaseDate");
        coverageEndDate = json.optString("coverageEndDate");
        contractCoverageEndDate = json.optString("contractCoverageEndDate");
    }

    public String getWarrantyReferenceNo()
    {
        return warrantyReferenceNo;
    }

    public String getEstimatedPurchaseDate()
    {
        return estimatedPurchaseDate;
    }

    public String getCoverageEndDate()
    {
        return coverageEndDate;
    }

    public String getContractCoverageEndDate()
    {
        return contractCoverageEndDate;
    }
}
