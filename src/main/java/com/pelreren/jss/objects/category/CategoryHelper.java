/*
 * Reads category data through DataSource.runSelect, handing each query a row mapper.
 * readCategoriesForObject fills an IOSConfigurationProfile's category ID list and primary category
 * from category_objects, keyed by the profile's object type and ID. getCategories and
 * getCategoryByID share the READER mapper over categories, and turn a null select result into an
 * empty list or null.
 */
package com.pelreren.jss.objects.category;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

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
        // The two parameters bind in order: object_type takes profile.getObjectID(), the type
        // code, and object_id takes profile.getID().
        DataSource.runSelect("SELECT category_id, is_primary FROM category_objects WHERE object_type=? AND object_id=?", jamfLog, new RsFunction<Void>()
        {
            @Override
            public Void apply(ResultSet rs) throws SQLException
            {
                // Clearing first makes the list mirror the stored rows, so reading the same
                // profile twice does not add its IDs twice.
                profile.getCategoryIDs().clear();
                while (rs != null && rs.next())
                {
                    profile.getCategoryIDs().add(rs.getInt("category_id"));
                    // Each flagged row overwrites the primary ID, so with several flagged rows the
                    // last one read wins; with none flagged the profile's earlier primary ID is
                    // kept.
                    if (rs.getBoolean("is_primary"))
                    {
                        profile.setPrimaryCategoryID(rs.getInt("category_id"));
                    }
                }
                return null;
            }
        }, profile.getObjectID(), profile.getID());
    }

    /**
     * Shared by both category queries, so each must select category_id and name; the list keeps
     * the row order of the query.
     */
    private static final RsFunction<List<Category>> READER = new RsFunction<List<Category>>()
    {
        @Override
        public List<Category> apply(ResultSet rs) throws SQLException
        {
            List<Category> categories = new ArrayList<Category>();
            while (rs != null && rs.next())
            {
                categories.add(new Category(rs.getInt("category_id"), rs.getString("name")));
            }
            return categories;
        }
    };

    /** Every category, ordered by name. */
    public static List<Category> getCategories()
    {
        List<Category> categories = DataSource.runSelect("SELECT category_id, name FROM categories ORDER BY name", jamfLog, READER);
        return categories == null ? new ArrayList<Category>() : categories;
    }

    /** The category with the ID, or null. */
    public static Category getCategoryByID(int id)
    {
        List<Category> categories = DataSource.runSelect("SELECT category_id, name FROM categories WHERE category_id=?", jamfLog, READER, id);
        // Only the first row is used, and an empty or null result gives null.
        return categories == null || categories.isEmpty() ? null : categories.get(0);
    }
}
