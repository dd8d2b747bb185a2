package com.pelreren.jss.edu.rosterimport;

import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.roster.RosterUser;

/**
 * A roster person and the existing user it matches, null when it matches none.
 */
public class RosterUserMatch
{
    private final RosterUser rosterUser;
    /**
     * Null when no existing user matched; the import reads its choice from the preview's
     * usersMatched, not from here.
     */
    private final User matchedUser;

    public RosterUserMatch(RosterUser rosterUser, User matchedUser)
    {
        this.rosterUser = rosterUser;
        this.matchedUser = matchedUser;
    }

    public RosterUser getRosterUser()
    {
        return rosterUser;
    }

    public User getMatchedUser()
    {
        return matchedUser;
    }
}
