package com.pelreren.jss.utils;

import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.eventnotifications.events.MobileDevicePushSent;
import com.pelreren.eventnotifications.events.PushSent;
import com.pelreren.eventnotifications.shellobjects.GenericEventShell;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.exceptions.pushnotification.PushNotificationException;
import com.pelreren.jss.exceptions.pushnotification.SlaveCannotSendPushNotificationException;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.mdm.actions.requests.MDMStatus;
import com.pelreren.jss.objects.PushNotificationCapable;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.pushnotification.PushNotificationSettingsHelper;
import com.pelreren.jss.pushnotification.CommandQueueInformation;
import com.pelreren.jss.pushnotification.PushCapableEndpoint;
import com.pelreren.jss.pushnotification.PushNotification;
import com.pelreren.jss.pushnotification.PushNotificationConnection;
import com.pelreren.jss.pushnotification.connection.PushQueueManager;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Static helpers that queue push notifications or send them at once, and record the outcome on the
 * rows of mobile_device_management_commands.
 */
public class PushNotificationUtility
{
	private static final Logger jamfLog = Logger.getLogger(PushNotificationUtility.class);
	
	/**Default max number of devices to send an immediate push to. The value actually used is read from the setting
	 * {@link SettingsKeys#MAX_DEVICES_TO_RECEIVE_IMMEDIATE_PUSH}.
	 */
	protected static final int DEFAULT_MAX_DEVICES_TO_RECEIVE_IMMEDIATE_PUSH = 500;

	/**
	 * Sends a single push notification. It is added to the push queue if possible, otherwise it is sent immediately.
	 * 
	 * @param push
	 * @return true if the push was neither invalid nor failed
	 */
	public static boolean sendPushNotification(PushNotification<?,?> push)
	{
		// A set of one push; a null push is counted invalid downstream, so this returns false for
		// null.
		Collection<PushNotification<?,?>> pushes = CollectionUtils.newHashSet();
		pushes.add(push);
		return sendPushNotifications(pushes).isEmpty();
	}
	
	/**
	 * Sends the push notifications immediately. The number sent is limited by {@link #getLimitSize()} (defaults to 500).
	 * @param pushes
	 * @return true if none of the push notifications failed
	 */
	public static boolean sendHighPriorityPushNotifications(Collection<PushNotification<?,?>> pushes)
	{
		// The collection is trimmed to getLimitSize() before sending, so pushes past the limit are
		// neither sent nor reported as failed.
		return sendOneTimePushNotification(pushes).isEmpty();
	}
	
	/**
	 * Sends the push notification immediately. The push connection is opened, used and closed again.
	 * 
	 * @param push
	 * @return true if the push notification did not fail
	 */
	public static boolean sendHighPriorityPushNotification(PushNotification<?,?> push)
	{
		return sendOneTimePushNotification(Arrays.<PushNotification<?,?>>asList(push)).isEmpty();
	}
	
	/**Removes invalid pushes and adds the rest to the push queue. If they cannot be queued, they are sent immediately.
	 * @param pushes
	 * @return The invalid push notifications, or the ones that failed when they had to be sent immediately
	 */
	public static Collection<PushNotification<?,?>> sendPushNotifications(Collection<PushNotification<?,?>> pushes)
	{
		final List<PushNotification<?,?>> nonPooledPush = new LinkedList<PushNotification<?,?>>();
		nonPooledPush.addAll(pushes);
		// Null entries and pushes whose isValid() is false are taken out of the working copy,
		// leaving the caller's collection untouched.
		final Collection<PushNotification<?,?>> invalidTokens = CollectionUtils.remove(nonPooledPush, new Selector<PushNotification<?,?>>(){
			@Override
			public boolean matches(PushNotification<?, ?> o)
			{
				if(o == null)
				{
					return true;
				}
				return !o.isValid();
			}});
		
		if(invalidTokens.size() > 0)
		{
			jamfLog.warn(invalidTokens.size() + " invalid tokens were submitted to be pushed.");
			jamfLog.debug("Invalid Tokens: " + invalidTokens);
		}
		
		// With nothing valid left, the pooler is not called at all.
		if(nonPooledPush.isEmpty())
		{
			return invalidTokens;
		}
		
		//push the pooled collection to the pooler to send. If its unable to be pooled, try to send them quickly.
		if(!sendPooledPushNotifications(nonPooledPush))
		{
			// Only the immediate-send failures are returned on this path; the invalid pushes found
			// above are logged but not included.
			return sendOneTimePushNotification(nonPooledPush);
		}
		return invalidTokens;
	}
	
