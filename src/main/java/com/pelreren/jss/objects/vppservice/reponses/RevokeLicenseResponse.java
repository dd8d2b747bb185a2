/*
 * Response to a revoke-license call; the license field is read through getLicense and is never
 * assigned by this class's own code.
 */
package com.pelreren.jss.objects.vppservice.reponses;

import com.pelreren.jss.objects.vppservice.VppServiceResponse;
import com.pelreren.jss.objects.vppservice.beans.License;

public class RevokeLicenseResponse extends VppServiceResponse
{
    private License license;

    public License getLicense()
    {
        return license;
    }
}
