package com.pelreren.jss.objectmanagement;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

/**
 * The history of an object: who created, edited or deleted it, and when. Events are kept in the
 * object_history table.
 */
public class CRUDObjectHistory
{
    private static final Logger jamfLog = Logger.getLogger(CRUDObjectHistory.class);

    /**
     * Records an event, such as "Created" or "Edited Location", for the object. A null user is
     * recorded without a name (a change made by the server itself). Failures are logged only.
     */
    public static void addEvent(CRUDObject object, Account user, String event)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute("INSERT INTO object_history (object_type, object_id, username, event, timestamp_epoch) VALUES (?, ?, ?, ?, ?)");
            // object_type is the fixed type number of the object, and object_id is its ID.
            ps.setInt(1, object.getObjectID());
            ps.setInt(2, object.getID());
            ps.setString(3, user == null ? null : user.getName());
            ps.setString(4, event);
            ps.setLong(5, DateUtils.now());
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            // Caught so that a failure in the history never fails the change being recorded; in
            // that case the event is lost.
            jamfLog.error("Unable to record \"" + event + "\" in the object history", e);
        }
        finally
        {
            // ps is still null here if preparing the statement failed.
            DataSource.closeStatement(ps);
        }
    }
}
