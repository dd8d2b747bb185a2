/*
 * Maps MobileDeviceInvitation objects to rows of mobile_device_invitations for the CRUD base
 * class, and offers static lookups by device, by invitation code and by ID. COLUMNS, the values
 * array and the READ mapper follow one column order. The insert and update statements are built
 * from COLUMNS, so a new column must be added in all three places. Every select goes through READ,
 * which turns each result row into a new invitation.
 */
package com.pelreren.jss.objects.mobiledeviceinvitation;

import com.google.common.base.Function;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.site.Site;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Stores mobile device invitations in mobile_device_invitations.
 */
public class MobileDeviceInvitationHelper extends CRUDHelper<MobileDeviceInvitation>
{
    private static final Logger jamfLog = Logger.getLogger(MobileDeviceInvitationHelper.class);
    /**
     * This order fixes the order of the 17 placeholders, and values() must list its parameters in
     * the same order.
     */
    private static final String COLUMNS = "name, invitation, invitation_type, method, sent_from, sent_to, reply_to, subject, message, sent_date_epoch, expiration_date_epoch,"
            + " login_required, multiple_uses_allowed, enroll_into_site_id, keep_existing_site_membership, last_action, last_action_date_epoch";
    private static final String SELECT = "SELECT mobile_device_invitation_id, " + COLUMNS + " FROM mobile_device_invitations";

    private static final RsFunction<List<MobileDeviceInvitation>> READ = new RsFunction<List<MobileDeviceInvitation>>()
    {
        @Override
        public List<MobileDeviceInvitation> apply(ResultSet rs) throws SQLException
        {
            List<MobileDeviceInvitation> list = new ArrayList<MobileDeviceInvitation>();
            while (rs != null && rs.next())
            {
                MobileDeviceInvitation mdi = new MobileDeviceInvitation();
                mdi.setID(rs.getInt("mobile_device_invitation_id"));
                mdi.setName(rs.getString("name"));
                mdi.setInvitation(rs.getString("invitation"));
                // An unknown stored number maps to EMAIL here and to Email for the method.
                mdi.setInvitationType(MobileDeviceInvitationType.typeForValue(rs.getInt("invitation_type")));
                mdi.setMethod(MobileDeviceInvitationMethod.fromValue(rs.getInt("method")));
                mdi.setSentFrom(rs.getString("sent_from"));
                mdi.setSentTo(rs.getString("sent_to"));
                mdi.setReplyTo(rs.getString("reply_to"));
                mdi.setSubject(rs.getString("subject"));
                mdi.setMessage(rs.getString("message"));
                mdi.setSentDateEpoch(rs.getLong("sent_date_epoch"));
                mdi.setExpirationDateEpoch(rs.getLong("expiration_date_epoch"));
                mdi.setLoginRequired(rs.getInt("login_required") == 1);
                mdi.setMultipleUseAllowed(rs.getInt("multiple_uses_allowed") == 1);
                mdi.setEnrollIntoSiteID(rs.getInt("enroll_into_site_id"));
                mdi.setKeepExistingSiteMembership(rs.getInt("keep_existing_site_membership") == 1);
                // Enum.valueOf accepts only an exact constant name such as EmailSent and throws
                // for any other text or null. updateInvitationLastAction and values() both store
                // name(), so the values they write match.
                mdi.setLastAction(MobileDeviceInvitationLastAction.valueOf(rs.getString("last_action")));
                mdi.setLastActionDateEpoch(rs.getLong("last_action_date_epoch"));
                list.add(mdi);
            }
            return list;
        }
    };

    /**
     * Declared before the static block so the instance exists when that block runs, since Java
     * initializes statics in text order.
     */
    private static final MobileDeviceInvitationHelper instance = new MobileDeviceInvitationHelper();

    static
    {
        // Lets an enrollment association of a device be read back as its invitation.
        CRUDHelper.addCRUDHelperToCache(instance);
    }

    public MobileDeviceInvitationHelper()
    {
        super(new MobileDeviceInvitation());
    }

    public static List<MobileDeviceInvitation> getAllInvitations()
    {
        // Sorted by ID. A null result becomes an empty list, so callers can iterate without a
        // check.
        List<MobileDeviceInvitation> list = DataSource.runSelect(SELECT + " ORDER BY mobile_device_invitation_id", jamfLog, READ);
        return list == null ? new ArrayList<MobileDeviceInvitation>() : list;
    }

