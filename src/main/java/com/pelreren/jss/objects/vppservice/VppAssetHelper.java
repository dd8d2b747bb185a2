package com.pelreren.jss.objects.vppservice;

import com.pelreren.jss.objects.vppservice.beans.Asset;

import java.util.List;

/**
 * Finds an asset among those the VPP service listed.
 */
public class VppAssetHelper
{
    private final List<Asset> assets;

    public VppAssetHelper(List<Asset> assets)
    {
        this.assets = assets;
    }

    /** The listed asset with the Adam ID, or null. */
    public Asset getAsset(long adamId)
    {
        // A null list behaves as an empty one, so the lookup returns null.
        if (assets != null)
        {
            for (Asset a : assets)
            {
                // The match is on text: an asset whose adamIdStr is null, or differs in any
                // character, is never found.
                if (String.valueOf(adamId).equals(a.getAdamIdStr()))
                {
                    return a;
                }
            }
        }
        return null;
    }
}
