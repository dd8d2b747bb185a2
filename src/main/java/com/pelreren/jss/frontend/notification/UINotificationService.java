/*
 * Loads stored notifications back from the database, joins them to their assignment rows and hands
 * each one out inside a type-specific UINotificationWrapper. Both read methods work in two passes:
 * while the result set is open they build notifications and record each notification id's user_id
 * in a side map, and after it is closed populateNotificationUsers resolves those ids to Account
 * objects and sets them on the notifications. getNotificationsForObject returns a flat collection
 * for one object, while getNotificationsForType groups results by object id and sorts each group.
 */
package com.pelreren.jss.frontend.notification;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.streamlinedenrollment.DEPNotificationWrapper;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VppLicenseUiNotificationWrapper;
import com.pelreren.jss.objects.volumepurchaseprogram.VppUiNotificationWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class UINotificationService {
	
	private final static Logger jamfLog = Logger.getLogger(UINotificationService.class);
	
	/**
	 * Matches assignment rows on the target's object type id and its own id, and builds one
	 * wrapper per matching row.
	 */
	public static Collection<? extends UINotificationWrapper> getNotificationsForObject(CRUDObject targetObject) {
		Collection<UINotificationWrapper> output = new LinkedList<UINotificationWrapper>();
		Map<Integer,Integer> notificationUserIds = new HashMap<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String query = "SELECT n.* FROM ui_notifications n JOIN ui_notification_assignments a ON n.notification_id = a.notification_id WHERE a.object_type_id = ? AND a.object_id = ?";
			
			ps = DataSource.prepareStatementForExecuteQuery(query);
			ps.setInt(1, targetObject.getObjectID());
			ps.setInt(2, targetObject.getID());
			rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				UINotification notification = new UINotification(rs);
				notificationUserIds.put(notification.getId(), getUserIdByResultSet(rs));
				// Records the target on the notification, so isApplicableForObject returns true
				// for this same object.
				notification.addAssignment(targetObject.getObjectID(), targetObject.getID());
				output.add(getWrapperForNotification(notification));
			}
		} catch (Exception e) {
			jamfLog.error(e,e);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		
		//after the notifications are prepared, as a last step, populate User object into each notification
		populateNotificationUsers(output, notificationUserIds);
		
		return output;
	}

    /**
     * Returns a map from object id to that object's wrapped notifications for every object of the
     * given type that has at least one assignment.
     */
    public static Map<Integer, List<UINotificationWrapper>> getNotificationsForType(int objectTypeID) {
		
		HashMap<Integer, List<UINotificationWrapper>> notifications = new HashMap<Integer, List<UINotificationWrapper>>();
		Map<Integer,Integer> notificationUserIds = new HashMap<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// The aliases give the column names that the ResultSet constructor and the two static
			// readers below look up, plus object_id for grouping.
			String query =  " SELECT " +
					" n.notification_id AS notification_id," +
					" n.user_id AS user_id," +
					" n.type AS type," +
					" n.data AS data," +
					" n.site_id AS site_id," +
					" n.issued_date_epoch AS issued_date_epoch," +
					" n.expiration_date_epoch AS expiration_date_epoch," +
					" n.severity AS severity," +
					" n.deletable AS deletable," +
					" a.object_type_id AS object_type_id," +
					" a.object_id AS object_id" +
					" FROM ui_notifications n" +
					" JOIN ui_notification_assignments a ON n.notification_id = a.notification_id" +
					" WHERE a.object_type_id = ?";
			
			ps = DataSource.prepareStatementForExecuteQuery(query);
			ps.setInt(1, objectTypeID);
			rs = DataSource.executeQuery(ps);
                        
			while (rs.next()) {
				int objectID = rs.getInt("object_id");
				if (!notifications.containsKey(objectID)) {
					notifications.put(objectID, new LinkedList<UINotificationWrapper>());
				}
				// A notification assigned to several objects of this type yields a separate
				// UINotification instance in each object's list.
				notifications.get(objectID).add(getWrapperForNotification(new UINotification(rs)));
				notificationUserIds.put(getNotificationIdByResultSet(rs), getUserIdByResultSet(rs));
                        }
                        
		} catch (Exception e) {
			jamfLog.error(e,e);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		
		// sort each notification list by the wrappers' natural order
		for (List<UINotificationWrapper> wrappers : notifications.values()) {
			Collections.sort(wrappers);
		}
		
		//after the notifications are prepared, as a last step, populate User object into each notification
		populateNotificationUsers(notifications, notificationUserIds);
		
		return notifications;
	}
        
        /**
         * Reads the current row only, so it must be called before rs.next() moves on.
         */
        public static int getUserIdByResultSet(ResultSet rs) throws SQLException {
            return rs.getInt("user_id");
        }

        public static int getNotificationIdByResultSet(ResultSet rs) throws SQLException {
            return rs.getInt("notification_id");
        }
        
        /**
         * Looks up each notification's user id by notification id in the map filled while reading,
         * then loads and attaches the account.
         */
        private static void populateNotificationUsers(Collection<UINotificationWrapper> output, Map<Integer,Integer> notificationUserIds) {
            for (UINotificationWrapper uiNotificationWrapper : output) {
                UINotification notification = uiNotificationWrapper.getNotification();
                int userId = notificationUserIds.get(notification.getId());	
                notification.setUser(AccountHelper.getUserByID(userId));
            }
	}
        
        private static void populateNotificationUsers(Map<Integer, List<UINotificationWrapper>> notifications, Map<Integer,Integer> notificationUserIds) {
            for (List<UINotificationWrapper> uiNotificationWrappers : notifications.values()) {
                populateNotificationUsers(uiNotificationWrappers, notificationUserIds);
            }
	}
	
	/**
	 * Only the two VPP types get their own wrapper classes; every other type, DEP or not, is
	 * wrapped as a DEPNotificationWrapper.
	 */
	private static UINotificationWrapper getWrapperForNotification(UINotification notification) {
		switch (notification.getType()) {
                
		    case VPP_ADMIN_ACCOUNT_ASSIGNMENT_RECALC:
                        return new VppUiNotificationWrapper(notification);
                    case VPP_ADMIN_ACCOUNT_LICENSE_SYNC:
                        return new VppLicenseUiNotificationWrapper(notification);
                    default:
                        return new DEPNotificationWrapper(notification);
		}
	}
}