	/**
	 * Adds the pushes to the push queue.
	 * 
	 * @param pushes
	 * @return true if the pushes were queued, false if this server cannot send push notifications.
	 */
	private static boolean sendPooledPushNotifications(Collection<? extends PushNotification<?,?>> pushes)
	{
		try
		{
			// Throws when this server cannot send pushes itself, which is the only case reported
			// as false.
			PushQueueManager.getInstance().addAllPushNotifications(pushes);
		}
		catch(SlaveCannotSendPushNotificationException e)
		{
			return false;
		}
		return true;
	}

    /**
	 * Sends the check in notification of the end point.
	 * 
	 * @param endPoint
	 * @return if the checkin was successfully sent or queued. 
	 */
	public static boolean sendCheckInNotification(PushCapableEndpoint endPoint)
	{
		if(endPoint != null)
		{
			return sendPushNotification(endPoint.getCheckInNotification());
		}
		return false;
	}
	
	/**
	 * Sends the check in notification of the end point immediately.
	 * 
	 * @param endPoint
	 * @return if the checkin was successfully sent
	 */
	public static boolean sendHighPriorityPushNotification(PushCapableEndpoint endPoint)
	{
		if(endPoint != null)
		{
			return sendHighPriorityPushNotification(endPoint.getCheckInNotification());
		}
		return false;
	}
	
	/**
	 * Sends check in notifications immediately, up to the amount given by {@link #getLimitSize()}.
	 * @param endPoints
	 * @return Collection of check in notifications that failed
	 */
	public static <T extends PushCapableEndpoint> Collection<PushNotification<?,?>> sendHighPriorityCheckInNotifications(Collection<T> endPoints)
	{
		// A null element in endPoints would throw here, since each element is dereferenced.
		final Collection<PushNotification<?, ?>> pushes = CollectionUtils.transform(endPoints, new Transformer<T, PushNotification<?,?>>(){
			@Override
			public com.pelreren.jss.pushnotification.PushNotification<?, ?> transform(T t)
			{
				return t.getCheckInNotification();
			}});
		return sendOneTimePushNotification(pushes);
	}
	
	/**
	 * Sends a bulk set of check in notifications at a non prioritized level.
	 * 
	 * @param endPoints
	 * @return Collection of check in notifications that were invalid or failed
	 */
	public static <T extends PushCapableEndpoint> Collection<PushNotification<?,?>> sendCheckInNotifications(Collection<T> endPoints)
	{
		final Collection<PushNotification<?, ?>> pushes = CollectionUtils.transform(endPoints, new Transformer<T, PushNotification<?,?>>(){
			@Override
			public com.pelreren.jss.pushnotification.PushNotification<?, ?> transform(T t)
			{
				return t.getCheckInNotification();
			}});
		return sendPushNotifications(pushes);
	}
	
