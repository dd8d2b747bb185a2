/*
 * Loads the computer inventory collection settings from the computer_inventory_collection table
 * through DataSource.runSelect. It builds them from the first row only, and falls back to a
 * default-constructed ComputerInventoryCollection when the select yields no row or runSelect
 * returns null.
 */
package com.pelreren.jss.objects.computermanagementframework.inventorycollection;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Reads the computer inventory collection settings.
 */
public class ComputerInventoryCollectionHelper
{
    private static final Logger jamfLog = Logger.getLogger(ComputerInventoryCollectionHelper.class);

    /** The stored settings (the one row of computer_inventory_collection); the defaults when none are stored. */
    public static ComputerInventoryCollection getComputerInventoryCollection()
    {
        ComputerInventoryCollection settings = DataSource.runSelect("SELECT * FROM computer_inventory_collection", jamfLog, new RsFunction<ComputerInventoryCollection>()
        {
            @Override
            public ComputerInventoryCollection apply(ResultSet rs) throws SQLException
            {
                // Any rows after the first are ignored; a null result set or an empty table gives
                // null here, which the caller replaces with defaults.
                return rs != null && rs.next() ? new ComputerInventoryCollection(rs) : null;
            }
        });
        return settings == null ? new ComputerInventoryCollection() : settings;
    }
}
