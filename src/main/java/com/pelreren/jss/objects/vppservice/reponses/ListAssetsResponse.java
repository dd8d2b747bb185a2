/*
 * An answer listing the account's assets; getAssets is null when no list was set.
 */
package com.pelreren.jss.objects.vppservice.reponses;

import com.pelreren.jss.objects.vppservice.VppServiceResponse;
import com.pelreren.jss.objects.vppservice.beans.Asset;

import java.util.List;

public class ListAssetsResponse extends VppServiceResponse
{
    private List<Asset> assets;

    public List<Asset> getAssets()
    {
        return assets;
    }
}
