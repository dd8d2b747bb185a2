/*
 * Reads and writes computer extension attributes in extension_attributes through DataSource, with
 * one shared helper instance. Every select shares the SELECT prefix and READER, which turns each
 * result row into a ComputerExtensionAttribute. When DataSource gives back no list, list lookups
 * fall back to an empty list and single lookups to null. The create, read, update and delete
 * overrides supply the SQL for the CRUDHelper base, and create writes the generated key back into
 * the object it was given.
 */
package com.pelreren.jss.objects.computer;

import com.google.common.base.Function;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Stores computer extension attributes in extension_attributes.
 */
public class ComputerExtensionAttributeHelper extends CRUDHelper<ComputerExtensionAttribute>
{
    private static final Logger jamfLog = Logger.getLogger(ComputerExtensionAttributeHelper.class);
    private static final ComputerExtensionAttributeHelper INSTANCE = new ComputerExtensionAttributeHelper();
    private static final String SELECT = "SELECT * FROM extension_attributes";

    /**
     * Builds one attribute per row. The null test lets a select that gives no result set produce
     * an empty list instead of throwing.
     */
    private static final RsFunction<List<ComputerExtensionAttribute>> READER = new RsFunction<List<ComputerExtensionAttribute>>()
    {
        @Override
        public List<ComputerExtensionAttribute> apply(ResultSet rs) throws SQLException
        {
            List<ComputerExtensionAttribute> result = new ArrayList<>();
            while (rs != null && rs.next())
            {
                result.add(new ComputerExtensionAttribute(rs));
            }
            return result;
        }
    };

    private ComputerExtensionAttributeHelper()
    {
        // The base helper is handed an empty attribute.
        super(new ComputerExtensionAttribute());
    }

    public static ComputerExtensionAttributeHelper getInstance()
    {
        return INSTANCE;
    }

    public static List<ComputerExtensionAttribute> getComputerExtensionAttributes()
    {
        // Results are sorted by display_name. A null from DataSource becomes an empty list, so
        // callers can loop over the result without checking it.
        List<ComputerExtensionAttribute> eas = DataSource.runSelect(SELECT + " ORDER BY display_name", jamfLog, READER);
        return eas == null ? new ArrayList<ComputerExtensionAttribute>() : eas;
    }

    /**
     * The patch extension attribute stored for a software title's extension attribute key, or
     * null.
     */
    public static ComputerExtensionAttribute getComputerExtensionAttributesByPatchName(String key)
    {
        // The key is matched against display_name, and only rows flagged as patch attributes
        // count. If several rows match, the first row the database returns wins, because the query
        // has no ORDER BY.
        List<ComputerExtensionAttribute> eas = DataSource.runSelect(SELECT + " WHERE display_name=? AND is_patch_extension_attribute=1", jamfLog, READER, key);
        return eas == null || eas.isEmpty() ? null : eas.get(0);
    }

    @Override
    protected boolean create(final ComputerExtensionAttribute ea)
    {
        // The callback receives the generated key and stores it in ea, so after a successful
        // insert the caller's own object carries its new ID.
        return DataSource.runInsert("INSERT INTO extension_attributes (display_name, data_type, is_patch_extension_attribute) VALUES (?,?,?)", jamfLog, new Function<Integer, Void>()
        {
            @Override
            public Void apply(Integer id)
            {
                ea.setID(id);
                return null;
            }
        }, ea.getName(), ea.getDataType(), ea.isPatchExtensionAttribute());
    }

    @Override
    protected ComputerExtensionAttribute read(int id)
    {
        List<ComputerExtensionAttribute> eas = DataSource.runSelect(SELECT + " WHERE extension_attribute_id=?", jamfLog, READER, id);
        return eas == null || eas.isEmpty() ? null : eas.get(0);
    }

    @Override
    protected boolean update(ComputerExtensionAttribute ea)
    {
        // All three columns are rewritten. The row is found by ea's ID alone, so an ID that
        // matches no row changes nothing.
        return DataSource.runQuery("UPDATE extension_attributes SET display_name=?, data_type=?, is_patch_extension_attribute=? WHERE extension_attribute_id=?", jamfLog, ea.getName(), ea.getDataType(), ea.isPatchExtensionAttribute(), ea.getID());
    }

    @Override
    protected boolean delete(ComputerExtensionAttribute ea)
    {
        return DataSource.runQuery("DELETE FROM extension_attributes WHERE extension_attribute_id=?", jamfLog, ea.getID());
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // Counts attributes per data_type. The metricType and cnt aliases name the columns handed
        // to buildFrequencyDistributionList.
        return buildFrequencyDistributionList("SELECT data_type AS metricType, COUNT(*) AS cnt FROM extension_attributes GROUP BY data_type");
    }
}
