/*
 * Keeps icon images as rows of the attachments table, using prepared statements from DataSource
 * that each method releases in a finally block. create writes the name and bytes, marks the row as
 * an image and copies the generated key back onto the icon. read rebuilds an icon from the
 * filename and contents columns, while update and delete address the row by attachment_id.
 * replaceIcon combines update and create, so a caller holding a possibly stale id ends with either
 * a stored row's id or -1. SQL failures are logged and turned into false or null rather than
 * thrown.
 */
package com.pelreren.jss.objects.attachment;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Stores icons as rows of the attachments table.
 */
public class IconHelper extends CRUDHelper<Icon>
{
    private static final Logger jamfLog = Logger.getLogger(IconHelper.class);

    public IconHelper()
    {
        super(new Icon());
    }

    /**
     * Stores new contents for the icon with this id, or as a new icon when the id is -1 or no
     * longer stored. Returns the id the icon is stored under, or -1 when it could not be stored.
     */
    public static int replaceIcon(int id, String name, byte[] contents)
    {
        // The icon carries the caller's id so that update targets that row; for example, id 12
        // with a stored row 12 returns 12 unchanged.
        Icon icon = new Icon(name, contents);
        icon.setID(id);
        IconHelper helper = new IconHelper();
        // Because of the short-circuit, an id of -1 never reaches update. When update matches no
        // row, it returns false and the code falls through to an insert.
        if (id != -1 && helper.update(icon))
        {
            return id;
        }
        // The id is reset before the insert so that the icon does not keep the vanished row's id
        // if the insert throws before create sets one. On success create overwrites it with the
        // generated key.
        icon.setID(-1);
        return helper.create(icon) ? icon.getID() : -1;
    }

    @Override
    protected boolean create(Icon icon)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForAutoID("INSERT INTO attachments (filename, contents, file_type) VALUES (?, ?, ?)");
            ps.setString(1, icon.getName());
            ps.setBytes(2, icon.getContents());
            // The file_type column marks the row as an image within the attachments table.
            ps.setString(3, "image");
            int id = DataSource.executeInsertAndReturnAutoID(ps);
            // The returned key is copied onto the icon even when it is -1, and -1 is exactly what
            // this method reports as a failed insert.
            icon.setID(id);
            return id != -1;
        }
        catch (SQLException e)
        {
            jamfLog.error("Unable to store icon " + icon.getName(), e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    protected Icon read(int id)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // Only filename and contents are fetched. The id is already known from the argument
            // and is set on the rebuilt icon below.
            ps = DataSource.prepareStatementForExecuteQuery("SELECT filename, contents FROM attachments WHERE attachment_id = ?");
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // Only the first row is used. No row, or an SQL error, falls through to the null
            // return below.
            if (rs.next())
            {
                Icon icon = new Icon(rs.getString("filename"), rs.getBytes("contents"));
                icon.setID(id);
                return icon;
            }
        }
        catch (SQLException e)
        {
            jamfLog.error("Unable to read icon " + id, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return null;
    }

    /**
     * Returns false when no icon is stored under the id.
     */
    @Override
    protected boolean update(Icon icon)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute("UPDATE attachments SET filename = ?, contents = ? WHERE attachment_id = ?");
            ps.setString(1, icon.getName());
            ps.setBytes(2, icon.getContents());
            ps.setInt(3, icon.getID());
            // The result depends on the row count: zero rows, meaning no attachment has this id,
            // gives false, and replaceIcon relies on that to fall back to create.
            return DataSource.execute(ps) > 0;
        }
        catch (SQLException e)
        {
            jamfLog.error("Unable to update icon " + icon.getID(), e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    protected boolean delete(Icon icon)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute("DELETE FROM attachments WHERE attachment_id = ?");
            ps.setInt(1, icon.getID());
            DataSource.execute(ps);
            // The result is true once the statement runs, whether or not a row matched the id.
            return true;
        }
        catch (SQLException e)
        {
            jamfLog.error("Unable to delete icon " + icon.getID(), e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // Icons are counted with the file attachments.
        return null;
    }
}
