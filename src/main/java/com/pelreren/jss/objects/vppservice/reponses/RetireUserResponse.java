package com.pelreren.jss.objects.vppservice.reponses;

import com.pelreren.jss.objects.vppservice.VppServiceResponse;

/**
 * Response to a retire-user call, adding nothing to the inherited VppServiceResponse members.
 */
public class RetireUserResponse extends VppServiceResponse
{
}
