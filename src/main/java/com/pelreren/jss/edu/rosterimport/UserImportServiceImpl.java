/*
 * Turns roster persons into users in two steps. buildUserPreview proposes an existing user for
 * each person, and createOrUpdateUsers saves each person using the matches chosen in the preview,
 * falling back to the earlier import link. After a save, the person's user object ID is stored
 * through the roster user repository, and later lookups use it to find the same user again.
 */
package com.pelreren.jss.edu.rosterimport;

import com.pelreren.jss.objects.classroom.RosterClass;
import com.pelreren.jss.objects.classroom.RosterClassRepositoryImpl;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.users.roster.RosterUser;
import com.pelreren.jss.objects.users.roster.RosterUserRepositoryImpl;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Matches roster persons to users and saves them as users.
 */
public class UserImportServiceImpl
{
    private static final Logger jamfLog = Logger.getLogger(UserImportServiceImpl.class);
    private static final UserImportServiceImpl instance = new UserImportServiceImpl();

    private UserImportServiceImpl()
    {
    }

    public static UserImportServiceImpl getInstance()
    {
        return instance;
    }

    /**
     * The students and instructors of the classes, each with the user it matches: the user it was
     * imported as before, else the user with its username.
     */
    public UserImportPreview buildUserPreview(List<RosterClass> rosterClasses, Site site, int depId)
    {
        // An insertion-ordered set, so a person in several classes, or one who is both instructor
        // and student, is looked up only once.
        Set<String> uniqueIds = new LinkedHashSet<String>();
        for (RosterClass rosterClass : rosterClasses)
        {
            uniqueIds.addAll(RosterClassRepositoryImpl.getInstance().lookupInstructorUniqueIdentifiersForClass(rosterClass));
            uniqueIds.addAll(RosterClassRepositoryImpl.getInstance().lookupStudentUniqueIdentifiersForClass(rosterClass));
        }
        UserImportPreview preview = new UserImportPreview(site);
        for (RosterUser rosterUser : RosterUserRepositoryImpl.getInstance().lookupRosterUsersByUniqueIds(depId, uniqueIds))
        {
            User match = getImportedUser(rosterUser);
            // Matching by username on the managed Apple ID is tried only when there is no earlier
            // import and that ID is non-empty.
            if (match == null && rosterUser.getManagedAppleId() != null && !rosterUser.getManagedAppleId().isEmpty())
            {
                match = UserHelper.getUserByUsername(rosterUser.getManagedAppleId());
            }
            preview.getMatches().add(new RosterUserMatch(rosterUser, match));
        }
        return preview;
    }

    /**
     * Saves the persons of the preview as users: into the user chosen for them, else the user they
     * were imported as before, else a new user of the preview's site.
     *
     * @return the user ID of each person's unique identifier
     */
    public Map<String, Integer> createOrUpdateUsers(UserImportPreview preview)
    {
        Map<String, Integer> userIds = new HashMap<String, Integer>();
        for (RosterUserMatch match : preview.getMatches())
        {
            RosterUser rosterUser = match.getRosterUser();
            // The match chosen in the preview wins over the earlier import link; a person who is
            // absent from usersMatched falls back to that link.
            User user = preview.getUsersMatched().get(rosterUser);
            if (user == null)
            {
                user = getImportedUser(rosterUser);
            }
            boolean isNew = user == null;
            if (isNew)
            {
                user = new User();
                // A new user is named by the managed Apple ID, or by the unique identifier when
                // the Apple ID is null or empty.
                user.setUsername(rosterUser.getManagedAppleId() == null || rosterUser.getManagedAppleId().isEmpty() ? rosterUser.getUniqueIdentifier() : rosterUser.getManagedAppleId());
            }
            // The real name is always overwritten from the roster, while a null or empty email
            // keeps the user's existing one.
            user.setRealname(rosterUser.getRealname());
            if (rosterUser.getEmail() != null && !rosterUser.getEmail().isEmpty())
            {
                user.setEmail(rosterUser.getEmail());
            }
            boolean saved = isNew ? UserHelper.getInstance().create(user, null) : UserHelper.getInstance().update(user, null);
            if (!saved)
            {
                jamfLog.warn("Unable to save roster person " + rosterUser.getUniqueIdentifier() + " as a user");
                // A failed save leaves the person out of the returned map and without a stored
                // link.
                continue;
            }
            // Only newly created users are put in the site, and only when that site is assigned.
            if (isNew && preview.getSite() != null && preview.getSite().isAssigned())
            {
                SiteHelper.addSiteToObject(user, preview.getSite().getID());
            }
            RosterUserRepositoryImpl.getInstance().updateUserObjectId(rosterUser, user.getID());
            userIds.put(rosterUser.getUniqueIdentifier(), user.getID());
        }
        return userIds;
    }

    private static User getImportedUser(RosterUser rosterUser)
    {
        // A user object ID of -1 means the person was never imported. If read returns null, the
        // person also counts as not imported, and createOrUpdateUsers then creates a new user.
        return rosterUser.getUserObjectId() == -1 ? null : UserHelper.getInstance().read(rosterUser.getUserObjectId(), null);
    }
}
