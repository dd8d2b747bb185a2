package com.pelreren.jss.objects.jsam;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Stores infrastructure manager servers in the "jsams" table.
 */
@Component
public class JsamHelper extends CRUDHelper<Jsam>
{
    private static final Logger jamfLog = Logger.getLogger(JsamHelper.class);

    public JsamHelper()
    {
        super(new Jsam());
    }

    public List<Jsam> getJsamServers()
    {
        List<Jsam> jsams = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT jsam_id, name, last_checkin_epoch FROM jsams ORDER BY name");
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                jsams.add(new Jsam(rs));
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error looking up infrastructure managers", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return jsams;
    }

    @Override
    protected boolean create(Jsam jsam)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForAutoID("INSERT INTO jsams (name, last_checkin_epoch) VALUES (?, ?)");
            ps.setString(1, jsam.getName());
            ps.setLong(2, jsam.getLastCheckinEpoch());
            jsam.setID(DataSource.executeInsertAndReturnAutoID(ps));
            return true;
        }
        catch (Exception e)
        {
            jamfLog.error("Error creating infrastructure manager", e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    protected Jsam read(int id)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT jsam_id, name, last_checkin_epoch FROM jsams WHERE jsam_id = ?");
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            return rs.next() ? new Jsam(rs) : null;
        }
        catch (Exception e)
        {
            jamfLog.error("Error reading infrastructure manager " + id, e);
            return null;
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }

    @Override
    protected boolean update(Jsam jsam)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute("UPDATE jsams SET name = ?, last_checkin_epoch = ? WHERE jsam_id = ?");
            ps.setString(1, jsam.getName());
            ps.setLong(2, jsam.getLastCheckinEpoch());
            ps.setInt(3, jsam.getID());
            DataSource.execute(ps);
            return true;
        }
        catch (Exception e)
        {
            jamfLog.error("Error updating infrastructure manager " + jsam.getID(), e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    protected boolean delete(Jsam jsam)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute("DELETE FROM jsams WHERE jsam_id = ?");
            ps.setInt(1, jsam.getID());
            DataSource.execute(ps);
            return true;
        }
        catch (Exception e)
        {
            jamfLog.error("Error deleting infrastructure manager " + jsam.getID(), e);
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
        List<FreqWrapper> metrics = new ArrayList<>();
        metrics.add(new FreqWrapper(Jsam.class.getSimpleName(), "", getJsamServers().size()));
        return metrics;
    }
}
