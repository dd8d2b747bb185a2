/*
 * Maps user extension attributes to rows of user_object_extension_attributes through DataSource
 * calls. The list query and the single-row read share one column list and one row reader. The CRUD
 * entry points are protected overrides reached through the CRUDHelper base, while the sorted list
 * and a count per data type are public. One shared instance comes from getInstance.
 */
package com.pelreren.jss.objects.users;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.google.common.base.Function;

import org.apache.log4j.Logger;

/**
 * Stores user extension attributes in user_object_extension_attributes.
 */
public class UserExtensionAttributeHelper extends CRUDHelper<UserExtensionAttribute>
{
    private static final Logger jamfLog = Logger.getLogger(UserExtensionAttributeHelper.class);
    private static final UserExtensionAttributeHelper INSTANCE = new UserExtensionAttributeHelper();
    /**
     * Column list used by every select here; it must match the columns that the
     * UserExtensionAttribute(ResultSet) constructor reads.
     */
    private static final String SELECT = "SELECT user_object_extension_attribute_id, display_name, data_type FROM user_object_extension_attributes";

    public UserExtensionAttributeHelper()
    {
        super(new UserExtensionAttribute());
    }

    public static UserExtensionAttributeHelper getInstance()
    {
        return INSTANCE;
    }

    private static final RsFunction<List<UserExtensionAttribute>> READER = new RsFunction<List<UserExtensionAttribute>>()
    {
        @Override
        public List<UserExtensionAttribute> apply(ResultSet rs) throws SQLException
        {
            List<UserExtensionAttribute> result = new ArrayList<UserExtensionAttribute>();
            // The null check turns a missing result set into an empty list, and each row becomes
            // one attribute.
            while (rs != null && rs.next())
            {
                result.add(new UserExtensionAttribute(rs));
            }
            return result;
        }
    };

    public static List<UserExtensionAttribute> getUserExtensionAttributes()
    {
        List<UserExtensionAttribute> eas = DataSource.runSelect(SELECT + " ORDER BY display_name", jamfLog, READER);
        // Callers get an empty list rather than null when runSelect returns null.
        return eas == null ? new ArrayList<UserExtensionAttribute>() : eas;
    }

    @Override
    protected boolean create(final UserExtensionAttribute ea)
    {
        return DataSource.runInsert("INSERT INTO user_object_extension_attributes (display_name, data_type) VALUES (?,?)", jamfLog, new Function<Integer, Void>()
        {
            @Override
            public Void apply(Integer id)
            {
                // The generated key handed to this callback is written into the attribute, so the
                // caller's object holds its new ID once create returns.
                ea.setID(id);
                return null;
            }
        }, ea.getName(), ea.getDataType());
    }

    @Override
    protected UserExtensionAttribute read(int id)
    {
        List<UserExtensionAttribute> eas = DataSource.runSelect(SELECT + " WHERE user_object_extension_attribute_id=?", jamfLog, READER, id);
        // Null both when no row has this ID and when runSelect returns null.
        return eas == null || eas.isEmpty() ? null : eas.get(0);
    }

    @Override
    protected boolean update(UserExtensionAttribute ea)
    {
        return DataSource.runQuery("UPDATE user_object_extension_attributes SET display_name=?, data_type=? WHERE user_object_extension_attribute_id=?", jamfLog, ea.getName(), ea.getDataType(), ea.getID());
    }

    @Override
    protected boolean delete(UserExtensionAttribute ea)
    {
        return DataSource.runQuery("DELETE FROM user_object_extension_attributes WHERE user_object_extension_attribute_id=?", jamfLog, ea.getID());
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // One bucket per data_type value, labelled metricType, with its row count as cnt.
        return buildFrequencyDistributionList("SELECT data_type AS metricType, COUNT(*) AS cnt FROM user_object_extension_attributes GROUP BY data_type");
    }
}
