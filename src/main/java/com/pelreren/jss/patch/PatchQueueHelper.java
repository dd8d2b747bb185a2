/*
 * Maps patch_queue rows to PatchQueue objects and back. Reads go through the shared READER or a
 * report query that joins titles and patches. The deletes clear every row of one computer or of
 * one title, and createBatch inserts many queues in a single JDBC batch.
 */
package com.pelreren.jss.patch;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reads and writes the patch queues (patch_queue): per computer and title, the installed patch and
 * the newest patch the computer can take.
 */
public class PatchQueueHelper
{
    private static final Logger jamfLog = Logger.getLogger(PatchQueueHelper.class);
    private static final PatchQueueHelper INSTANCE = new PatchQueueHelper();

    /**
     * Holds no state, so one instance serves every query; rows become PatchQueue objects in result
     * order, and no rows give an empty list.
     */
    private static final RsFunction<List<PatchQueue>> READER = new RsFunction<List<PatchQueue>>()
    {
        @Override
        public List<PatchQueue> apply(ResultSet rs) throws SQLException
        {
            List<PatchQueue> queues = new ArrayList<>();
            while (rs != null && rs.next())
            {
                queues.add(new PatchQueue(rs.getInt("software_title_id"), rs.getInt("computer_id"), rs.getInt("have_patch_id"), rs.getInt("need_patch_id")));
            }
            return queues;
        }
    };

    public static PatchQueueHelper getInstance()
    {
        return INSTANCE;
    }

    /** The computer's stored patch queues by software title ID. */
    public static Map<Integer, PatchQueue> getPatchQueuesBySoftwareTitleIds(int computerId)
    {
        Map<Integer, PatchQueue> byTitle = new HashMap<>();
        // Keyed by software title ID; if the computer has two rows for one title, the one read
        // later replaces the first in the map.
        List<PatchQueue> queues = DataSource.runSelect("SELECT * FROM patch_queue WHERE computer_id=?", jamfLog, READER, computerId);
        if (queues != null)
        {
            for (PatchQueue queue : queues)
            {
                byTitle.put(queue.getSoftwareTitleId(), queue);
            }
        }
        return byTitle;
    }

    /**
     * The computer's patch report, by title name: the newest version it can take (the title's
     * latest when it can take none) and the installed version.
     */
    public List<PatchReportComputerInv> getComputerManagementPatchReporting(int computerId)
    {
        // Both patch joins are LEFT JOINs, so a queue whose patch IDs match no patches row still
        // appears, with a null version. The title join is inner, so queues of a title missing from
        // patch_software_titles are left out.
        List<PatchReportComputerInv> report = DataSource.runSelect("SELECT t.name, t.latest_version, q.have_patch_id, have.version AS have_version, need.version AS need_version FROM patch_queue q"
                + " JOIN patch_software_titles t ON t.software_title_id = q.software_title_id"
                + " LEFT JOIN patches have ON have.patch_id = q.have_patch_id"
                + " LEFT JOIN patches need ON need.patch_id = q.need_patch_id"
                + " WHERE q.computer_id=? ORDER BY t.name", jamfLog, new RsFunction<List<PatchReportComputerInv>>()
        {
            @Override
            public List<PatchReportComputerInv> apply(ResultSet rs) throws SQLException
            {
                List<PatchReportComputerInv> result = new ArrayList<>();
                while (rs != null && rs.next())
                {
                    String need = rs.getString("need_version");
                    String have = rs.getString("have_version");
                    // With no need version, the title's latest_version is shown; with no have
                    // version, the patch ID is reported as -1 and the version as "". Example: need
                    // null, latest "5.0", have "4.2" with ID 17 gives (name, "5.0", 17, "4.2").
                    result.add(new PatchReportComputerInv(rs.getString("name"), need == null ? rs.getString("latest_version") : need,
                        have == null ? -1 : rs.getInt("have_patch_id"), have == null ? "" : have));
                }
                return result;
            }
        }, computerId);
        return report == null ? new ArrayList<PatchReportComputerInv>() : report;
    }

    public boolean deleteDevice(int computerId)
    {
        return DataSource.runQuery("DELETE FROM patch_queue WHERE computer_id=?", jamfLog, computerId);
    }

    public boolean deleteSoftwareTitle(int softwareTitleId)
    {
        return DataSource.runQuery("DELETE FROM patch_queue WHERE software_title_id=?", jamfLog, softwareTitleId);
    }

    public boolean createBatch(List<PatchQueue> patchQueues)
    {
        // An empty list returns true at once, so no statement is prepared.
        if (patchQueues.isEmpty())
        {
            return true;
        }
        PreparedStatement ps = null;
        try
        {
            // One prepared insert is reused: each queue's four values are bound in column order
            // and added to the batch, then all rows go in one executeBatch.
            ps = DataSource.prepareStatementForExecute("INSERT INTO patch_queue (software_title_id, computer_id, have_patch_id, need_patch_id) VALUES (?,?,?,?)");
            for (PatchQueue queue : patchQueues)
            {
                ps.setInt(1, queue.getSoftwareTitleId());
                ps.setInt(2, queue.getComputerId());
                ps.setInt(3, queue.getHavePatchId());
                ps.setInt(4, queue.getNeedPatchId());
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
            return true;
        }
        catch (SQLException e)
        {
            // Any SQLException while preparing, binding or executing is logged with the batch size
            // and reported as false. The finally block closes the statement either way, and it
            // gets null when preparing itself failed.
            jamfLog.error("Unable to store " + patchQueues.size() + " patch queues", e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }
}
