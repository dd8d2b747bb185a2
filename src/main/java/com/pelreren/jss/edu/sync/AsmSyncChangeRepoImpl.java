/*
 * Keeps a queue of sync requests for Apple School Manager instances through DataSource, with one
 * shared instance. A request is inserted with its instance id and its sync type stored as an int.
 * Requests are read back as AsmSyncChange objects in change_id order and are removed one at a time
 * by change_id or all together.
 */
package com.pelreren.jss.edu.sync;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The pending sync changes, in apple_school_manager_sync_changes, oldest first.
 */
public class AsmSyncChangeRepoImpl
{
    private static final Logger jamfLog = Logger.getLogger(AsmSyncChangeRepoImpl.class);
    private static final AsmSyncChangeRepoImpl instance = new AsmSyncChangeRepoImpl();

    private AsmSyncChangeRepoImpl()
    {
    }

    public static AsmSyncChangeRepoImpl getInstance()
    {
        return instance;
    }

    public boolean addAsmSyncChange(int asmId, AsmSyncType asmSyncType)
    {
        // The type is stored by its int value, and fromValue reads an unknown value back as
        // Scheduled.
        return DataSource.runQuery("INSERT INTO apple_school_manager_sync_changes (instance_id, sync_type) VALUES (?,?)", jamfLog, asmId, asmSyncType.toValue());
    }

    /** The pending changes, or null when they cannot be read. */
    public List<AsmSyncChange> getAsmSyncChanges()
    {
        return DataSource.runSelect("SELECT change_id, instance_id, sync_type FROM apple_school_manager_sync_changes ORDER BY change_id", jamfLog, new RsFunction<List<AsmSyncChange>>()
        {
            @Override
            public List<AsmSyncChange> apply(ResultSet rs) throws SQLException
            {
                // A null result set comes back as null, which callers must tell apart from an
                // empty list, meaning no change is pending.
                if (rs == null)
                {
                    return null;
                }
                List<AsmSyncChange> changes = new ArrayList<AsmSyncChange>();
                while (rs.next())
                {
                    changes.add(new AsmSyncChange(rs.getInt("change_id"), rs.getInt("instance_id"), AsmSyncType.fromValue(rs.getInt("sync_type"))));
                }
                return changes;
            }
        });
    }

    public boolean clearAsmSyncChanges(AsmSyncChange change)
    {
        // Only this one change is removed, so a change queued after the read stays pending.
        return DataSource.runQuery("DELETE FROM apple_school_manager_sync_changes WHERE change_id = ?", jamfLog, change.getChangeId());
    }

    public boolean clearAll()
    {
        // Every pending change is dropped, including any that no reader has seen yet.
        return DataSource.runQuery("DELETE FROM apple_school_manager_sync_changes", jamfLog);
    }
}
