package com.pelreren.jss.edu.rosterimport;

import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.roster.RosterUser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The roster persons of an import with the users they match, and the matches chosen for the
 * import (the user each person is merged into); persons without a chosen match get new users in
 * the site.
 */
public class UserImportPreview
{
    /**
     * May be null; new users get this site only when it is non-null and assigned.
     */
    private final Site site;
    private final List<RosterUserMatch> matches = new ArrayList<RosterUserMatch>();
    /**
     * Keyed by roster person, in insertion order; a person absent here falls back to the user it
     * was imported as, then to a new user.
     */
    private final Map<RosterUser, User> usersMatched = new LinkedHashMap<RosterUser, User>();

    public UserImportPreview(Site site)
    {
        this.site = site;
    }

    public Site getSite()
    {
        return site;
    }

    public List<RosterUserMatch> getMatches()
    {
        return matches;
    }

    public Map<RosterUser, User> getUsersMatched()
    {
        return usersMatched;
    }
}