	/**
	 * Sends the pushes immediately. One connection is opened for each kind of connection needed, reused for the
	 * applicable pushes and closed at the end. The number of pushes is limited by {@link #getLimitSize()}.
	 * @param pushes
	 * @return the push notifications that failed
	 */
	protected static Collection<PushNotification<?,?>> sendOneTimePushNotification(Collection<? extends PushNotification<?,?>> pushes)
	{
		// The limit is applied to the given collection in place, before the copy below is taken.
		CollectionUtils.limitSize(pushes, getLimitSize());
		final HashMap<PushNotificationConnection, Collection<PushNotification<?,?>>> failedPushes = new HashMap<PushNotificationConnection, Collection<PushNotification<?,?>>>();
		final HashMap<PushNotificationConnection, Collection<PushNotification<?,?>>> sentPushes = new HashMap<PushNotificationConnection, Collection<PushNotification<?,?>>>();
		final Collection<PushNotification<?,?>> sentPushNotifications = new LinkedList<PushNotification<?,?>>();
		final Collection<PushNotification<?,?>> nonPooledPush = new LinkedList<PushNotification<?,?>>(pushes);
		
		final List<PushNotificationConnection> usedConnections = new LinkedList<PushNotificationConnection>();
		try
		{
			for(PushNotification<?,?> push : nonPooledPush)
			{
				boolean pushSent = false;
				PushNotificationConnection connection = null;
				try
				{
					// Reuse the first open connection this push accepts, so each kind of
					// connection is opened once per call.
					for(PushNotificationConnection conn : usedConnections)
					{
						if(!push.isApplicableForConnection(conn))
						{
							continue;
						}
						connection = conn;
						break;
					}
					if(connection == null)
					{
						//new connection
						connection = push.createNewPushConnection();
						// If open() throws, the connection is not added to usedConnections, and
						// the push is recorded as failed under that unopened connection.
						connection.open();
						usedConnections.add(connection);
					}
					jamfLog.debug("Sending one time push (" + push.getClass().getSimpleName() +  ") to queue: " + push);
					connection.sendNotification(push);
					pushSent = true;
				}
				catch(IOException e)
				{
					jamfLog.error("Unable to send push notification " + push + ". " + e.getLocalizedMessage());
					jamfLog.debug(e, e);
				}
				catch(PushNotificationException e)
				{
					jamfLog.error("Unable to send push notification " + push + ". " + e.getLocalizedMessage());
					jamfLog.debug(e, e);
				}
				finally
				{
					// Done in finally so every push lands in exactly one of the sent or failed
					// maps, whichever exception type ends the attempt.
					if(pushSent)
					{
						sentPushNotifications.add(push);
						MapUtils.mapIntoCollection(sentPushes, connection, push);
					}
					else
					{
						// The key may be null when createNewPushConnection() itself threw;
						// pushesFailed then logs and skips those pushes.
						MapUtils.mapIntoCollection(failedPushes, connection, push);
					}
				}
			}
		}
		catch(Exception e)
		{
			jamfLog.error("Error sending push notifications", e);
		}
		finally
		{
			for(PushNotificationConnection conn : usedConnections)
			{
				try
				{
					// A send is only counted once its connection closes cleanly; a close failure
					// moves everything sent on it to failed.
					conn.close();
				}
				catch(Exception e)
				{
					jamfLog.error("Error closing connection", e);
					final Collection<PushNotification<?,?>> fails = sentPushes.get(conn);
					//nothing was sent on this connection
					if(fails == null)
					{
						continue;
					}
					sentPushNotifications.removeAll(fails);
					MapUtils.mapIntoCollection(failedPushes, conn, fails);
				}
			}
		}
		
		//mark successful pushes
		pushesSent(sentPushNotifications);
		
		//mark failed pushes
		final Collection<PushNotification<?,?>> allFailed = new LinkedList<PushNotification<?,?>>();
		for(PushNotificationConnection connection : failedPushes.keySet())
		{
			final Collection<PushNotification<?,?>> fails = failedPushes.get(connection);
			pushesFailed(fails, connection);
			allFailed.addAll(fails);
		}
		
		return allFailed;
	}
	
	/**
	 * Returns the max number of pushes sent immediately at once, read from the settings (defaults to 500).
	 * @return
	 */
	protected static int getLimitSize()
	{
		// Falls back to 500 when the setting has no value.
		return Knobs.getIntegerValue(SettingsKeys.MAX_DEVICES_TO_RECEIVE_IMMEDIATE_PUSH, DEFAULT_MAX_DEVICES_TO_RECEIVE_IMMEDIATE_PUSH);
	}
	
	protected static int getBatchSize()
	{
		return PushNotificationSettingsHelper.getPushNotificationSettings().getSentBatchSize();
	}
	
