package com.pelreren.jss.events;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDObject;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

/**
 * The event log (table event_logs) records things done to objects such as devices. When an object
 * is deleted, its events are kept but marked, so they show as belonging to a deleted object.
 */
public class EventLogHelper
{
    private static final Logger jamfLog = Logger.getLogger(EventLogHelper.class);
    private static final EventLogHelper instance = new EventLogHelper();

    public static EventLogHelper getInstance()
    {
        return instance;
    }

    /**
     * Marks every event whose target is the given object as belonging to a deleted object.
     */
    public void markEventsForTargetToDeleted(CRUDObject target)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute("UPDATE event_logs SET target_deleted = 1 WHERE target_object_type = ? AND target_object_id = ?");
            // target_object_type takes the object's getObjectID() and target_object_id takes its
            // getID(), in the order of the placeholders.
            ps.setInt(1, target.getObjectID());
            ps.setInt(2, target.getID());
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            // A failure is only logged, so the caller goes on and the events are left unmarked.
            jamfLog.error("Unable to mark the events of deleted object " + target.getID(), e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }
}
