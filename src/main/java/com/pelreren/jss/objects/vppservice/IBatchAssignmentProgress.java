package com.pelreren.jss.objects.vppservice;

import java.util.List;

/**
 * Told after each batch of a licence assignment or revocation which users (client user IDs) it
 * served.
 */
public interface IBatchAssignmentProgress
{
    /**
     * Called after each batch with the client user IDs that batch served.
     */
    void batchAssigned(List<String> clientUserIdStrs);
}
