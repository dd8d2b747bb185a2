package com.pelreren.jss.edu.settings;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.edu.sync.AsmActiveSync;
import com.pelreren.jss.edu.sync.AsmActiveSyncRepoImpl;
import com.pelreren.jss.edu.sync.AsmSyncChangeRepoImpl;
import com.pelreren.jss.edu.sync.AsmSyncType;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Keeps the ASM instances of apple_school_manager_instances in memory (refresh() reloads them; an
 * instance not held yet is read when asked for by ID) and records their syncs.
 */
public class AppleSchoolManagerInstanceHelper
{
    private static final Logger jamfLog = Logger.getLogger(AppleSchoolManagerInstanceHelper.class);
    /**
     * Eager singleton: loading the class runs refresh(), so the first getInstance() already reads
     * the table.
     */
    private static final AppleSchoolManagerInstanceHelper instance = new AppleSchoolManagerInstanceHelper();
    private static final String SELECT = "SELECT * FROM apple_school_manager_instances";

    /**
     * Never changed in place, only replaced by a new map. Readers therefore see a whole map
     * without locking. LinkedHashMap keeps the ORDER BY name order.
     */
    private volatile Map<Integer, AppleSchoolManagerInstance> instances = new LinkedHashMap<Integer, AppleSchoolManagerInstance>();

    private AppleSchoolManagerInstanceHelper()
    {
        refresh();
    }

    public static AppleSchoolManagerInstanceHelper getInstance()
    {
        return instance;
    }

    public void refresh()
    {
        List<AppleSchoolManagerInstance> read = select(SELECT + " ORDER BY name");
        // A failed read returns null and leaves the previous map, so a database error does not
        // empty the cache.
        if (read != null)
        {
            Map<Integer, AppleSchoolManagerInstance> loaded = new LinkedHashMap<Integer, AppleSchoolManagerInstance>();
            for (AppleSchoolManagerInstance asm : read)
            {
                loaded.put(asm.getID(), asm);
            }
            instances = loaded;
        }
    }

    public List<AppleSchoolManagerInstance> getASMInstances()
    {
        // A copy, so callers cannot change the cache.
        return new ArrayList<AppleSchoolManagerInstance>(instances.values());
    }

    /** The instance with this ID, or null when there is none. */
    public AppleSchoolManagerInstance getById(int id)
    {
        AppleSchoolManagerInstance asm = instances.get(id);
        if (asm == null)
        {
            // On a cache miss the row is read. An ID with no row is not cached, so every call for
            // it queries again.
            List<AppleSchoolManagerInstance> read = select(SELECT + " WHERE instance_id = ?", id);
            if (read != null && !read.isEmpty())
            {
                asm = read.get(0);
                // Copy, add, then swap, as refresh() does. The new instance goes to the end, out
                // of name order, until the next refresh().
                Map<Integer, AppleSchoolManagerInstance> added = new LinkedHashMap<Integer, AppleSchoolManagerInstance>(instances);
                added.put(id, asm);
                instances = added;
            }
        }
        return asm;
    }

    /**
     * Asks the sync monitor to sync the instance now; until it starts, the instance shows a
     * pending sync.
     */
    public void manuallySyncAsmInstance(AppleSchoolManagerInstance asm)
    {
        if (asm == null)
        {
            return;
        }
        // A pending sync is added only when none exists, so a running or pending one is kept. The
        // change is queued either way.
        if (AsmActiveSyncRepoImpl.getInstance().getAsmActiveSync(asm.getID()) == null)
        {
            AsmActiveSyncRepoImpl.getInstance().addAsmActiveSync(new AsmActiveSync(asm.getID(), AsmSyncType.Manual, AsmActiveSync.AsmSyncStatus.Pending));
        }
        AsmSyncChangeRepoImpl.getInstance().addAsmSyncChange(asm.getID(), AsmSyncType.Manual);
    }

    /** Asks the sync monitor to schedule the syncs of every instance, as at start. */
    public void scheduleAllSyncs()
    {
        // Uses the cached list, so an instance not loaded yet gets no scheduled sync.
        for (AppleSchoolManagerInstance asm : getASMInstances())
        {
            AsmSyncChangeRepoImpl.getInstance().addAsmSyncChange(asm.getID(), AsmSyncType.Scheduled);
        }
    }

    /** Records when the instance's sync ended and whether it succeeded. */
    public void saveSyncForAsmInstance(AppleSchoolManagerInstance asm, DateTime when, boolean success)
    {
        // Updates the given object, the row, and the cached object when that is a different copy,
        // so both show the same last sync.
        asm.setLastSync(when.getMillis(), success);
        DataSource.runQuery("UPDATE apple_school_manager_instances SET last_sync_epoch = ?, last_sync_success = ? WHERE instance_id = ?", jamfLog,
                when.getMillis(), success, asm.getID());
        AppleSchoolManagerInstance held = instances.get(asm.getID());
        if (held != null && held != asm)
        {
            held.setLastSync(when.getMillis(), success);
        }
    }

    /** When the instance last synced, in the account's date format and time zone; "Never" when it did not. */
    public String getLastSyncStringAsmInstance(AppleSchoolManagerInstance asm, Account user)
    {
        if (asm.getLastSyncEpoch() == 0)
        {
            return "Never";
        }
        // A failed sync still shows its time, with " (Failed)" after it.
        return format(asm.getLastSyncEpoch(), user) + (asm.isLastSyncSuccess() ? "" : " (Failed)");
    }

    /** When the instance syncs next: one sync interval after its last sync, "Pending" before its first. */
    public String getNextSyncStringAsmInstance(AppleSchoolManagerInstance asm, Account user)
    {
        if (asm.getLastSyncEpoch() == 0)
        {
            return "Pending";
        }
        // Counted from the end of the last sync. Example: last sync at 1,000,000 ms with 1440
        // minutes gives 1,000,000 + 86,400,000 = 87,400,000 ms.
        return format(asm.getLastSyncEpoch() + TimeUnit.MINUTES.toMillis(asm.getSyncIntervalMinutes()), user);
    }

    private static String format(long epoch, Account user)
    {
        // A new SimpleDateFormat on each call, because instances are not thread-safe. The quotes
        // make "at" literal, giving "<date> at 3:05 PM".
        SimpleDateFormat format = new SimpleDateFormat(user.getDateFormatPattern() + " 'at' h:mm a");
        // TimeZone.getTimeZone falls back to GMT for an unknown ID.
        format.setTimeZone(TimeZone.getTimeZone(user.getTimezoneRegionName()));
        return format.format(new Date(epoch));
    }

    private static List<AppleSchoolManagerInstance> select(String sql, Object... params)
    {
        return DataSource.runSelect(sql, jamfLog, new RsFunction<List<AppleSchoolManagerInstance>>()
        {
            @Override
            public List<AppleSchoolManagerInstance> apply(ResultSet rs) throws SQLException
            {
                // A null result set yields null rather than an empty list, so callers can tell a
                // failed read from no rows.
                if (rs == null)
                {
                    return null;
                }
                List<AppleSchoolManagerInstance> read = new ArrayList<AppleSchoolManagerInstance>();
                while (rs.next())
                {
                    read.add(new AppleSchoolManagerInstance(rs));
                }
                return read;
            }
        }, params);
    }
}
