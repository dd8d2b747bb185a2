package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base helper for command classes stored in mobile_device_management_commands; subclasses write
 * their own columns, the row is deleted by its id here.
 */
public abstract class AbstractCommandHelper<T extends AbstractCommand> extends CRUDHelper<T>
{
    private static final Logger jamfLog = Logger.getLogger(AbstractCommandHelper.class);

    protected AbstractCommandHelper(T object)
    {
        super(object);
    }

    @Override
    protected boolean delete(T object)
    {
        PreparedStatement ps = null;
        try
        {
            // This statement touches only mobile_device_management_commands. Rows that other
            // tables hold for the command are not deleted here.
            ps = DataSource.prepareStatementForExecute("DELETE FROM mobile_device_management_commands WHERE mobile_device_management_command_id=?");
            ps.setInt(1, object.getID());
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error("Error deleting command " + object.getID(), e);
            // Any failure, including in preparing the statement, is logged and reported as false,
            // never thrown.
            return false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * Commands are not reported in the frequency metrics.
     */
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        return null;
    }
}
