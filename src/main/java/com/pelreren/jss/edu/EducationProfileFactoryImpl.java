/*
 * Builds a device's hidden education profile from the classes of the user assigned to it. The
 * classes are sorted by ID, and each becomes a group of student and instructor identifiers. Every
 * member of any class is then added once as a user, with username and real name. Group and user
 * lists are sorted so the same data yields the same payload, and the fixed profile ID, identifier
 * and UUID keep one such profile per device.
 */
package com.pelreren.jss.edu;

import com.pelreren.jss.edu.settings.EduFeatureSettingsHelper;
import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.mdm.ipcu.payloads.education.Education;
import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * The education profile (ID -8) of a device describes the classes of the device's user: each
 * class with its students and instructors, and those users. A device gets none while the feature
 * is off or when its user is in no class.
 */
public class EducationProfileFactoryImpl implements EducationProfileFactory
{
    private static final Logger jamfLog = Logger.getLogger(EducationProfileFactoryImpl.class);
    private static final EducationProfileFactoryImpl instance = new EducationProfileFactoryImpl();
    private static final String PROFILE_IDENTIFIER = "com.pelreren.education.Profile";
    private static final String PROFILE_UUID = "00000000-0000-0000-A000-4A414D460008";

    private EducationProfileFactoryImpl()
    {
    }

    public static EducationProfileFactory getInstance()
    {
        return instance;
    }

    @Override
    public IOSConfigurationProfile createProfile(MobileDevice device)
    {
        // Checked first, so no user or class lookups happen while the feature is off.
        if (!EduFeatureSettingsHelper.getInstance().getSettings().isEnableEducationProfile())
        {
            return null;
        }
        User user = UserHelper.getUserForObject(device);
        // A device with no assigned user gets an empty list and so no profile.
        List<Classroom> classrooms = user == null ? new ArrayList<Classroom>() : ClassroomHelper.getInstance().getClassroomsForUser(user.getID());
        if (classrooms.isEmpty())
        {
            return null;
        }
        // Sorting by ID keeps the group order the same from one build to the next, whatever order
        // the helper returns the classes in.
        Collections.sort(classrooms, new Comparator<Classroom>()
        {
            @Override
            public int compare(Classroom a, Classroom b)
            {
                return Integer.compare(a.getID(), b.getID());
            }
        });
        Education education = new Education();
        TreeSet<Integer> userIds = new TreeSet<Integer>();
        for (Classroom classroom : classrooms)
        {
            // The group ID is a name-based UUID of "classroom-" plus the class ID, upper-cased, so
            // a class keeps the same group ID across builds.
            education.addGroup(UUID.nameUUIDFromBytes(("classroom-" + classroom.getID()).getBytes(StandardCharsets.UTF_8)).toString().toUpperCase(),
                    classroom.getName(), identifiers(classroom.getStudentJssUserIds()), identifiers(classroom.getInstructorJssUserIds()));
            // The TreeSet drops users who are in several classes, or who are both student and
            // instructor, so each is added once, in ascending ID order.
            userIds.addAll(classroom.getStudentJssUserIds());
            userIds.addAll(classroom.getInstructorJssUserIds());
        }
        for (Integer userId : userIds)
        {
            User member = UserHelper.getInstance().read(userId, null);
            // An ID whose user can't be read is left out of the user list but stays in the group
            // lists.
            if (member != null)
            {
                education.addUser(String.valueOf(userId), member.getUsername(), member.getRealname());
            }
        }
        IOSConfigurationProfile profile = new IOSConfigurationProfile();
        // -8 is also the profile ID that the lookup service filters on.
        profile.setID(-8);
        profile.setName("Education");
        profile.setIsHiddenProfile(true);
        profile.setPayloadIdentifier(PROFILE_IDENTIFIER);
        profile.setPayloadUUID(PROFILE_UUID);
        profile.getPayloads().setPayloadIdentifier(PROFILE_IDENTIFIER);
        profile.getPayloads().setPayloadUUID(PROFILE_UUID);
        profile.getPayloads().setPayloadDisplayName("Education");
        try
        {
            profile.getPayloads().addPayload(education);
        }
        catch (ConfigurationProfileException e)
        {
            jamfLog.error("Unable to build the education profile of device " + device.getID(), e);
            // If the payload can't be added, no profile is returned rather than one without the
            // payload.
            return null;
        }
        return profile;
    }

    private static List<String> identifiers(Collection<Integer> userIds)
    {
        List<String> identifiers = new ArrayList<String>();
        // Sorts the IDs and removes duplicates; for example, IDs 7, 3, 7 become "3", "7".
        for (Integer userId : new TreeSet<Integer>(userIds))
        {
            identifiers.add(String.valueOf(userId));
        }
        return identifiers;
    }
}
