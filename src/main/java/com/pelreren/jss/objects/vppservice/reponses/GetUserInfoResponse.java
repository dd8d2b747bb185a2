/*
 * An answer holding one VPP user; getUser is null when none was set.
 */
package com.pelreren.jss.objects.vppservice.reponses;

import com.pelreren.jss.objects.vppservice.VppServiceResponse;
import com.pelreren.jss.objects.vppservice.beans.User;

public class GetUserInfoResponse extends VppServiceResponse
{
    private User user;

    public User getUser()
    {
        return user;
    }
}
