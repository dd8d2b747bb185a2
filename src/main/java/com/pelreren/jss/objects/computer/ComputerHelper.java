package com.pelreren.jss.objects.computer;

import com.pelreren.communication.beans.MacAddress;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.utils.PasswordService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Stores computers in "computers_denormalized" (computer_id, computer_name; udid and the
 * encrypted management account password are kept there too).
 */
public class ComputerHelper extends CRUDHelper<Computer>
{
    private static final Logger jamfLog = Logger.getLogger(ComputerHelper.class);
    private static final ComputerHelper instance = new ComputerHelper();

    /**
     * Orders reported MAC addresses by their text, ignoring case; addresses without a value come
     * last.
     */
    public static final Comparator<MacAddress> MacAddressComparator = new Comparator<MacAddress>()
    {
        @Override
        public int compare(MacAddress a, MacAddress b)
        {
            if (a.getValue() == null || b.getValue() == null)
            {
                return a.getValue() == null ? (b.getValue() == null ? 0 : 1) : -1;
            }
            return a.getValue().compareToIgnoreCase(b.getValue());
        }
    };

    private ComputerHelper()
    {
        super(new Computer());
    }

    public static ComputerHelper getInstance()
    {
        return instance;
    }

    /**
     * Returns null when no computer has this ID.
     */
    public static ComputerShell getComputerByID(int id)
    {
        Computer computer = instance.read(id);
        return computer == null ? null : new ComputerShell(computer.getID(), computer.getName());
    }

    /**
     * The computer with this UDID and its management account password, or null.
     */
    public static ComputerShell getComputerByUDID(String udid)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT computer_id, computer_name, management_password_encrypted FROM computers_denormalized WHERE udid = ?");
            ps.setString(1, udid);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                ComputerShell shell = new ComputerShell(rs.getInt("computer_id"), rs.getString("computer_name"));
                shell.setManagementPassword(PasswordService.decrypt(rs.getString("management_password_encrypted")));
                return shell;
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error reading computer " + udid, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return null;
    }

    /**
     * Stores the computer's management account password, encrypted.
     */
    public static boolean updateManagementAccountPassword(ComputerShell computer)
    {
        String password = computer.getManagementPassword();
        return DataSource.runQuery("UPDATE computers_denormalized SET management_password_encrypted = ? WHERE computer_id = ?", jamfLog,
            password == null || password.isEmpty() ? "" : PasswordService.encrypt(password), computer.getID());
    }

    @Override
    protected Computer read(int id)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT computer_id, computer_name FROM computers_denormalized WHERE computer_id = ?");
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                Computer computer = new Computer();
                computer.setID(rs.getInt("computer_id"));
                computer.setName(rs.getString("computer_name"));
                return computer;
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error reading computer " + id, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return null;
    }

    @Override
    protected boolean create(Computer computer)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForAutoID("INSERT INTO computers_denormalized (computer_name) VALUES (?)");
            ps.setString(1, computer.getName());
            computer.setID(DataSource.executeInsertAndReturnAutoID(ps));
            return true;
        }
        catch (Exception e)
        {
            jamfLog.error("Error creating computer", e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    @Override
    protected boolean update(Computer computer)
    {
        return execute("UPDATE computers_denormalized SET computer_name = ? WHERE computer_id = ?", computer, true);
    }

    @Override
    protected boolean delete(Computer computer)
    {
        return execute("DELETE FROM computers_denormalized WHERE computer_id = ?", computer, false);
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        return buildFrequencyDistributionList("SELECT 'Computer' AS metricType, COUNT(*) AS cnt FROM computers_denormalized");
    }

    private static boolean execute(String sql, Computer computer, boolean withName)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            int i = 1;
            if (withName)
            {
                ps.setString(i++, computer.getName());
            }
            ps.setInt(i, computer.getID());
            DataSource.execute(ps);
            return true;
        }
        catch (Exception e)
        {
            jamfLog.error("Error writing computer " + computer.getID(), e);
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }
}
