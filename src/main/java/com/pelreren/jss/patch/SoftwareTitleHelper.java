package com.pelreren.jss.patch;

import com.google.common.base.Function;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Stores patch software titles in patch_software_titles; their versions are rows of patches.
 */
public class SoftwareTitleHelper extends CRUDHelper<BaseSoftwareTitle>
{
    private static final Logger jamfLog = Logger.getLogger(SoftwareTitleHelper.class);
    private static final SoftwareTitleHelper INSTANCE = new SoftwareTitleHelper();
    private static final String SELECT = "SELECT software_title_id, name FROM patch_software_titles";

    private static final RsFunction<List<BaseSoftwareTitle>> READER = new RsFunction<List<BaseSoftwareTitle>>()
    {
        @Override
        public List<BaseSoftwareTitle> apply(ResultSet rs) throws SQLException
        {
            List<BaseSoftwareTitle> titles = new ArrayList<>();
            while (rs != null && rs.next())
            {
                BaseSoftwareTitle title = new BaseSoftwareTitle();
                title.setID(rs.getInt("software_title_id"));
                title.setName(rs.getString("name"));
                titles.add(title);
            }
            return titles;
        }
    };

    private SoftwareTitleHelper()
    {
        super(new BaseSoftwareTitle());
    }

    public static SoftwareTitleHelper getInstance()
    {
        return INSTANCE;
    }

    /**
     * The inventory field name under which a title's patch versions are searched.
     */
    public static String getPatchReconFieldName(String softwareTitleName)
    {
        return ReconFieldHelper.PATCH_PREPEND_SPECIAL_WORD + softwareTitleName;
    }

    public List<BaseSoftwareTitle> getBaseSoftwareTitles()
    {
        List<BaseSoftwareTitle> titles = DataSource.runSelect(SELECT + " ORDER BY name", jamfLog, READER);
        return titles == null ? new ArrayList<BaseSoftwareTitle>() : titles;
    }

    /**
     * For each title ID (as text), its versions mapped to their patch IDs (as text).
     */
    public Map<String, Map<String, String>> getPatchVersionsForReconFields()
    {
        Map<String, Map<String, String>> versions = DataSource.runSelect("SELECT software_title_id, version, patch_id FROM patches", jamfLog, new RsFunction<Map<String, Map<String, String>>>()
        {
            @Override
            public Map<String, Map<String, String>> apply(ResultSet rs) throws SQLException
            {
                Map<String, Map<String, String>> result = new HashMap<>();
                while (rs != null && rs.next())
                {
                    String titleId = String.valueOf(rs.getInt("software_title_id"));
                    if (!result.containsKey(titleId))
                    {
                        result.put(titleId, new HashMap<String, String>());
                    }
                    result.get(titleId).put(rs.getString("version"), String.valueOf(rs.getInt("patch_id")));
                }
                return result;
            }
        });
        return versions == null ? new HashMap<String, Map<String, String>>() : versions;
    }

    @Override
    protected boolean create(final BaseSoftwareTitle title)
    {
        return DataSource.runInsert("INSERT INTO patch_software_titles (name) VALUES (?)", jamfLog, new Function<Integer, Void>()
        {
            @Override
            public Void apply(Integer id)
            {
                title.setID(id);
                return null;
            }
        }, title.getName());
    }

    @Override
    protected BaseSoftwareTitle read(int id)
    {
        List<BaseSoftwareTitle> titles = DataSource.runSelect(SELECT + " WHERE software_title_id=?", jamfLog, READER, id);
        return titles == null || titles.isEmpty() ? null : titles.get(0);
    }

    @Override
    protected boolean update(BaseSoftwareTitle title)
    {
        return DataSource.runQuery("UPDATE patch_software_titles SET name=? WHERE software_title_id=?", jamfLog, title.getName(), title.getID());
    }

    @Override
    protected boolean delete(BaseSoftwareTitle title)
    {
        return DataSource.runQuery("DELETE FROM patch_software_titles WHERE software_title_id=?", jamfLog, title.getID());
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        return buildFrequencyDistributionList("SELECT 'Software Title' AS metricType, COUNT(*) AS cnt FROM patch_software_titles");
    }
}
