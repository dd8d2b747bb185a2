/*
 * Writes, lists and removes dashboard notices of new software title versions in
 * patch_notifications. create stamps each notice with the newest patch's release date, and read
 * returns all notices newest first. delete counts the matching row before deleting it, so an
 * unknown ID reports false.
 */
package com.pelreren.jss.patch;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Stores the notices of new software title versions in patch_notifications.
 */
public class PatchNotificationHelper
{
    private static final Logger jamfLog = Logger.getLogger(PatchNotificationHelper.class);

    /**
     * Records that the title's latest version is out, published when its newest patch was
     * released (now when the feed gives no date).
     */
    public static boolean create(SoftwareTitle softwareTitle)
    {
        // Patches are newest first, so index 0 is the latest release. With no patches, or a
        // release date of 0 (also what a NULL release_date_epoch reads as), the current time is
        // used; for example, a title whose first patch has date 0 is stamped with now.
        long published = softwareTitle.getPatches().isEmpty() || softwareTitle.getPatches().get(0).getReleaseDate() == 0
            ? System.currentTimeMillis() : softwareTitle.getPatches().get(0).getReleaseDate();
        return DataSource.runQuery("INSERT INTO patch_notifications (software_title_id, latest_version, published_date_epoch) VALUES (?,?,?)", jamfLog,
            softwareTitle.getID(), softwareTitle.getLatestVersion(), published);
    }

    public static List<PatchNotification> read()
    {
        // Sorted by published_date_epoch descending, so the most recent notice comes first; a null
        // result from runSelect becomes an empty list.
        List<PatchNotification> notifications = DataSource.runSelect("SELECT * FROM patch_notifications ORDER BY published_date_epoch DESC", jamfLog, new RsFunction<List<PatchNotification>>()
        {
            @Override
            public List<PatchNotification> apply(ResultSet rs) throws SQLException
            {
                List<PatchNotification> result = new ArrayList<>();
                while (rs != null && rs.next())
                {
                    result.add(new PatchNotification(rs.getInt("patch_notification_id"), rs.getInt("software_title_id"), rs.getString("latest_version"), rs.getLong("published_date_epoch")));
                }
                return result;
            }
        });
        return notifications == null ? new ArrayList<PatchNotification>() : notifications;
    }

    /** Dismisses a notice; false when none has this ID. */
    public static boolean delete(int id)
    {
        Integer count = DataSource.runSelect("SELECT COUNT(*) FROM patch_notifications WHERE patch_notification_id=?", jamfLog, new RsFunction<Integer>()
        {
            @Override
            public Integer apply(ResultSet rs) throws SQLException
            {
                return rs != null && rs.next() ? rs.getInt(1) : 0;
            }
        }, id);
        // The DELETE runs only when the count found a row; && short-circuits, so an unknown ID or
        // a failed count returns false without touching the table.
        return count != null && count > 0 && DataSource.runQuery("DELETE FROM patch_notifications WHERE patch_notification_id=?", jamfLog, id);
    }
}