	/**
	 * Stamps push_sent_epoch on pending commands of the pushed endpoints and raises push-sent
	 * events when monitors are registered.
	 */
	public static void pushesSent(Collection<PushNotification<?,?>> pushes)
	{
		if(pushes.isEmpty())
		{
			return;
		}
		
		// Only these three id columns are accepted; because the key is pasted into the SQL, any
		// other column name is dropped.
		final HashMap<String, HashSet<Integer>> idColumnValues = new HashMap<String, HashSet<Integer>>();
		idColumnValues.put("device_id", new HashSet<Integer>());
		idColumnValues.put("computer_id", new HashSet<Integer>());
		idColumnValues.put("computer_user_pushtoken_id", new HashSet<Integer>());
		
		for(PushNotification<?,?> push : pushes)
		{
			if(push.getEndPoint() instanceof MobileDeviceShell)
			{
				MobileDeviceShell shell = (MobileDeviceShell) push.getEndPoint();
				if(JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.MobileDevicePushSent))
				{
					JAMFEventNotificationCenter.getInstance().eventOccurred(new MobileDevicePushSent(shell.getEventObject()));
				}
			}
			
			if(JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.PushSent))
			{
				// Uses the endpoint's command queue id, so a push whose endpoint has no command
				// queue information would throw here.
				JAMFEventNotificationCenter.getInstance().eventOccurred(new PushSent(new GenericEventShell(EventType.EventTypeIdentifier.PushSent.name(), Integer.valueOf(push.getEndPoint().getCommandQueueInformation().getId()))));
			}
			
			final CommandQueueInformation info = push.getCommandQueueInformation();
			if(info == null)
			{
				continue;
			}
			// Ids of zero or below are skipped, as are unknown column names.
			if(!idColumnValues.keySet().contains(info.getIdColumn()) || info.getId() <=0)
			{
				continue;
			}
			
