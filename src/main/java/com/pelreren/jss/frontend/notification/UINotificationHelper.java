/*
 * Stores notifications in the ui_notifications table and links each one to a target object through
 * ui_notification_assignments rows keyed by notification_id, object_type_id and object_id.
 * saveNotification is the create path: unless the type allows duplicates, it first looks for a
 * notification of the same type on the same object, and only when none exists does it call
 * createNotification, which inserts the notification row, takes its generated id and then inserts
 * one assignment row. updateNotification falls back to saveNotification when nothing matches. Each
 * delete method removes notification and assignment rows together through a join, and each method
 * logs database exceptions instead of throwing them.
 */
package com.pelreren.jss.frontend.notification;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.user.Account;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class UINotificationHelper {
	
	private final static Logger jamfLog = Logger.getLogger(UINotificationHelper.class);
	
	/**
	 * Resolves every assignment row of a notification to a live object: the object_type_id selects
	 * a CRUDHelper from the shared helper map, and that helper reads the object by object_id on
	 * behalf of the given user.
	 */
	public static List<CRUDObject> getAssignments(int notificationId, Account user) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {			
			ps = DataSource.prepareStatementForExecuteQuery("SELECT object_id,object_type_id FROM ui_notification_assignments WHERE notification_id = ?");
			ps.setInt(1, notificationId);
			rs = DataSource.executeQuery(ps);
			List<CRUDObject> assignments = new ArrayList<CRUDObject>();
			while (rs.next()) {
				int objectId = rs.getInt("object_id");
				int objectType = rs.getInt("object_type_id");
				// An object type with no registered helper gives null here, so the read on the
				// next line throws and the whole call ends in the catch block.
				CRUDHelper helper = CRUDHelper.getCRUDHelperMap().get(objectType);
				assignments.add(helper.read(objectId, user));
			}
			return assignments;
			
		} catch (Exception e) {
			jamfLog.error(e);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		// Reached only after an exception, so callers get null rather than the assignments read so
		// far.
		return null;
	}
	
	/***
	 * when saving a notification, check for duplicates and then create:
	 * Check if notification[i].type = S AND notification[i].object_id = A AND notification[i].object_type = T
	 * Then there is no need to create another identical notification [i.e. if everything matches]
	 * 
	 * @param notification
	 * @param object_type - always required
	 * @param object_id - allowed to be -1 ONLY if notification is unassigned
	 * @return true if the notification was created
	 */
	public static boolean saveNotification(UINotification notification, int object_type, int object_id) {
            // Only a type whose flag is true skips the lookup below and goes straight to creation.
            boolean createNotification = notification.getType().isAllowsDuplicates();   //if the notification type attribute allows duplicates, skip checking for duplicates
            if(!createNotification) {      //if notification type attribute does not allow duplicates, check for existing UINotification
                boolean exists = true;
                PreparedStatement ps = null;
                ResultSet rs = null;
		try {
                    String query = "SELECT n.notification_id " +
                                    "FROM ui_notifications n " +
                                    "JOIN ui_notification_assignments a ON n.notification_id = a.notification_id "+
                                    "WHERE n.type = ? AND a.object_type_id = ? AND a.object_id = ?";	
                    ps = DataSource.prepareStatementForExecuteQuery(query);
                    ps.setString(1, notification.getType().getUID());
                    ps.setInt(2, object_type);
                    // An object_id of -1 matches only assignment rows that were also saved with
                    // -1, so unassigned notifications are deduplicated among themselves by type
                    // and object type.
                    ps.setInt(3, object_id);
                    rs = DataSource.executeQuery(ps);
                    exists = rs.next();
                    createNotification = !exists;   //the createNotification is true if the result set is empty (meaning the new notif does not contain any duplicate within the old notif), otherwise its false (meaning the new notif already exists within the old notif)
                } catch (Exception e) {
                    jamfLog.error(e,e);
                } finally {
                    DataSource.closeResultSet(ps, rs);
                }
            }

            if (createNotification) {
                return createNotification(notification, object_type, object_id);	//true on success
            }

            // False covers both an existing duplicate and a failed duplicate check; the caller
            // cannot tell them apart.
            return false;
	}
        
            /**
             * Writes the notification row first because the assignment row needs its generated id.
             * A missing user or site is stored as -1, the same value the UINotification
             * constructor maps back to no site.
             */
            private static boolean createNotification(UINotification notification, int object_type, int object_id) {
		boolean ret = true;
		PreparedStatement ps = null;
		try {
                    String STATEMENT_INSERT = "INSERT INTO ui_notifications (user_id, type, data, site_id, issued_date_epoch, expiration_date_epoch, severity, deletable) VALUES (?,?,?,?,?,?,?,?)";
                    ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);			
                    ps.setInt(1, notification.getUser() == null ? -1 : notification.getUser().getID());
                    ps.setString(2, notification.getType().getUID());
                    ps.setBytes(3, notification.getData());
                    ps.setInt(4, notification.getSite() == null ? -1 : notification.getSite().getID());
                    ps.setLong(5, notification.getIssuedDateEpoch());
                    ps.setLong(6, notification.getExpirationDateEpoch());
                    ps.setInt(7, notification.getSeverity());
                    ps.setBoolean(8, notification.isDeletable());
                    // The generated id is written back onto the caller's object, so after a
                    // successful save the in-memory notification carries its database id.
                    notification.setId(DataSource.executeInsertAndReturnAutoID(ps));
		} catch (Exception e) {
                    ret = false;
                    jamfLog.error(e,e);
		} finally {
                    DataSource.closeStatement(ps);
		}
		
		// A notification made with the two-argument constructor starts with id -1; if the insert
		// throws before setId runs, the id stays -1 and no assignment row is written.
		if (notification.getId() != -1) {
                    try {
                        String STATEMENT_INSERT = "INSERT INTO ui_notification_assignments (notification_id, object_type_id, object_id) VALUES (?,?,?)";
                        ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
                        ps.setInt(1, notification.getId());
                        ps.setInt(2, object_type);
                        ps.setInt(3, object_id);
                        // The notification row from the first insert stays in place if this insert
                        // fails; the method then only reports false.
                        DataSource.execute(ps);
                    } catch (Exception e) {
                        ret = false;
                        jamfLog.error(e,e);
                    } finally {
                        DataSource.closeStatement(ps);
                    }
		}
		return ret;
	}
	
	/**
	 * Removes one notification together with its assignment rows in a single statement.
	 */
	public static void deleteNotification(int notificationId) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			// The multi-table DELETE removes rows only where the inner join matches, so a
			// notification row with no assignment row is not deleted by this statement.
			String query = "DELETE n, a " +
				       "FROM ui_notifications n " +
				       "JOIN ui_notification_assignments a ON n.notification_id = a.notification_id " +
				       "WHERE n.notification_id = ?";
			ps = DataSource.prepareStatementForExecute(query);
			ps.setInt(1, notificationId);
			DataSource.execute(ps);
			
		} catch (Exception e) {
			jamfLog.error(e,e);
			
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
	}
	
	/**
	 * Clears every notification of one type that is assigned to one object, whatever its severity
	 * or site.
	 */
	public static void clearErrors(UINotificationType type, int objectTypeID, int objectID) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			String query = "DELETE n, a " +
				       "FROM ui_notifications n " +
				       "JOIN ui_notification_assignments a ON n.notification_id = a.notification_id " +
				       "WHERE n.type = ? AND a.object_type_id = ? AND a.object_id = ?";
			ps = DataSource.prepareStatementForExecute(query);
			ps.setString(1, type.getUID());
			ps.setInt(2, objectTypeID);
			ps.setInt(3, objectID);
			DataSource.execute(ps);
			
		} catch (Exception e) {
			jamfLog.error(e,e);
			
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
	}

	/**
	 * Same as clearErrors but ignores the type, so every notification assigned to the object is
	 * removed.
	 */
	public static void clearAllErrors(int objectTypeID, int objectID) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			String query = "DELETE n, a " +
				       "FROM ui_notifications n " +
				       "JOIN ui_notification_assignments a ON n.notification_id = a.notification_id " +
				       "WHERE a.object_type_id = ? AND a.object_id = ?";
			ps = DataSource.prepareStatementForExecute(query);
			ps.setInt(1, objectTypeID);
			ps.setInt(2, objectID);
			DataSource.execute(ps);
			
		} catch (Exception e) {
			jamfLog.error(e,e);
			
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
	}
	
	// updates an existing or adds a new one if a UINotification with the same type doesn't exist
	// (if multiple exist that match the same type, the first one will be updated, others will be untouched)
	public static void updateNotification( UINotification notification, int objectType, int objectId ) {
		// Stays -1 when no match is found or when the lookup throws; either way the else branch
		// then creates the notification.
		int existingId = -1;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		// first check to see if the notification already exists
		try {
			String sql = "SELECT n.notification_id " +
				     "FROM ui_notifications n " +
			             "JOIN ui_notification_assignments a ON n.notification_id = a.notification_id " +
		                     "WHERE n.type = ? AND a.object_type_id = ? AND a.object_id = ?";
			
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setString(1, notification.getType().getUID());
			ps.setInt(2, objectType);
			ps.setInt(3, objectId);
			
			rs = DataSource.executeQuery(ps);
			if ( rs.next() ) {
				existingId = rs.getInt("notification_id");
			}
		} catch (Exception e) {
			jamfLog.error("", e);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		
		// if they do exist, then update it
		if ( existingId != -1 ) {
			try {
				// Only the data payload is replaced; severity, expiration, site, user and
				// deletable keep their stored values.
				String sql = "UPDATE ui_notifications SET data=? WHERE notification_id=?";
				
				ps = DataSource.prepareStatementForAutoID(sql);
				ps.setBytes(1, notification.getData());
				ps.setInt(2, existingId);
				
				DataSource.execute(ps);
			} catch (Exception e) {
				jamfLog.error("", e);
			} finally {
				DataSource.closeStatement(ps);
			}
		} else {
			// otherwise create it
			saveNotification( notification,  objectType, objectId );
		}
	}

        	/**
        	 * Returns a count for every notification type, limited to one site when a site with a
        	 * positive id is given; a null site or an id of 0 or less counts across all sites.
        	 */
        	public static Map<UINotificationType, Integer> getNotificationCountsByType(Site site) {
		// pre-load map so at least zero entries are returned for each type
		Map<UINotificationType, Integer> counts = new HashMap<UINotificationType, Integer>() {{
			for (UINotificationType type : UINotificationType.values()) {
				put(type, 0);
			}
		}}; 
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			String query = " SELECT type, COUNT(*) AS count" +
					" FROM ui_notifications";
			
			if (site != null && site.getID() > 0) {
				query += " WHERE site_id = ? ";
			}
				
			query += " GROUP BY type ";
			
			ps = DataSource.prepareStatementForExecuteQuery(query);
			
			if (ps == null) {
				throw new RuntimeException("failed to create sql statement: " + query);
			}
			
			if (site != null && site.getID() > 0) {
				ps.setInt(1, site.getID());
			}
			
			rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				// A stored type string that matches no constant maps to null, so its count is put
				// under a null key in the map. Example: one row (HCL_ERROR uid, 3) sets HCL_ERROR
				// to 3 and leaves every other type at 0.
				UINotificationType type = UINotificationType.getNotificationForUID(rs.getString("type"));
				int count = rs.getInt("count");
				counts.put(type, count);
			}
		} catch (Exception e) {
			jamfLog.error(e,e);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		
		// After an exception, the map still holds the zero defaults plus any counts read before
		// the failure.
		return counts;
	}
}
