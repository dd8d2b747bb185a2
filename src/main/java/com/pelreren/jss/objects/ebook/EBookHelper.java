/*
 * Loads books from the ebooks table in two shapes: full EBook objects for listing and deployment,
 * and an ID-to-name map for labelling install commands. Each query maps its rows inside an
 * RsFunction. A null result from DataSource.runSelect becomes an empty collection, so neither
 * method returns null.
 */
package com.pelreren.jss.objects.ebook;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.DeployableObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reads the books of the ebooks table.
 */
public class EBookHelper
{
    private static final Logger jamfLog = Logger.getLogger(EBookHelper.class);

    /** All books ordered by name, with their scope. */
    public static List<EBook> getEBooks()
    {
        List<EBook> books = DataSource.runSelect("SELECT ebook_id, ebook_name, in_house, install_automatically, deploy_as_managed, file_name FROM ebooks ORDER BY ebook_name", jamfLog, new RsFunction<List<EBook>>()
        {
            @Override
            public List<EBook> apply(ResultSet rs) throws SQLException
            {
                List<EBook> result = new ArrayList<EBook>();
                // The null check covers a missing result set. The loop then builds one book per
                // row, in the name order set by ORDER BY.
                while (rs != null && rs.next())
                {
                    EBook book = new EBook();
                    book.setID(rs.getInt("ebook_id"));
                    book.setName(rs.getString("ebook_name"));
                    book.setInHouse(rs.getBoolean("in_house"));
                    book.setInstalledAutomatically(rs.getBoolean("install_automatically"));
                    book.setDeployAsManagedEbook(rs.getBoolean("deploy_as_managed"));
                    // file_name may be null for a store book; EBook.isFileAvailable treats null
                    // and empty alike.
                    book.setFileName(rs.getString("file_name"));
                    result.add(book);
                }
                return result;
            }
        });
        // On a null result the empty list is returned before the scope lookup, so lookupScope runs
        // only on a list read from the table.
        if (books == null)
        {
            return new ArrayList<EBook>();
        }
        DeployableObject.lookupScope(books);
        return books;
    }

    /** Book names by ID, for naming install commands. */
    public static Map<Integer, String> getEBooksNameAndID()
    {
        Map<Integer, String> names = DataSource.runSelect("SELECT ebook_id, ebook_name FROM ebooks", jamfLog, new RsFunction<Map<Integer, String>>()
        {
            @Override
            public Map<Integer, String> apply(ResultSet rs) throws SQLException
            {
                // LinkedHashMap keeps the rows in the order the database returned them. The query
                // has no ORDER BY, so that order is whatever the database gives.
                Map<Integer, String> result = new LinkedHashMap<Integer, String>();
                while (rs != null && rs.next())
                {
                    result.put(rs.getInt("ebook_id"), rs.getString("ebook_name"));
                }
                return result;
            }
        });
        // A null result becomes an empty map, so callers can look up names without a null check.
        return names == null ? new LinkedHashMap<Integer, String>() : names;
    }
}