			idColumnValues.get(info.getIdColumn()).add(info.getId());
		}
		
		final int batchSize = getBatchSize();
		
		//bulk update each type of command based on a batch size for each type
		for(final String key : idColumnValues.keySet())
		{
			if(idColumnValues.get(key).isEmpty()) continue;
			
			final DataSource.BatchExecutor be = new DataSource.BatchExecutor()
			{
				public void prepare(PreparedStatement ps) throws SQLException
				{
					// One timestamp serves as both the sent time and the cutoff, so commands not
					// yet valid are left alone.
					final long now = DateUtils.now();
					ps.setLong(1, now);
					// Matches only commands whose apns_result_status is still empty.
					ps.setString(2, "");
					ps.setLong(3, now);
				}
			};
			// %batch% is filled by DataSource with up to batchSize ids per execution.
			final String statement = "UPDATE mobile_device_management_commands "
					   						+"SET push_sent_epoch=? "
					   						+"WHERE " +  key + " IN %batch% "
					   						+"AND apns_result_status=? "
					   						+"AND command_valid_after_epoch<=?";
			DataSource.batchExecute(statement, idColumnValues.get(key), be, batchSize);
		}
	}
	
	/**
	 * Marks pending, uncompleted commands of the failed pushes as errors under the connection's
	 * error domain.
	 */
	public static void pushesFailed(Collection<PushNotification<?,?>> pushes, final PushNotificationConnection conn)
	{
		if(pushes.isEmpty())
		{
			return;
		}
		
		if(conn == null)
		{
			jamfLog.debug("Unable to mark pushes as failed. Connection was null: " + pushes);
			return;
		}
		
		final HashMap<String, HashSet<Integer>> idColumnValues = new HashMap<String, HashSet<Integer>>();
		idColumnValues.put("device_id", new HashSet<Integer>());
		idColumnValues.put("computer_id", new HashSet<Integer>());
		idColumnValues.put("computer_user_pushtoken_id", new HashSet<Integer>());
		
		for(PushNotification<?,?> push : pushes)
		{
			final CommandQueueInformation info = push.getCommandQueueInformation();
			if(info == null)
			{
				continue;
			}
			if(!idColumnValues.keySet().contains(info.getIdColumn()) || info.getId() <=0)
			{
				continue;
			}
			
			idColumnValues.get(info.getIdColumn()).add(info.getId());
		}
		
		// The failed batch size is a separate setting from the sent batch size.
		final int batchSize = PushNotificationSettingsHelper.getPushNotificationSettings().getFailedBatchSize();
		
		//bulk update each type of command based on a batch size for each type
		for(final String key : idColumnValues.keySet())
		{
			if(idColumnValues.get(key).isEmpty()) continue;
			
			final DataSource.BatchExecutor be = new DataSource.BatchExecutor()
			{
				public void prepare(PreparedStatement ps) throws SQLException
				{
					// Parameter 7 limits this to commands whose date_completed_epoch is 0, and
					// parameter 8 to those already valid strictly before now.
					ps.setInt(1, 2);
					ps.setString(2, conn.getErrorDomain());
					ps.setString(3, "There was a problem communicating with a push server");
					ps.setString(4, "There was a problem communicating with a push server");
					ps.setString(5, MDMStatus.Error.getValue());
					ps.setString(6, "");
					ps.setInt(7, 0);
					ps.setLong(8, DateUtils.now());
				}
			};
			final String statement = "UPDATE mobile_device_management_commands "
					   						+"SET error_code = ?, error_domain = ?, error_localized_description = ?, error_english_description = ?, apns_result_status = ? "
					   						+"WHERE " +  key + " IN %batch% "
					   						+"AND apns_result_status = ? "
					   						+"AND date_completed_epoch = ? "
					   						+"AND command_valid_after_epoch < ?";
			DataSource.batchExecute(statement, idColumnValues.get(key), be, batchSize);
		}
	}
	
	/**
	 * Clears the network errors recorded for the error domain of the connection.
	 * @param conn
	 */
	public static void clearNetworkConnectionErrors(PushNotificationConnection conn)
	{
		PreparedStatement ps = null;
		try
		{
			// Resets every command carrying this error domain, across all devices.
			String sqlString = "UPDATE mobile_device_management_commands SET error_code = ?, error_domain = ?, error_localized_description = ?, error_english_description = ?, apns_result_status = ? WHERE error_domain = ?";
			ps = DataSource.prepareStatementForExecuteQuery(sqlString);
			// -1 together with empty strings returns the error columns and apns_result_status to
			// their unset values.
			ps.setInt(1, -1);
            ps.setString(2, "");
            ps.setString(3, "");
            ps.setString(4, "");
            ps.setString(5, "");
            
            ps.setString(6, conn.getErrorDomain());
			DataSource.execute(ps);
		}
		catch (Exception e)
		{
			jamfLog.error("Error in clearAPNSNetworkConnectionErrors: " + e.getLocalizedMessage(), e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

    /**
     * Clears the push proxy and APNS network errors recorded for the commands of a specific device.
     * @param pnc
     */
    public static void clearNetworkConnectionErrors(PushNotificationCapable pnc)
    {
        CommandQueueInformation info = pnc.getCommandQueueInformation();
        // A blank column or a non-positive id would give malformed SQL or match nothing, so
        // nothing is run.
        if(info == null || StringUtils.isBlank(info.getIdColumn()) || info.getId() <= 0)
        {
            //invalid command info
            return;
        }

        PreparedStatement ps = null;
        try
        {
            // The id column is concatenated into the SQL rather than bound, so it must be a column
            // name.
            String sqlString = "UPDATE mobile_device_management_commands SET error_code = ?, error_domain = ?, error_localized_description = ?, error_english_description = ?, apns_result_status = ? WHERE " + info.getIdColumn() + "=? AND apns_result_status = ? AND (error_domain=? OR error_domain=?)";
            ps = DataSource.prepareStatementForExecuteQuery(sqlString);
            ps.setInt(1, -1);
            ps.setString(2, "");
            ps.setString(3, "");
            ps.setString(4, "");
            ps.setString(5, "");
            ps.setInt(6, info.getId());
            // Only commands in the Error state from the push proxy or APNS network domains are
            // cleared; other errors stay.
            ps.setString(7, "Error");
            ps.setString(8, "com.pelreren.pushproxyconnectionerror");
            ps.setString(9, "com.pelreren.apnsnetworkconnectionerror");
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error("Error clearning network errors for a device: " + e.getLocalizedMessage(), e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

    }

}
