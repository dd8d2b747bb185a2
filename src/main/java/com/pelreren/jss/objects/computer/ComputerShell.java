/*
 * Holds a computer's ID, its name and, when loaded, its management account password, and serves as
 * the computer's MDM target. Whether the computer is managed, and whether its MDM certificate is
 * dirty, is read from computers_denormalized on each call rather than kept in fields. Its push
 * token and magic are read from computer_mdm_tokens each time a check-in notification is built.
 * Equality and the hash code depend on the ID only.
 */
package com.pelreren.jss.objects.computer;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.mobiledevicemanagement.ComputerCheckInPush;
import com.pelreren.jss.pushnotification.CommandQueueInformation;
import com.pelreren.jss.pushnotification.PushNotification;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * A lightweight reference to a computer row. Its MDM commands are queued under its ID in
 * computer_id, and its push token is kept in computer_mdm_tokens. Two shells of one computer are
 * equal.
 */
public class ComputerShell extends CRUDObject implements AppleMDMCapable
{
    private int id;
    private String name;
    private String managementPassword = "";

    /**
     * Package-private, so shells are created within this package, for example by ComputerHelper's
     * lookups.
     */
    ComputerShell(int id, String name)
    {
        this.id = id;
        this.name = name;
        init();
    }

    @Override
    protected void init()
    {
        humanReadableName = "Computer";
        humanReadableNamePlural = "Computers";
    }

    @Override
    public int getObjectID()
    {
        // The same value is returned for every shell, whatever its ID.
        return 1;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        // The name is returned as it is, whether or not html is requested.
        return name;
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public void setID(int id)
    {
        this.id = id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    /** Whether the computer's MDM certificate must be renewed (mdm_cert_dirty of computers_denormalized). */
    public boolean isMdmCertDirty()
    {
        Boolean dirty = DataSource.runSelect("SELECT mdm_cert_dirty FROM computers_denormalized WHERE computer_id=?", Logger.getLogger(ComputerShell.class), new RsFunction<Boolean>()
        {
            @Override
            public Boolean apply(ResultSet rs) throws SQLException
            {
                // Only a stored 1 counts. No row, or a failed query, reads as false.
                return rs != null && rs.next() && rs.getInt("mdm_cert_dirty") == 1;
            }
        }, id);
        return dirty != null && dirty;
    }

    /** Whether the computer is managed (is_managed of computers_denormalized). */
    public boolean isManaged()
    {
        Boolean managed = DataSource.runSelect("SELECT is_managed FROM computers_denormalized WHERE computer_id=?", Logger.getLogger(ComputerShell.class), new RsFunction<Boolean>()
        {
            @Override
            public Boolean apply(ResultSet rs) throws SQLException
            {
                // As with isMdmCertDirty, only a stored 1 counts, and a missing row or failed
                // query gives false.
                return rs != null && rs.next() && rs.getInt("is_managed") == 1;
            }
        }, id);
        return managed != null && managed;
    }

    /** The password of the computer's management account; empty when none is known. */
    public String getManagementPassword()
    {
        return managementPassword;
    }

    public void setManagementPassword(String managementPassword)
    {
        this.managementPassword = managementPassword;
    }

    @Override
    public DeviceType getManageableType()
    {
        return DeviceType.COMPUTER;
    }

    @Override
    public void updateRequiresTokenUpdate(boolean requiresTokenUpdate)
    {
        // Stores 1 or 0. A computer with no token row changes nothing, and the result of the query
        // is not checked.
        DataSource.runQuery("UPDATE computer_mdm_tokens SET requires_token_update=? WHERE computer_id=?", Logger.getLogger(ComputerShell.class), requiresTokenUpdate ? 1 : 0, id);
    }

    @Override
    public PushNotification<?, ?> getCheckInNotification()
    {
        String[] token = DataSource.runSelect("SELECT push_token, push_magic FROM computer_mdm_tokens WHERE computer_id=?", Logger.getLogger(ComputerShell.class), new RsFunction<String[]>()
        {
            @Override
            public String[] apply(ResultSet rs) throws SQLException
            {
                // With no token row the array holds two nulls, so the push is built with a null
                // token and magic, just as it is when the query fails.
                return rs != null && rs.next() ? new String[] { rs.getString("push_token"), rs.getString("push_magic") } : new String[2];
            }
        }, id);
        return new ComputerCheckInPush(this, token == null ? null : token[0], token == null ? null : token[1]);
    }

    @Override
    public CommandQueueInformation getCommandQueueInformation()
    {
        return new CommandQueueInformation("computer_id", id);
    }

    @Override
    public boolean equals(Object o)
    {
        // Name and password are ignored, so a shell read by UDID with its password equals one read
        // by ID without it.
        return o instanceof ComputerShell && ((ComputerShell) o).id == id;
    }

    @Override
    public int hashCode()
    {
        // The ID itself is the hash, which keeps hashCode consistent with equals.
        return id;
    }
}
