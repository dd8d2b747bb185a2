/*
 * Builds one page of a mobile device group's Wallpaper command history. It makes two queries over
 * the shared FROM clause: a count of all matching commands and a sorted, limited page. Because
 * both use FROM, the count and the page always apply the same filter, with groupID bound first.
 * Each row becomes a three-item array of device name, status text and display date, wrapped with
 * the count in a JSONObject.
 */
package com.pelreren.jss.objects.mobiledevicegroup.automatedmanagment;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.utils.DateUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of the wallpaper commands sent to the members of a mobile device group, for the
 * group's history table: device name, status and date, newest first unless sorted otherwise.
 */
public class WallpaperCommandHistory
{
    private static final Logger jamfLog = Logger.getLogger(WallpaperCommandHistory.class);
    /**
     * orderBy only picks an index into this array, so the ORDER BY text is always one of these
     * three columns.
     */
    private static final String[] COLUMNS = {"d.display_name", "status", "c.date_sent_epoch"};
    private static final String FROM = " FROM mobile_device_management_commands c JOIN mobile_device_group_memberships m ON m.mobile_device_id=c.device_id"
            + " LEFT JOIN mobile_devices d ON d.mobile_device_id=c.device_id WHERE c.command='Wallpaper' AND m.mobile_device_group_id=?";

    private final int groupID;
    /**
     * Each sent date is formatted by DateUtils with this request.
     */
    private final HttpServletRequest request;

    public WallpaperCommandHistory(int groupID, HttpServletRequest request)
    {
        this.groupID = groupID;
        this.request = request;
    }

    /**
     * The commands from row start on, at most length of them, sorted by the column with index
     * orderBy (0 name, 1 status, 2 date) in orderDir ("asc" or "desc").
     */
    public JSONObject getWallpaperCommandHistory(int start, int length, String orderBy, String orderDir)
    {
        // A null, non-numeric or out-of-range orderBy (such as "5" or "-1") throws inside the try
        // and leaves this sent-date default.
        String column = COLUMNS[2];
        try
        {
            column = COLUMNS[Integer.parseInt(orderBy)];
        }
        catch (RuntimeException e)
        {
            // Unknown column: newest first.
        }
        // Anything but "asc", including null, sorts descending.
        String direction = "asc".equalsIgnoreCase(orderDir) ? "ASC" : "DESC";
        Integer total = DataSource.runSelect("SELECT COUNT(*)" + FROM, jamfLog, new RsFunction<Integer>()
        {
            @Override
            public Integer apply(ResultSet rs) throws SQLException
            {
                return rs != null && rs.next() ? rs.getInt(1) : 0;
            }
        }, groupID);
        // Status is Completed when a completion date is set, else Failed on an APNs error, else
        // Pending, so sorting by it orders these texts alphabetically. LIMIT start, length skips
        // start rows: start 20 and length 10 return rows 21 to 30.
        JSONArray rows = DataSource.runSelect("SELECT d.display_name, IF(c.date_completed_epoch>0, 'Completed', IF(c.apns_result_status='Error', 'Failed', 'Pending')) AS status, c.date_sent_epoch"
                + FROM + " ORDER BY " + column + " " + direction + " LIMIT ?, ?", jamfLog, new RsFunction<JSONArray>()
        {
            @Override
            public JSONArray apply(ResultSet rs) throws SQLException
            {
                JSONArray data = new JSONArray();
                while (rs != null && rs.next())
                {
                    JSONArray row = new JSONArray();
                    row.put(rs.getString(1));
                    row.put(rs.getString(2));
                    long sent = rs.getLong(3);
                    // getLong gives 0 for a NULL date, which shows as an empty string.
                    row.put(sent > 0 ? DateUtils.getDisplayDateTime(DateUtils.getGCFromEpoch(sent), request) : "");
                    data.put(row);
                }
                return data;
            }
        }, groupID, start, length);
        JSONObject result = new JSONObject();
        // No search filter is applied, so the filtered count equals the total.
        result.put("recordsTotal", total == null ? 0 : total);
        result.put("recordsFiltered", total == null ? 0 : total);
        result.put("data", rows == null ? new JSONArray() : rows);
        return result;
    }
}