    public static void updateInvitationLastAction(int id, MobileDeviceInvitationLastAction action)
    {
        // Stores the constant's name and the current time in milliseconds. Only the row changes,
        // not any invitation object already loaded.
        DataSource.runQuery("UPDATE mobile_device_invitations SET last_action=?, last_action_date_epoch=? WHERE mobile_device_invitation_id=?", jamfLog,
                action.name(), System.currentTimeMillis(), id);
    }

    /** The invitation the device enrolled through, or null. */
    public static MobileDeviceInvitation getMobileDeviceInvitationByMobileDeviceID(int deviceID)
    {
        // The subquery matches associations of a mobile device, by object type and ID, whose
        // enrollment object type is the invitation's object ID of 28. With several matches the
        // first row returned wins, as there is no ORDER BY.
        List<MobileDeviceInvitation> list = DataSource.runSelect(SELECT + " WHERE mobile_device_invitation_id IN (SELECT enrollment_object_id FROM enrollment_associations"
                + " WHERE object_type=? AND object_id=? AND enrollment_object_type=?)", jamfLog, READ, Site.MOBILE_DEVICE_OBJECT_TYPE, deviceID, new MobileDeviceInvitation().getObjectID());
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /** The invitation whose enrollment link carries the code, or null. */
    public static MobileDeviceInvitation getMobileDeviceInvitationByInvitation(String invitation)
    {
        // If more than one row shares the code, the first row returned is used.
        List<MobileDeviceInvitation> list = DataSource.runSelect(SELECT + " WHERE invitation=?", jamfLog, READ, invitation);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    @Override
    protected boolean create(final MobileDeviceInvitation mdi)
    {
        // Succeeds only if the insert reports success and the callback replaced the default ID of
        // -1 with the generated key.
        return DataSource.runInsert("INSERT INTO mobile_device_invitations (" + COLUMNS + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", jamfLog, new Function<Integer, Void>()
        {
            @Override
            public Void apply(Integer id)
            {
                mdi.setID(id);
                return null;
            }
        }, values(mdi)) && mdi.getID() != -1;
    }

    private static Object[] values(MobileDeviceInvitation mdi)
    {
        // Gives 17 values in COLUMNS order: booleans become 1 or 0, the type and method their
        // numbers, and the last action its name.
        return new Object[] {mdi.getName(), mdi.getInvitation(), mdi.getInvitationType().getValue(), mdi.getMethod().getValue(), mdi.getSentFrom(), mdi.getSentTo(),
                mdi.getReplyTo(), mdi.getSubject(), mdi.getMessage(), mdi.getSentDateEpoch(), mdi.getExpirationDateEpoch(), mdi.isLoginRequired() ? 1 : 0,
                mdi.isMultipleUseAllowed() ? 1 : 0, mdi.getEnrollIntoSiteID(), mdi.isKeepExistingSiteMembership() ? 1 : 0, mdi.getLastAction().name(),
                mdi.getLastActionDateEpoch()};
    }

    @Override
    protected MobileDeviceInvitation read(int id)
    {
        List<MobileDeviceInvitation> list = DataSource.runSelect(SELECT + " WHERE mobile_device_invitation_id=?", jamfLog, READ, id);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    @Override
    protected boolean update(MobileDeviceInvitation mdi)
    {
        Object[] values = values(mdi);
        Object[] params = new Object[values.length + 1];
        System.arraycopy(values, 0, params, 0, values.length);
        params[values.length] = mdi.getID();
        // Replacing each comma with "=?," and appending "=?" turns "name, invitation" into
        // "name=?, invitation=?". The ID added last binds to the WHERE placeholder.
        return DataSource.runQuery("UPDATE mobile_device_invitations SET " + COLUMNS.replace(",", "=?,") + "=? WHERE mobile_device_invitation_id=?", jamfLog, params);
    }

    @Override
    protected boolean delete(MobileDeviceInvitation mdi)
    {
        // Usage rows are removed first, so none is left naming a deleted invitation; only the
        // second statement's result is returned.
        DataSource.runQuery("DELETE FROM mobile_device_invitation_usage WHERE mobile_device_invitation_id=?", jamfLog, mdi.getID());
        return DataSource.runQuery("DELETE FROM mobile_device_invitations WHERE mobile_device_invitation_id=?", jamfLog, mdi.getID());
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // Counts invitations per last action name, such as EnrollmentComplete.
        return buildFrequencyDistributionList("SELECT last_action AS metricType, COUNT(*) AS cnt FROM mobile_device_invitations GROUP BY last_action");
    }
}
