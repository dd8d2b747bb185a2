package com.pelreren.jss.objects.volumepurchasecode;

import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.util.List;

/**
 * Counts of the volume purchase codes stored for apps (vpp_codes).
 */
public class VolumePurchaseCodeHelper
{
    /** How many codes are redeemed and how many are not. */
    public static List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // Any value other than 1 counts as Not Redeemed; rows whose redeemed is null form a group
        // of their own.
        return CRUDHelper.buildFrequencyDistributionList("SELECT IF(redeemed=1, 'Redeemed', 'Not Redeemed') AS metricType, COUNT(*) AS cnt FROM vpp_codes GROUP BY redeemed=1", "VolumePurchaseCode");
    }
}
