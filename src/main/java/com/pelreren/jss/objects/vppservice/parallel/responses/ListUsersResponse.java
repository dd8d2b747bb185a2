/*
 * One batch of a user list answer: its users plus the inherited batch tokens and status fields.
 */
package com.pelreren.jss.objects.vppservice.parallel.responses;

import com.pelreren.jss.objects.vppservice.beans.User;
import com.pelreren.jss.objects.vppservice.parallel.ParallelizableResponse;

import java.util.List;

public class ListUsersResponse extends ParallelizableResponse
{
    private List<User> users;

    public List<User> getUsers()
    {
        return users;
    }
}
