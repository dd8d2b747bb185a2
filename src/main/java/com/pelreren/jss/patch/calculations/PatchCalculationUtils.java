/*
 * Answers which of a set of computer IDs meet one condition of a title or patch: having one of the
 * title's applications, having the patch's application at the patch's version, or running a macOS
 * the patch allows. Each lookup asks batches() for ID groups, runs one SELECT per group with a
 * matching IN list of placeholders, and unions the IDs the groups return. An empty ID set runs no
 * query and yields an empty set. A SELECT that comes back null aborts the whole lookup with
 * MembershipCalculationException, so callers never get a partial set.
 */
package com.pelreren.jss.patch.calculations;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.pelreren.VersionUtils;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.exceptions.advancedsearches.MembershipCalculationException;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.patch.SoftwareTitle;
import com.pelreren.jss.patch.jamfnation.Patch;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The inventory lookups of patch calculations, over computers_denormalized (os_version) and
 * computer_applications. Lists of computer IDs go to the database in batches
 * (PATCH_QUERY_BATCH_THRESHOLD); a set holding only 0 stands for all computers.
 */
public class PatchCalculationUtils
{
    private static final Logger jamfLog = Logger.getLogger(PatchCalculationUtils.class);
    private static final int DEVICE_OPTIMIZATION_THRESHOLD_DEFAULT = 100;
    private static final int QUERY_BATCH_DEFAULT = 1000;

    /** Up to how many remaining computers the lookups are narrowed to them. */
    public static int getDeviceOptimizationThreshold()
    {
        // 100 is the fallback handed to the setting lookup along with the key.
        return Knobs.getIntegerValue(SettingsKeys.SOFTWARE_TITLE_NUM_DEVICES_OPTIMIZATION_THRESHOLD, DEVICE_OPTIMIZATION_THRESHOLD_DEFAULT);
    }

    /**
     * Of the given computers, those that have one of the applications the title requires (its
     * own name when it names none).
     */
    public static Set<Integer> getComputersWithRequirementsBatched(SoftwareTitle softwareTitle, Set<Integer> computerIds) throws MembershipCalculationException
    {
        // A title with no requirements is matched by its own name, so the IN list below always has
        // at least one entry.
        List<String> applications = softwareTitle.getRequirements().isEmpty() ? Collections.singletonList(softwareTitle.getName()) : softwareTitle.getRequirements();
        // One placeholder per application, e.g. three applications give IN (?,?,?); the
        // applications are bound first, before any computer IDs.
        String sql = "SELECT DISTINCT computer_id FROM computer_applications WHERE application_name IN (" + placeholders(applications.size()) + ")";
        // Copied into an Object list because idsBatched appends each batch's computer IDs after
        // these values.
        return idsBatched(sql, new ArrayList<Object>(applications), computerIds);
    }

    /** The computers with the patch's application installed at the patch's version. */
    public static Set<Integer> getComputersOnThisVersionBatched(Patch patch, Set<Integer> computerIds) throws MembershipCalculationException
    {
        // The order here must match the order of the two ? marks in the SQL; the batch IDs are
        // bound after them.
        List<Object> params = new ArrayList<>();
        params.add(patch.getApplicationName());
        params.add(patch.getVersion());
        return idsBatched("SELECT DISTINCT computer_id FROM computer_applications WHERE application_name=? AND application_version=?", params, computerIds);
    }

    /** The computers whose macOS is at least the lowest the patch runs on. */
    public static Set<Integer> getComputersCapableOfThisVersionBatched(final Patch patch, Set<Integer> computerIds, SoftwareTitle softwareTitle) throws MembershipCalculationException
    {
        Set<Integer> capable = new HashSet<>();
        for (List<Integer> batch : batches(computerIds))
        {
            List<Object> params = new ArrayList<Object>(batch);
            // With an empty batch (the set holding only 0) there is no WHERE, so every row of
            // computers_denormalized is read.
            List<Integer> ids = DataSource.runSelect("SELECT computer_id, os_version FROM computers_denormalized" + (batch.isEmpty() ? "" : " WHERE computer_id IN (" + placeholders(batch.size()) + ")"), jamfLog, new RsFunction<List<Integer>>()
            {
                @Override
                public List<Integer> apply(ResultSet rs) throws SQLException
                {
                    List<Integer> result = new ArrayList<>();
                    while (rs != null && rs.next())
                    {
                        // A blank minimum admits every computer; otherwise VersionUtils, given the
                        // patch minimum and the computer's os_version, decides.
                        if (StringUtils.isBlank(patch.getMinimumOperatingSystem()) || VersionUtils.isVersionGreaterThanOrEqual(patch.getMinimumOperatingSystem(), rs.getString("os_version")))
                        {
                            result.add(rs.getInt("computer_id"));
                        }
                    }
                    return result;
                }
            }, params.toArray());
            // runSelect returning null is treated as a failed query and ends the lookup, rather
            // than leaving out this batch's computers.
            if (ids == null)
            {
                throw new MembershipCalculationException("Unable to read the operating systems for " + softwareTitle + " " + patch, null);
            }
            capable.addAll(ids);
        }
        return capable;
    }

    private static Set<Integer> idsBatched(String sql, List<Object> params, Set<Integer> computerIds) throws MembershipCalculationException
    {
        Set<Integer> found = new HashSet<>();
        for (List<Integer> batch : batches(computerIds))
        {
            // A fresh copy per batch, so IDs from one batch are not bound again in the next.
            List<Object> all = new ArrayList<>(params);
            all.addAll(batch);
            // Appended with AND because every SQL passed in already has a WHERE; an empty batch
            // adds no filter, so all matching computers are returned.
            List<Integer> ids = DataSource.runSelect(sql + (batch.isEmpty() ? "" : " AND computer_id IN (" + placeholders(batch.size()) + ")"), jamfLog, new RsFunction<List<Integer>>()
            {
                @Override
                public List<Integer> apply(ResultSet rs) throws SQLException
                {
                    List<Integer> result = new ArrayList<>();
                    while (rs != null && rs.next())
                    {
                        // Column 1 is computer_id, the only column these SELECTs return.
                        result.add(rs.getInt(1));
                    }
                    return result;
                }
            }, all.toArray());
            if (ids == null)
            {
                throw new MembershipCalculationException("Unable to look up computers: " + sql, null);
            }
            found.addAll(ids);
        }
        return found;
    }

    /** The IDs in batches; one empty batch (no narrowing) for the set holding only 0. */
    private static List<List<Integer>> batches(Set<Integer> computerIds)
    {
        if (computerIds.isEmpty())
        {
            // No batches means no query runs, and the callers return their empty set.
            return Collections.emptyList();
        }
        if (computerIds.equals(Collections.singleton(0)))
        {
            // One empty batch tells the callers to run their SELECT once without a computer_id
            // filter.
            return Collections.singletonList(Collections.<Integer>emptyList());
        }
        List<List<Integer>> batches = new ArrayList<>();
        // Batch size comes from the setting, 1000 if none; e.g. 2500 IDs give batches of 1000,
        // 1000 and 500, in the set's iteration order.
        for (List<Integer> batch : Iterables.partition(computerIds, Knobs.getIntegerValue(SettingsKeys.PATCH_QUERY_BATCH_THRESHOLD, QUERY_BATCH_DEFAULT)))
        {
            batches.add(Lists.newArrayList(batch));
        }
        return batches;
    }

    private static String placeholders(int count)
    {
        // Callers only pass counts of 1 or more, since an empty IN () would not be valid SQL; e.g.
        // 3 gives "?,?,?".
        return StringUtils.repeat("?", ",", count);
    }
}
