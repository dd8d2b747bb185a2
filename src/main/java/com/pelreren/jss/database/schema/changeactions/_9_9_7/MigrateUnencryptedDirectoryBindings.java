package com.pelreren.jss.database.schema.changeactions._9_9_7;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionActionOrder;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.utils.PasswordService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Runs after the 9.97 change actions and re-encrypts any directory binding password that cannot be
 * decrypted.
 */
@VersionChange(version = "9.97", order = VersionActionOrder.AFTER_CHANGE_ACTIONS)
public class MigrateUnencryptedDirectoryBindings extends DatabaseVersionAction
{
	Logger jamfLog = Logger.getLogger(MigrateUnencryptedDirectoryBindings.class);

	@Override
	public boolean process()
	{
		Map<Integer, String> idsAndBadPasswords = new HashMap<Integer, String>();
		boolean output = true;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// Get all of the password fields for each directory binding
			String SQL_STRING = "SELECT * FROM directory_bindings;";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			rs = DataSource.executeQuery(ps);

			while (rs.next())
			{
				int id = rs.getInt("directory_binding_id");
				String password = rs.getString("password");
				try
				{
					// Try and decrypt and see if it returns a valid value
					PasswordService.decrypt(password);
				}
				catch (Exception e)
				{
					// If the above fails to decrypt, record it in our list of bad passwords.
					idsAndBadPasswords.put(id, password);
				}
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error updating enrollment_process_localized_strings", e);
			output = false;
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		// Runs even when the scan failed, on the rows collected before the failure.
		updateRowsWithBadPasswords(idsAndBadPasswords);
		return output;
	}

	private void updateRowsWithBadPasswords(Map<Integer, String> idsAndBadPasswords)
	{
		PreparedStatement ps = null;
		try
		{
			// If the bad passwords map has passwords in it, run this block to update the database
			for (Integer id : idsAndBadPasswords.keySet())
			{
				// The stored value is taken to be plain text and is encrypted as it is. One
				// failure stops the remaining rows, and only the last statement is closed.
				String encryptedPassword = PasswordService.encrypt(idsAndBadPasswords.get(id));
				String SQL_STRING = "UPDATE directory_bindings SET password=? WHERE directory_binding_id=?";
				ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
				ps.setString(1, encryptedPassword);
				ps.setInt(2, id);
				DataSource.execute(ps);
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error updating the password for a directory binding.", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}
}
