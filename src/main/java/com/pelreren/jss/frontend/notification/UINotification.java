package com.pelreren.jss.frontend.notification;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.EncodingUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * A notification read from or written to ui_notifications; equality and hash use only the id, so
 * unsaved ones built with id -1 all compare equal.
 */
public class UINotification {
	private int id;
	private Account user;
	private UINotificationType type;
        //map of CRUD object types to object IDs. In other words, a HashSet of IDs for each CRUD object type. 
        //For unassigned notifications (object ID -1), no object ID is added to the set
	private Map<Integer, HashSet<Integer>> objectIDsByType; 
	private byte[] data;
	private Site site;
	private long issuedDateEpoch;
	private long expirationDateEpoch;
	private int severity;
	private boolean deletable;
	
	/**
	 * Creates a notification from its stored fields. A siteID of -1 means no site.
	 */
	public UINotification(int id, String type, byte[] data, int siteID, long issuedDateEpoch, long expirationDateEpoch, int severity, boolean deletable) {
		this.id = id;
		this.user = null;
		// Unknown or differently spelled type strings match case-insensitively; an unmatched
		// string leaves type null, and type switches and getUID calls elsewhere then throw.
		this.type = UINotificationType.getNotificationForUID(type);
		this.data = data;
		this.site = (siteID != -1) ? SiteHelper.getSiteByID(siteID) : null;
		this.issuedDateEpoch = issuedDateEpoch;
		this.expirationDateEpoch = expirationDateEpoch;
		this.severity = severity;
		this.deletable = deletable;
		// Starts empty; assignments are filled in afterwards through addAssignment, never from the
		// constructor arguments.
		this.objectIDsByType = new HashMap<Integer, HashSet<Integer>>();
	}
	
	/**
	 * Constructor used when unassigned notification is created
	 * 
	 * @param type
	 * @param message
	 */
	public UINotification(UINotificationType type, String message) {
		// Builds an unsaved notification: id -1, no site, issued now, expiration -1 (never
		// expires), severity -1, not deletable.
		this(-1, type.getUID(), message.getBytes(EncodingUtils.DEFAULT_CHARSET), -1, DateUtils.now(), -1, -1, false);
	}
	
	/**
	 * Reads the column values of the current row only; the caller must already have moved the
	 * cursor with next().
	 */
	public UINotification(ResultSet rs) throws SQLException {
		this(rs.getInt("notification_id"), rs.getString("type"), rs.getBytes("data"), rs.getInt("site_id"), rs.getLong("issued_date_epoch"), rs.getLong("expiration_date_epoch"), rs.getInt("severity"), rs.getBoolean("deletable"));
	}
	
	/**
	 * True only when this object's type was registered and its own ID was added; a type registered
	 * only with -1 does not match any single object.
	 */
	public boolean isApplicableForObject(CRUDObject object) {
		return getObjectIDsByType().get(object.getObjectID()) != null && getObjectIDsByType().get(object.getObjectID()).contains(object.getID());
	}

	/**
	 * True only for a type registered with no IDs at all, i.e. a notification for the whole list
	 * rather than for specific objects.
	 */
	public boolean isApplicableForList(int objectID) {
		return getObjectIDsByType().get(objectID) != null && getObjectIDsByType().get(objectID).isEmpty();
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public Account getUser() {
		return user;
	}
	public void setUser(Account user) {
		this.user = user;
	}
	public UINotificationType getType() {
		return type;
	}
	public void setType(UINotificationType type) {
		this.type = type;
	}
        
        /**
         * Get a map of CRUD object type IDs to associated object IDs
         */
        public Map<Integer, HashSet<Integer>> getObjectIDsByType() {
            // Returns the live map, so callers that change it change this notification.
            return this.objectIDsByType;
        }
        
	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
	
	/**
	 * this getter helper method makes assumptions about the underlying data array and attempts to convert it to a string.
	 * 
	 * @return the String representation of data if it exists (note that it should have been saved through the setString method or have a similar format)
	 */
	public String getString() {
		// Decodes with the same charset setString and the message constructor use; bytes written
		// another way may decode wrongly, and null data throws.
		return new String(data, EncodingUtils.DEFAULT_CHARSET);
	}
	
	public void setString(String message) {
		data = message.getBytes(EncodingUtils.DEFAULT_CHARSET);
	}
	
	public Site getSite() {
		return site;
	}
	public void setSite(Site site) {
		this.site = site;
	}
	public long getIssuedDateEpoch() {
		return issuedDateEpoch;
	}
	public void setIssuedDateEpoch(long issuedDateEpoch) {
		this.issuedDateEpoch = issuedDateEpoch;
	}
	public long getExpirationDateEpoch() {
		return expirationDateEpoch;
	}
	public void setExpirationDateEpoch(long expirationDateEpoch) {
		this.expirationDateEpoch = expirationDateEpoch;
	}
	public boolean isExpired() {
		// -1 marks "never expires"; any other value is compared as epoch milliseconds.
		return getExpirationDateEpoch() != -1 && getExpirationDateEpoch() < System.currentTimeMillis();
	}
	public int getSeverity() { 
		return severity;
	}
	public void setSeverity(int severity) {
		this.severity = severity;
	}
	public boolean isDeletable() {
		return deletable;
	}
	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}
	
	/**
	 * Kept in step with equals, which compares only id.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof UINotification)) {
			return false;
		}
		UINotification other = (UINotification) obj;
		if (id != other.id) {
			return false;
		}
		return true;
	}

    /**
     * Records that this notification applies to the given object; an object ID of -1 only registers the object type
     */
    public void addAssignment(int objectType, int objectID) {
        // The type key is created even for -1 so isApplicableForList can see an empty set for it.
        if (!getObjectIDsByType().containsKey(objectType)) {
            getObjectIDsByType().put(objectType, new HashSet<Integer>());
        }
        // Adding the same ID twice has no effect because the set ignores duplicates.
        if (objectID != -1) {       //this is the case of unassigned notification
            getObjectIDsByType().get(objectType).add(objectID); //put in the ID to the hashset for the given object type
        }
    }
}
