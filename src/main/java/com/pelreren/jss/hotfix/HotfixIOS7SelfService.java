/*
 * Queues an InstallProfile MDM command with profile id -2 for iOS devices, but only while the
 * self-service install type in the database is the web clip type. apply with a device handles one
 * device whose OS version has just changed. The no-argument apply and regress insert commands in
 * bulk into the command table for devices chosen by os_build LIKE patterns.
 */
package com.pelreren.jss.hotfix;

import com.pelreren.VersionUtils;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.appletv.AppleTV;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfService;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfServiceHelper;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class HotfixIOS7SelfService 
{	
	private static final Logger log = Logger.getLogger(HotfixIOS7SelfService.class);

	/**
	 * Every call first checks deploy(), so nothing is queued unless web clip install is
	 * configured.
	 */
	public static final void apply(MobileDevice md, String oldOSVersion, String newOSVersion)
	{		
		if(!deploy())
		{
			return;
		}		
		
		String deployMin = "7.0";
		String deployMax = "7.0.3";
		
		boolean wasIOSVersion7 = (VersionUtils.isVersionGreaterThanOrEqual(deployMin, oldOSVersion) && VersionUtils.isVersionLessThan(deployMax, oldOSVersion));
		boolean isIOSVersion7 = (VersionUtils.isVersionGreaterThanOrEqual(deployMin, newOSVersion) && VersionUtils.isVersionLessThan(deployMax, newOSVersion));
		// Apple TVs and devices with no known OS build are skipped, and the XOR queues a command
		// only when exactly one of the old and new versions falls inside the 7.0 to 7.0.3 bounds
		// tested through VersionUtils.
		if(!(md instanceof AppleTV) 
				&& md.getOperatingSystemBuild() != null 
				&& (wasIOSVersion7 ^ isIOSVersion7) // ^ means  XOR
				)
		{				
			MobileDeviceSelfService wc = MobileDeviceSelfServiceHelper.getMobileDeviceSelfService();
			// The self-service record must also exist and have web clip install turned on.
			if(wc != null && wc.isInstallWebClip())
			{			
				MobileDeviceManagementCommand deployProfile = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
				deployProfile.setCommand(MDMCommand.InstallProfile);
				deployProfile.setProfileID(-2);		
				
				MDMHelper.addToQueue(deployProfile, Collections.singletonList(md), 0);					
			}
		}				
	}

	/**
	 * Selects devices whose os_build starts with "11A".
	 */
	public static final boolean apply()
	{
		return insertCommands("11A%", "");
	}

	public static final boolean regress()
	{
		// Selects devices whose os_build starts with "11" but not with "11A".
		return insertCommands("11%", "11A%");
	}
	
	/**
	 * Reads the first row of mobile_device_self_service and returns true only if its install type
	 * equals the WebClip database value; no row, or any exception, gives false.
	 */
	private static final boolean deploy()
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sql = "SELECT self_service_install_type FROM mobile_device_self_service";
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			rs = DataSource.executeQuery(ps);
			if(rs.next())
			{
				return rs.getInt("self_service_install_type") == MobileDeviceSelfService.MobileDeviceSelfServiceType.WebClip.getDBValue().intValue();
			}
			return false;
		}
		catch(Exception t)
		{
			log.error(t, t);
			return false;
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
	}

	/**
	 * Returns true when deploy() is false, so callers see false only on a database error. Device
	 * ids are collected and their statement closed before one batch inserts a command row per
	 * device.
	 */
	private static final boolean insertCommands(String like, String notLike)
	{
		if(!deploy())
		{
			return true;
		}
		
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			List<Integer> ids = new LinkedList<Integer>();

			try
			{
				String sql = "SELECT mobile_device_id FROM mobile_devices_denormalized WHERE os_build LIKE ? AND os_build NOT LIKE ?";
				ps = DataSource.prepareStatementForExecuteQuery(sql);
				ps.setString(1, like);
				ps.setString(2, notLike);
				rs = DataSource.executeQuery(ps);
				while(rs.next())
				{
					ids.add(rs.getInt("mobile_device_id"));
				}
			}
			catch(Exception t)
			{
				log.error("Error selecting iOS 7 devices", t);
				return false;
			}
			finally
			{
				DataSource.closeResultSet(ps, rs);
			}

			// With no matching devices nothing is inserted and the result is still true.
			if(!ids.isEmpty())
			{
				long dateSent = DateUtils.now();
				// Valid-after equals the send time, so the commands carry no delay.
				long validAfter = dateSent;

				try
				{
					String sql = "INSERT INTO mobile_device_management_commands (device_id, command, uuid , profile_id, date_sent_epoch, command_valid_after_epoch) VALUES (?,?,?,?,?,?)";
					ps = DataSource.prepareStatementForExecute(sql);

					for(int id : ids)
					{
						ps.setString(2, MDMCommand.InstallProfile.getCommandName());
						ps.setInt(1, id);
						// Each command row gets its own random UUID, while every row shares the
						// same timestamps.
						ps.setString(3, UUID.randomUUID().toString());
						ps.setInt(4, -2);
						ps.setLong(5, dateSent);
						ps.setLong(6, validAfter);
						ps.addBatch();
					}

					DataSource.executeBatch(ps);
				}
				catch(Exception t)
				{
					log.error("Error inserting re-install commands for devices", t);
					return false;
				}
				finally
				{
					DataSource.closeStatement(ps);
				}
			}

			return true;
		}
		catch(Exception t)
		{
			log.error(t, t);
			return false;
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
	}
}
