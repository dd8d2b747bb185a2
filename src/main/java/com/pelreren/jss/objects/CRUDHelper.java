/*
 * Base class for per-type persistence helpers: subclasses implement the storage-level create,
 * read, update and delete, and the public overloads that take an Account wrap them with a
 * privilege check, scope handling, audit and change logs, use history and a refresh. Each
 * successful write stamps both the cluster-wide update time and a process-wide map of refresh
 * times keyed by the parent object's type ID. A static registry maps each type ID to its helper;
 * addCRUDHelperToCache fills it and getCRUDHelper searches it by class. Static helpers also sort
 * lists and turn query rows into frequency metrics.
 */
package com.pelreren.jss.objects;

import com.pelreren.jss.audit.Auditable;
import com.pelreren.jss.changemanagement.CMLogManager;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.Dependency;
import com.pelreren.jss.frontend.notification.UINotificationHelper;
import com.pelreren.jss.objectmanagement.CRUDObjectHistory;
import com.pelreren.jss.objects.computermanagementframework.ComputerManagementFrameworkIncrementer;
import com.pelreren.jss.objects.computermanagementframework.ManagementFrameworkID;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public abstract class CRUDHelper<T extends CRUDObject> implements Dependency
{
	private static Logger jamfLog = Logger.getLogger(CRUDHelper.class);
	/**
	 * Keyed by getObjectID of the parent object, so all helpers for one object type share a single
	 * timestamp; the concurrent map lets refreshes from different threads update it.
	 */
	private static ConcurrentHashMap<Integer, Long> lastInternalRefreshEpoch = new ConcurrentHashMap<>();
	private static Map<Integer, CRUDHelper<? extends CRUDObject>> allCRUDHelpers = new HashMap<>();

	/**
	 * Prototype object that supplies the type's ID, display name and privilege names; it is not
	 * the object being saved.
	 */
	private T parentObject = null;
	private boolean initialized = false;

	public static enum UpdateCriteria
	{
		LOCATION_INFORMATION, PURCHASING_INFO, APPLICATIONS, INSTALLED_PROFILES, CERTIFICATES, RECALCULATE, EXTENSION_ATTRIBUTES, MDM_RECALCULATE, SOFTWARE_UPDATES, EBOOKS, SECURITY, PROVISIONING_PROFILES, SHARED_USERS, HARDWARE, OPERATING_SYSTEM, FONTS, PLUGINS, HARD_DRIVES, PERIPHERALS, FV2_USERS, PACKAGE_RECEIPTS, USER_RECEIPTS, PRINTERS, SERVICES, CACHED_PACKAGES, SWID, LISCENSED_SOFTWARE;
	}

	public CRUDHelper(T object)
	{
		this.parentObject = object;
	}

	public T getParentObject()
	{
		return parentObject;
	}

	/**
	 * A null user skips the privilege check. After a successful storage create the steps run in a
	 * fixed order: scope, framework ID, audit, cluster stamp, refresh and then the
	 * createAfterRefresh hook, so the hook sees refreshed state. Returns false when the privilege
	 * check fails or when create(object) fails, and the second case is not logged.
	 */
	public boolean create(T object, Account user)
	{
		jamfLog.debug("Verifying CREATE privileges for " + parentObject.getHumanReadableName());

		// Check if user has privs, if so continue, if not return false
		if (user == null || user.isPrivileged(parentObject.getPrivilegeCreate()))
		{
			// Create the object if possible
			if (create(object))
			{
				// Enter the scope
				if (object instanceof DeployableObject)
				{
					((DeployableObject) object).enterScope();
				}

				// See if the object has an ID that should be modified
				if (object instanceof ComputerManagementFrameworkIncrementer)
				{
					try
					{
						// A failure to bump the framework ID is only logged; the create still
						// reports success.
						ManagementFrameworkID.incrementID();
					}
					catch (SQLException e)
					{
						jamfLog.error("Unable to update Management Framework ID", e);
					}
				}

				// Log the create in the Audit table
				if (object.getClass().isAnnotationPresent(Auditable.class) && object.getClass().getAnnotation(Auditable.class) != null && object.getClass().getAnnotation(Auditable.class).create())
				{
					try
					{
						// Audits only when the class carries @Auditable with create() true; any
						// exception from the audit is logged and swallowed.
						SpringBridge.beans().getJSSAuditHelper().log(null, user, object, "Create (CRUD Level)");
					}
					catch (Exception e)
					{
						jamfLog.warn("Unable to audit object");
						jamfLog.debug("Exception", e);
					}
				}

				// Stamps the cluster-wide time for this type before the local refresh.
				updateClustersLastUpdateEpoch();
				refresh();
				createAfterRefresh(object);

				CMLogManager.log(user, "CREATE", object);

				// Log the object Use History
				CRUDObjectHistory.addEvent(object, user, "Created");

				return true;
			}
		}
		else
		{
			CMLogManager.warn(user, "CREATE", object);
		}

		return false;
	}
	
	/**
	 * An ID of -1 marks an object that is not yet stored, so it is created; any other ID is
	 * updated with every UpdateCriteria. A null object returns false without logging.
	 */
	public boolean save(T object, Account user)
	{
		if (object == null)
		{
			return false;
		}
		
		if (object.getID() == -1)
		{
			return create(object, user);
		}
		else
		{
			return update(object, user);
		}
	}

	/**
	 * A null user skips the check. Scope is loaded before readyForObjectView; a null result
	 * returns null without a change log, and a denied read is logged against the prototype because
	 * no object was read.
	 */
	public T read(int id, Account user)
	{
		jamfLog.debug("Verifying READ privileges for " + parentObject.getHumanReadableName());

		if (user == null || user.isPrivileged(parentObject.getPrivilegeRead()))
		{
			T object = read(id);
			// instanceof is false for null, so a missing object skips the scope lookup.
			if (object instanceof DeployableObject)
			{
				((DeployableObject) object).lookupScope();
			}
			if (object != null)
			{
				readyForObjectView(object);
			}

			// Log the read operation
			if (object != null && object.getClass().isAnnotationPresent(Auditable.class) && object.getClass().getAnnotation(Auditable.class) != null && object.getClass().getAnnotation(Auditable.class).read())
			{
				try
				{
					SpringBridge.beans().getJSSAuditHelper().log(null, user, object, "Read (CRUD Level)");
				}
				catch (Exception e)
				{
					jamfLog.warn("Unable to audit object");
					jamfLog.debug("Exception", e);
				}
			}

			if (object != null)
			{
				CMLogManager.log(user, "READ", object);
				return object;
			}
		}
		else
		{
			CMLogManager.warn(user, "READ", parentObject);
		}

		return null;
	}

	public boolean update(T object, Account user)
	{
		// Passes every criterion, so subclasses that honour criteria update all sections.
		return update(object, user, UpdateCriteria.values());
	}

	/**
	 * Unlike create, a successful update also clears the LDAP group cache for deployable objects,
	 * records history only for a non-null user and passes the criteria on to updateAfterRefresh. A
	 * failed storage update or a denied privilege returns false.
	 */
	public boolean update(T object, Account user, UpdateCriteria... criteria)
	{
		jamfLog.debug("Verifying UPDATE privileges for " + parentObject.getHumanReadableName());

		// Check if user has privs, if so continue, if not return false
		if (user == null || user.isPrivileged(parentObject.getPrivilegeUpdate()))
		{
			// Update the object if possible
			if (update(object, criteria))
			{
				// Update the scope
				if (object instanceof DeployableObject)
				{
					((DeployableObject) object).enterScope();
					LDAPLookupHelper.clearGroupCache();
				}

				// See if the object has an ID that should be modified
				if (object instanceof ComputerManagementFrameworkIncrementer)
				{
					try
					{
						ManagementFrameworkID.incrementID();
					}
					catch (SQLException e)
					{
						jamfLog.error("Unable to update Management Framework ID", e);
					}
				}

				if (object.getClass().isAnnotationPresent(Auditable.class) && object.getClass().getAnnotation(Auditable.class) != null && object.getClass().getAnnotation(Auditable.class).update())
				{
					try
					{
						SpringBridge.beans().getJSSAuditHelper().log(null, user, object, "Update (CRUD Level)");
					}
					catch (Exception e)
					{
						jamfLog.warn("Unable to audit object");
						jamfLog.debug("Exception", e);
					}
				}

				updateClustersLastUpdateEpoch();
				refresh();
				updateAfterRefresh(object, criteria);
				if (user != null)
				{
					CRUDObjectHistory.addEvent(object, user, "Edited");
				}
				CMLogManager.log(user, "UPDATE", object);
				return true;
			}
			else
			{
				jamfLog.warn("Update failed");
				return false;
			}
		}
		else
		{
			CMLogManager.warn(user, "UPDATE", object);
			jamfLog.warn("User does not have UPDATE privileges for " + parentObject.getHumanReadableName());
			System.out.println("Cannot update because of privs");
			return false;
		}
	}

	/**
	 * Besides the steps create takes, a successful delete removes site data for site-aware objects
	 * and clears pending UI errors for the object's type and ID; it records history even when the
	 * user is null. Denied and failed deletes both return false.
	 */
	public boolean delete(T crudObject, Account user)
	{
		jamfLog.debug("Verifying DELETE privileges for " + parentObject.getHumanReadableName());

		// Check if user has privs, if so continue, if not return false

		if (user == null || user.isPrivileged(parentObject.getPrivilegeDelete()))
		{
			// Delete the object if possible
			if (delete(crudObject))
			{
				// Delete the scope
				if (crudObject instanceof DeployableObject)
				{
					((DeployableObject) crudObject).deleteScope();
				}

				// See if the object has an ID that should be modified
				if (crudObject instanceof ComputerManagementFrameworkIncrementer)
				{
					try
					{
						ManagementFrameworkID.incrementID();
					}
					catch (SQLException e)
					{
						jamfLog.error("Unable to update Management Framework ID", e);
					}
				}

				// Log the delete operation
				if (crudObject.getClass().isAnnotationPresent(Auditable.class) && crudObject.getClass().getAnnotation(Auditable.class) != null && crudObject.getClass().getAnnotation(Auditable.class).delete())
				{
					try
					{
						SpringBridge.beans().getJSSAuditHelper().log(null, user, crudObject, "Delete (CRUD Level)");
					}
					catch (Exception e)
					{
						jamfLog.warn("Unable to audit object");
						jamfLog.debug("Exception", e);
					}
				}

				// If the object is siteAware, then remove its site information from the database.
				if (crudObject.isSiteAware())
				{
					SiteHelper.removeSiteForObject(crudObject);
				}

				updateClustersLastUpdateEpoch();
				refresh();

				// Log the object Use History
				CRUDObjectHistory.addEvent(crudObject, user, "Deleted");
				CMLogManager.log(user, "DELETE", crudObject);

				// Remove any outstanding error messages for a deleted object.
				UINotificationHelper.clearAllErrors(crudObject.getObjectID(), crudObject.getID());

				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			CMLogManager.warn(user, "DELETE", crudObject);

			return false;
		}
	}

	protected abstract boolean create(T object);

	protected abstract T read(int id);

	protected abstract boolean update(T object);

	/**
	 * By default the criteria are ignored and a full update is done; subclasses can override this
	 * to update only the named sections.
	 */
	protected boolean update(T object, UpdateCriteria... criteria)
	{
		return update(object);
	}

	// Hook invoked after refresh() following a successful update, letting
	// implementers complete their object.
	protected void updateAfterRefresh(T object, UpdateCriteria... criteria)
	{
	}

	/**
	 * Called after refresh on a successful create; it does nothing by default.
	 */
	protected void createAfterRefresh(T object)
	{
	}

	protected abstract boolean delete(T crudObject);

	/**
	 * Records the current time for this type in the shared map and marks this helper initialized;
	 * create, update and delete all call it after a successful write.
	 */
	public void refresh()
	{
		updateLastRefreshEpoch();
		initialized = true;
	}

	/**
	 * Returns -1 when no helper for this type has refreshed in this process.
	 */
	public long getLastRefreshEpoch()
	{
		Long l = lastInternalRefreshEpoch.get(parentObject.getObjectID());
		if (l == null)
		{
			return -1;
		}
		return l;
	}

	private void updateLastRefreshEpoch()
	{
		lastInternalRefreshEpoch.put(parentObject.getObjectID(), DateUtils.now());
	}

	protected void updateClustersLastUpdateEpoch()
	{
		ClusteringHelper.updateLastRefreshTime(parentObject.getObjectID(), DateUtils.now());
	}

	/**
	 * Read-only view of the live registry, so later registrations show through it.
	 */
	public static Map<Integer, CRUDHelper<? extends CRUDObject>> getCRUDHelperMap()
	{
		return Collections.unmodifiableMap(allCRUDHelpers);
	}

	/**
	 * Matches the exact runtime class, so a helper of a subclass of clazz is not returned; null
	 * when nothing matches. The cast is unchecked.
	 */
	public static <T extends CRUDObject, U extends CRUDHelper<T>> U getCRUDHelper(Class<U> clazz)
	{
		for (CRUDHelper<?> helper : getCRUDHelpers())
		{
			if (helper.getClass().equals(clazz))
			{
				return (U) helper;
			}
		}

		return null;
	}

	public static Collection<CRUDHelper<? extends CRUDObject>> getCRUDHelpers()
	{
		return Collections.unmodifiableCollection(allCRUDHelpers.values());
	}

	/**
	 * Keyed by the parent object's type ID; registering a second helper for the same type replaces
	 * the first.
	 */
	public static synchronized void addCRUDHelperToCache(CRUDHelper<? extends CRUDObject> helper)
	{
		allCRUDHelpers.put(helper.getParentObject().getObjectID(), helper);
	}

	public boolean isInitialized()
	{
		return initialized;
	}

	public void readyForObjectView(T object)
	{

	}

	/**
	 * By default no objects are reported as depending on the given one.
	 */
	public List<T> getDependsOn(CRUDObject dependency)
	{
		return new ArrayList<>();
	}

	/**
	 * Orders by getName case-insensitively, reordering the given list in place.
	 */
	public static <T extends CRUDObject> List<T> sortByName(List<T> list)
	{
		return sort(list, new Comparator<T>()
		{

			@Override
			public int compare(T o1, T o2)
			{
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		});
	}

	/**
	 * Sorts the argument in place and returns that same list, not a copy.
	 */
	public static <T extends CRUDObject> List<T> sort(List<T> list, Comparator<T> comparator)
	{
		Collections.sort(list, comparator);
		return list;
	}

	public abstract List<FreqWrapper> getFrequencyDistributionMetric();

	public List<FreqWrapper> buildFrequencyDistributionList(String queryString)
	{
		return buildFrequencyDistributionList(MetricTypeQualifier.None, queryString);
	}

	/**
	 * The type label is the qualifier's value followed by the parent's simple class name; for
	 * example Managed with a parent of class Widget gives "ManagedWidget", while None adds no
	 * prefix and gives "Widget".
	 */
	public List<FreqWrapper> buildFrequencyDistributionList(MetricTypeQualifier typeQualifier, String queryString)
	{
		String type = typeQualifier.getValue() + getParentObject().getClass().getSimpleName();
		return buildFrequencyDistributionList(queryString, type);
	}

	/**
	 * The query must return columns named metricType and cnt, and each row becomes one FreqWrapper
	 * with the given type label. Any exception is logged and the rows read so far are returned, so
	 * a failure shows up as a short or empty list.
	 */
	public static List<FreqWrapper> buildFrequencyDistributionList(String queryString, String typeString)
	{
		List<FreqWrapper> metrics = new ArrayList<FreqWrapper>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = DataSource.prepareStatementForExecuteQuery(queryString);
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				metrics.add(new FreqWrapper(typeString, rs.getString("metricType"), rs.getInt("cnt")));
			}
		}
		catch (Exception t)
		{
			jamfLog.error(t, t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		return metrics;
	}

	public static enum MetricTypeQualifier
	{
		Managed("Managed"), Unmanaged("Unmanaged"), None(""), ManagediPhone("ManagediPhone"), UnmanagediPhone("UnmanagediPhone"), ManagediPod("ManagediPod"), UnmanagediPod("UnmanagediPod"), ManagediPad("ManagediPad"), UnmanagediPad("UnmanagediPad"), ManagedAppleTV("ManagedAppleTV"), UnmanagedAppleTV("UnmanagedAppleTV"), ManagedAndroid("ManagedAndroid"), UnmanagedAndroid("UnmanagedAndroid"), PDF("PDF"), ePub("ePub"), iBook("iBook"), Shared("Shared"), Unknown("Unknown");

		/**
		 * Built from each constant's value when the enum initialises; values must stay distinct or
		 * a later constant overwrites an earlier one.
		 */
		private static final Map<String, MetricTypeQualifier> lookup = getLookupMap();

		private static Map<String, MetricTypeQualifier> getLookupMap()
		{
			Map<String, MetricTypeQualifier> tempLookup = new HashMap<String, MetricTypeQualifier>();
			for (MetricTypeQualifier enumVal : EnumSet.allOf(MetricTypeQualifier.class))
			{
				tempLookup.put(enumVal.getValue(), enumVal);
			}
			return tempLookup;
		}

		private String value;

		private MetricTypeQualifier(String c)
		{
			value = c;
		}

		/**
		 * Backed by a HashMap, so the iteration order is unspecified.
		 */
		public static Set<String> getValues()
		{
			return lookup.keySet();
		}

		public static Collection<MetricTypeQualifier> getTypes()
		{
			return lookup.values();
		}

		public String getValue()
		{
			return value;
		}

		/**
		 * Returns null for any text that matches no value exactly; the match is case-sensitive.
		 */
		public static MetricTypeQualifier fromValue(String value)
		{
			return (MetricTypeQualifier) lookup.get(value);
		}
	}
}
