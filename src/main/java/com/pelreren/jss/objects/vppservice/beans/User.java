/*
 * Holds one VPP user of a service answer together with the licences listed for that user.
 * getUserId reads a missing ID as -1, and the other getters return the fields as they are.
 */
package com.pelreren.jss.objects.vppservice.beans;

import java.util.List;

/**
 * A VPP user as the VPP web service reports it.
 */
public class User
{
    private Long userId;
    private String clientUserIdStr;
    private String email;
    private String itsIdHash;
    private String inviteUrl;
    private String status;
    private List<License> licenses;

    public long getUserId()
    {
        return userId == null ? -1 : userId;
    }

    public String getClientUserIdStr()
    {
        return clientUserIdStr;
    }

    public String getEmail()
    {
        return email;
    }

    public String getItsIdHash()
    {
        return itsIdHash;
    }

    public String getInviteUrl()
    {
        return inviteUrl;
    }

    public String getStatus()
    {
        return status;
    }

    public List<License> getLicenses()
    {
        // Null when no licence list was set, so check before iterating.
        return licenses;
    }

    @Override
    public String toString()
    {
        // Prints the raw userId field, so a missing ID shows as null here even though getUserId
        // gives -1.
        return "User[userId=" + userId + ", clientUserIdStr=" + clientUserIdStr + ", status=" + status + "]";
    }
}
