package com.pelreren.jss.objects.category;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * The categories objects are filed under, kept in category_objects (category_id, object_type,
 * object_id, is_primary).
 */
public class CategoryHelper
{
    private static final Logger jamfLog = Logger.getLogger(CategoryHelper.class);

    /** Fills the profile's category IDs and its primary category from the stored rows. */
    public static void readCategoriesForObject(final IOSConfigurationProfile profile)
    {
        DataSource.runSelect("SELECT category_id, is_primary FROM category_objects WHERE object_type=? AND object_id=?", jamfLog, new RsFunction<Void>()
        {
            @Override
            public Void apply(ResultSet rs) throws SQLException
            {
                profile.getCategoryIDs().clear();
                while (rs != null && rs.next())
                {
                    profile.getCategoryIDs().add(rs.getInt("category_id"));
                    if (rs.getBoolean("is_primary"))
                    {
                        profile.setPrimaryCategoryID(rs.getInt("category_id"));
                    }
                }
                return null;
            }
        }, profile.getObjectID(), profile.getID());
    }
}
