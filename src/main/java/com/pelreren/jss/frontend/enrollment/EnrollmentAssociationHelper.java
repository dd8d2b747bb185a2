package com.pelreren.jss.frontend.enrollment;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.MobileDeviceEnrollmentProfile;
import com.pelreren.jss.objects.streamlinedenrollment.mobiledevice.MobileDevicePrestage;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Records through which object (enrollment profile, prestage...) a device enrolled, in
 * enrollment_associations.
 */
public class EnrollmentAssociationHelper
{
    private static final Logger jamfLog = Logger.getLogger(EnrollmentAssociationHelper.class);

    /**
     * The object the device enrolled through, read through the helper registered for its type, or
     * an object holding only its ID when no helper is registered; null when none is recorded.
     */
    public static CRUDObject readAssociation(CRUDObject device)
    {
        // Binds the device's object type, then its ID. Only the first recorded row is read.
        int[] association = DataSource.runSelect("SELECT enrollment_object_type, enrollment_object_id FROM enrollment_associations WHERE object_type=? AND object_id=?", jamfLog,
            new RsFunction<int[]>()
            {
                @Override
                public int[] apply(ResultSet rs) throws SQLException
                {
                    // A null result set or no row gives null, meaning no association.
                    return rs != null && rs.next() ? new int[] { rs.getInt("enrollment_object_type"), rs.getInt("enrollment_object_id") } : null;
                }
            }, device.getObjectID(), device.getID());
        if (association == null)
        {
            return null;
        }
        // association[0] is the type of the object enrolled through, and association[1] is its ID.
        CRUDHelper<? extends CRUDObject> helper = CRUDHelper.getCRUDHelperMap().get(association[0]);
        if (helper != null)
        {
            return helper.read(association[1], null);
        }
        // Without a registered helper, type 27 gives an enrollment profile and 312 a prestage,
        // each holding only the ID. Any other type gives null.
        CRUDObject object = association[0] == 27 ? new MobileDeviceEnrollmentProfile() : association[0] == 312 ? new MobileDevicePrestage() : null;
        if (object != null)
        {
            object.setID(association[1]);
        }
        return object;
    }

    /**
     * Removes every association recorded for the device.
     */
    public static void deleteAssociation(CRUDObject device)
    {
        DataSource.runQuery("DELETE FROM enrollment_associations WHERE object_type=? AND object_id=?", jamfLog, device.getObjectID(), device.getID());
    }
}
