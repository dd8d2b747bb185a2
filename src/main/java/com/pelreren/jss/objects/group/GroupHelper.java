/*
 * Stores groups across three tables whose names come from the subclass: one row per group, one row
 * per member ID and, for smart groups, one row per search criterion. Every column name is built
 * from getIdColumnDescriptor(). create inserts a bare row to get an ID and then hands off to
 * update. update writes the fields, replaces the criteria and applies only the membership
 * difference. read loads the row and then the criteria and member IDs. The recalculation methods
 * compare each group's in-memory ID set with current matches, write the changed rows, update that
 * same in-memory set, and then call smartGroupRecalculated on each affected group.
 */
package com.pelreren.jss.objects.group;

import com.google.common.collect.Sets;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.advancedsearch.GenericAdvancedSearchHelper;
import com.pelreren.jss.objects.group.usergroup.SmartUserGroup;
import com.pelreren.jss.objects.group.usergroup.SmartUserGroupHelper;
import com.pelreren.jss.objects.group.usergroup.StaticUserGroup;
import com.pelreren.jss.objects.group.usergroup.StaticUserGroupHelper;
import com.pelreren.jss.objects.group.usergroup.UserGroup;
import com.pelreren.jss.objects.group.usergroup.UserGroupHelper;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.SQLUtils;
import com.pelreren.jss.utils.Tuple;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Provides access to Group data in the database
 */
public abstract class GroupHelper<G extends Group<T>, T extends CRUDObject> extends CRUDHelper<G>
{
	private static Logger jamfLog = Logger.getLogger(GroupHelper.class);

	/**
	 * Constructor for a Group
	 * 
	 * @param group
	 *            - group used by constructor
	 */
	public GroupHelper(G group)
	{
		super(group);
	}

	public abstract String getGroupTable();

	public abstract String getMembershipTable();

	/**
	 * Each query puts these three names and the column prefix directly into the SQL text, so they
	 * must be fixed identifiers rather than input values.
	 */
	public abstract String getCriteriaTable();

	/**
	 * Returns the prefix used for the group and member id columns of this group type
	 * 
	 * @return String - column name prefix
	 */
	public abstract String getIdColumnDescriptor();

	/**
	 * Builds a group object from a resultset
	 */
	public abstract G construct(ResultSet rs) throws SQLException;

	/**
	 * Inserts a row holding only column defaults to obtain the generated ID. It stores that ID on
	 * the group before calling update, because update matches rows by ID when it writes the name,
	 * flags, criteria and membership.
	 */
	@Override
	protected boolean create(G group)
	{
		PreparedStatement ps = null;

		try
		{
			String STATEMENT_INSERT = "INSERT INTO " + getGroupTable() + " () VALUES ()";

			ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
			group.setID(DataSource.executeInsertAndReturnAutoID(ps));
			update(group);
		} catch (Exception e)
		{
			jamfLog.error(e, e);
			return false;
		} finally
		{
			DataSource.closeStatement(ps);
		}
		return true;
	}

	/**
	 * Returns null when no row has the ID. The first result set is closed before loadCriteria and
	 * loadIds run their own queries. If an exception occurs, whatever group was built so far is
	 * returned, possibly without criteria or member IDs.
	 */
	@Override
	protected G read(int id)
	{
		G group = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			String STATEMENT_SELECT_BY_ID = "SELECT * FROM " + getGroupTable() + " WHERE " + getIdColumnDescriptor()
					+ "_group_id =?";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
			ps.setInt(1, id);
			rs = DataSource.executeQuery(ps);

			if (rs.next())
			{
				group = construct(rs);
			}

			DataSource.closeResultSet(ps, rs);

			if (group != null)
			{
				loadCriteria(group);
				loadIds(group);
			}
		} catch (Exception e)
		{
			jamfLog.error(e, e);
			return group;
		} finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		return group;

	}

	/**
	 * Order matters: group row first, then criteria, then membership. For smart groups the
	 * membership target is computed from the SQL text of the criteria just written.
	 */
	@Override
	protected boolean update(G group)
	{
		PreparedStatement ps = null;

		try
		{
			String STATEMENT_UPDATE = "UPDATE " + getGroupTable() + " SET " + getIdColumnDescriptor()
					+ "_group_name=?, is_smart_group=?, notify_on_change=? WHERE " + getIdColumnDescriptor()
					+ "_group_id=?";
			ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);

			ps.setString(1, group.getName());
			ps.setInt(2, group.isSmart() ? 1 : 0);
			ps.setInt(3, group.isNotifyOnChange() ? 1 : 0);
			ps.setInt(4, group.getID());

			DataSource.execute(ps);

			// Criteria are replaced wholesale by deleting all rows for the group and
			// batch-inserting the current list. Each row's priority comes from the field's index,
			// which loadCriteria later reads back from priority.
			if (group.isSmart())
			{
				String STATEMENT_SQL = "DELETE FROM " + getCriteriaTable() + " WHERE " + getIdColumnDescriptor()
						+ "_group_id=?";
				ps = DataSource.prepareStatementForExecute(STATEMENT_SQL);
				ps.setInt(1, group.getID());
				DataSource.execute(ps);

				STATEMENT_SQL = "INSERT INTO " + getCriteriaTable() + " (" + getIdColumnDescriptor()
						+ "_group_id, priority, search_field, search_type, criteria, and_or,opening_paren,closing_paren) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
				ps = DataSource.prepareStatementForExecute(STATEMENT_SQL);

				for (ReconField rf : group.getCriteria())
				{
					ps.setInt(1, group.getID());
					ps.setInt(2, rf.getIndex());
					ps.setString(3, rf.getName());
					ps.setString(4, rf.getSearchType());
					ps.setString(5, rf.getCriteria());
					ps.setString(6, rf.getAndOr());
					ps.setInt(7, rf.isOpeningParen() ? 1 : 0);
					ps.setInt(8, rf.isClosingParen() ? 1 : 0);

					ps.addBatch();
				}
				DataSource.executeBatch(ps);

			}

			/*
			 * Update the membership table
			 */
			group.invalidateSql();

			// Smart groups take their target member set from running their SQL text through the
			// user advanced search. Static groups use their in-memory ID set as the target.
			Set<Integer> updatedIds = new HashSet<Integer>();

			if (group.isSmart())
			{
				updatedIds.addAll(GenericAdvancedSearchHelper.getInstance(GenericAdvancedSearchHelper.SearchType.USER)
						.lookupMemberships(group.getSqlText()));
			} else
			{
				updatedIds = group.getObjectIDs();
			}
			
			Set<Integer> currentIds = new HashSet<Integer>();
			// Current membership is read back from the stored user group. When none is found the
			// current set stays empty, so every target ID is inserted.
			UserGroup existing = UserGroupHelper.getUserGroupById(group.getID());
			
			if(existing != null)
			{
				currentIds = existing.getObjectIDs();
			}

			Set<Integer> updatedIdsSet = new HashSet<Integer>(updatedIds);
			Set<Integer> currentIdsSet = new HashSet<Integer>(currentIds);

			// Only the difference is written. For example, current {1,2,3} and target {2,3,4} give
			// add [4] and remove [1], so 2 and 3 are untouched.
			List<Integer> add = new ArrayList<Integer>(Sets.difference(updatedIdsSet, currentIdsSet));
			List<Integer> remove = new ArrayList<Integer>(Sets.difference(currentIdsSet, updatedIdsSet));
			
			jamfLog.debug("Updating: " + currentIds + " -> " + updatedIds);

			// Deletes only the group's rows whose member ID is in the remove list. The IN clause
			// text is generated from the list rather than bound as parameters.
			String STATEMENT_DELETE = "DELETE FROM " + getMembershipTable() + " WHERE " + getIdColumnDescriptor()
					+ "_group_id=? AND " + getIdColumnDescriptor() + "_id IN " + SQLUtils.generateInClause(remove);

			ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
			ps.setInt(1, group.getID());
			DataSource.execute(ps);

			if (add.size() > 0)
			{
				String STATEMENT_INSERT = "INSERT INTO " + getMembershipTable() + "(" + getIdColumnDescriptor()
						+ "_group_id, " + getIdColumnDescriptor() + "_id) VALUES (?,?)";
				ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);

				for (int id : add)
				{
					ps.setInt(1, group.getID());
					ps.setInt(2, id);
					ps.addBatch();
				}
				DataSource.executeBatch(ps);
			}

			// After the rows are written, the group's in-memory IDs become the target set. The ID
			// lists of what was added and removed are passed to smartGroupRecalculatedIds.
			group.setObjectIDs(updatedIds);

			jamfLog.debug("Added: " + add);
			jamfLog.debug("Removed: " + remove);

			group.smartGroupRecalculatedIds(add, remove);

		} catch (Exception e)
		{
			jamfLog.error(e, e);
			return false;
		} finally
		{
			DataSource.closeStatement(ps);
		}

		group.invalidateSql();

		return true;
	}

	/**
	 * Loads the criteria of a group from the criteria table, ordered by priority. Criteria are the parameters of a
	 * group search.
	 */
	protected void loadCriteria(G group)
	{
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			String fieldName;
			ReconField reconField;
			String STATEMENT_SELECT_BY_ID = "SELECT * FROM " + getCriteriaTable() + " WHERE "
					+ getIdColumnDescriptor() + "_group_id =? ORDER BY priority";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
			ps.setInt(1, group.getID());
			rs = DataSource.executeQuery(ps);

			while (rs.next())
			{
				fieldName = rs.getString("search_field");
				// Each row's field name is looked up as a USER recon field. Rows whose name is not
				// found are logged and skipped, so the loaded criteria can be fewer than the
				// stored rows.
				reconField = ReconFieldHelper.getField(fieldName, ReconFieldHelper.ReconFieldType.USER);

				if (reconField != null)
				{
					reconField.setSearchType(rs.getString("search_type"));
					reconField.setCriteria(rs.getString("criteria"));
					reconField.setCriteriaDisplay(rs.getString("criteria_display"));
					reconField.setAndOr(rs.getString("and_or"));
					// Paren flags are stored as 1/0, and any value other than 1 reads as false.
					reconField.setOpeningParen(rs.getInt("opening_paren") == 1 ? true : false);
					reconField.setClosingParen(rs.getInt("closing_paren") == 1 ? true : false);
					reconField.setIndex(rs.getInt("priority"));
					group.addCriteria(reconField);
				} else
				{
					jamfLog.warn("Could not find ReconField for Group: " + fieldName);
				}
			}
		} catch (Exception e)
		{
			// Errors are logged and not rethrown, so the group may keep a partly loaded criteria
			// list.
			jamfLog.error("Error in getCriteria for group " + group.getName() + " - " + e.toString());
			jamfLog.debug("Error in getCriteria for group " + group.getName(), e);
		} finally
		{
			DataSource.closeResultSet(ps, rs);
		}

	}

	/**
	 * Loads the IDs for this group
	 */
	protected void loadIds(G group)
	{
		group.setObjectIDs(getIds(group));
	}

	/**
	 * Returns the IDs of the group's members as stored in the membership table
	 * 
	 * @return - List<Integer> of member IDs
	 */
	protected List<Integer> getIds(Group<?> group)
	{
		// A group with an ID of zero or less returns an empty list without querying. Using a set
		// collapses duplicate rows, rows with member ID 0 are skipped, and the order of the
		// returned list is unspecified.
		Set<Integer> ids = new HashSet<Integer>();

		if (group.getID() > 0)
		{
			PreparedStatement ps = null;
			ResultSet rs = null;

			try
			{
				String STATEMENT_SELECT_BY_ID = "SELECT " + getIdColumnDescriptor() + "_id FROM "
						+ getMembershipTable() + " WHERE " + getIdColumnDescriptor() + "_group_id=?";
				ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
				ps.setInt(1, group.getID());
				rs = DataSource.executeQuery(ps);

				while (rs.next())
				{
					int id = rs.getInt(getIdColumnDescriptor() + "_id");
					if (id != 0)
					{
						ids.add(id);
					}
				}

				DataSource.closeResultSet(ps, rs);
			} catch (Exception e)
			{
				jamfLog.error(e, e);
			} finally
			{
				DataSource.closeResultSet(ps, rs);
			}
		}

		return new ArrayList<Integer>(ids);
	}

	/**
	 * Returns whether an object is a member of a group
	 * 
	 * @return boolean
	 */
	protected boolean isMember(Group<?> group, Integer objectID)
	{
		boolean isMember = false;

		// Both IDs must be positive for the query to run. Otherwise, or on any error, the result
		// is false.
		if (group.getID() > 0 && objectID > 0)
		{
			PreparedStatement ps = null;
			ResultSet rs = null;

			try
			{
				String STATEMENT_SELECT_BY_ID = "SELECT " + getIdColumnDescriptor() + "_id FROM "
						+ getMembershipTable() + " WHERE " + getIdColumnDescriptor() + "_group_id=? AND "
						+ getIdColumnDescriptor() + "_id=?";
				ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
				ps.setInt(1, group.getID());
				ps.setInt(2, objectID);
				rs = DataSource.executeQuery(ps);

				if (rs.next())
				{
					isMember = true;
				}
				DataSource.closeResultSet(ps, rs);
			} catch (Exception e)
			{
				jamfLog.error(e, e);
			} finally
			{
				DataSource.closeResultSet(ps, rs);
			}
		}

		return isMember;
	}

	/**
	 * Deletes the group row, its membership rows and its criteria rows, and returns true only if
	 * all three statements ran. The group is removed from deployment scope afterwards whether or
	 * not the deletes succeeded.
	 */
	@Override
	protected boolean delete(G group)
	{
		PreparedStatement ps = null;
		boolean output = false;

		try
		{
			String STATEMENT_DELETE = "DELETE FROM " + getGroupTable() + " WHERE " + getIdColumnDescriptor()
					+ "_group_id=?";
			ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
			ps.setInt(1, group.getID());
			DataSource.execute(ps);

			STATEMENT_DELETE = "DELETE FROM " + getMembershipTable() + " WHERE " + getIdColumnDescriptor()
					+ "_group_id=?";
			ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
			ps.setInt(1, group.getID());
			DataSource.execute(ps);

			STATEMENT_DELETE = "DELETE FROM " + getCriteriaTable() + " WHERE " + getIdColumnDescriptor()
					+ "_group_id=?";
			ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
			ps.setInt(1, group.getID());
			DataSource.execute(ps);

			output = true;
		} catch (Exception e)
		{
			jamfLog.error(e, e);
		} finally
		{
			DataSource.closeStatement(ps);
		}

		DeployableObject.deleteObjectFromScope(group);

		return output;
	}

	public abstract boolean nameExists(G group);

	public abstract List<G> getStaticGroups();

	public abstract List<G> getSmartGroups();

	/**
	 * Returns a smart helper for a SmartUserGroup. Any other group is cast to StaticUserGroup, so
	 * a different Group subtype throws ClassCastException here.
	 */
	public static GroupHelper<?, ?> get(Group<?> group)
	{
		if (group instanceof SmartUserGroup)
		{
			return new SmartUserGroupHelper((SmartUserGroup) group);
		} else
		{
			return new StaticUserGroupHelper((StaticUserGroup) group);
		}

	}

	/**
	 * Recalculates one object against all groups. Removals run before additions, and each call
	 * updates both the database row and the group's in-memory IDs. Only after every row is written
	 * is each affected group notified with a one-element added or removed list.
	 */
	public void updateGroupMembership(T object)
	{
		Set<G> toAddGroupMemberships = new HashSet<G>();
		Set<G> toRemoveGroupMemberships = new HashSet<G>();
		groupAdditionsAndRemovals(object, toAddGroupMemberships, toRemoveGroupMemberships);

		for (G removeGroupMembership : toRemoveGroupMemberships)
		{
			removeMembership(removeGroupMembership, object);
		}

		for (G addGroupMembership : toAddGroupMemberships)
		{
			addObjectById(addGroupMembership, object);
		}

		for (G changedMembershipGroup : toAddGroupMemberships)
		{
			changedMembershipGroup.smartGroupRecalculated(CollectionUtils.linkedListWithObjects(object),
					new LinkedList<T>());
		}
		for (G changedMembershipGroup : toRemoveGroupMemberships)
		{
			changedMembershipGroup.smartGroupRecalculated(new LinkedList<T>(),
					CollectionUtils.linkedListWithObjects(object));
		}
	}

	/**
	 * For smart groups, only the two mismatched cases cause a change.
	 * Cached-but-no-longer-matching means remove, and matching-but-not-cached means add. Static
	 * groups are never added to here; a member is only removed when isStaticSiteMatch fails.
	 */
	private void groupAdditionsAndRemovals(T object, Set<G> toAddGroupMemberships, Set<G> toRemoveGroupMemberships)
	{
		// iterate over smart groups to determine membership changes
		for (G group : getSmartGroups())
		{
			boolean groupContainsObject = group.getObjectIDs().contains(object.getID());
			boolean objectIsMember = group.isMember(object);

			if (groupContainsObject && !objectIsMember)
			{
				toRemoveGroupMemberships.add(group);
			} else if (!groupContainsObject && objectIsMember)
			{
				toAddGroupMemberships.add(group);
			}
		}

		// iterate over static groups to determine membership changes,
		// as static groups can still apply to certain sites
		for (G group : getStaticGroups())
		{
			if (group.getObjectIDs().contains(object.getID()) && !group.isStaticSiteMatch(object))
			{
				toRemoveGroupMemberships.add(group);
			}
		}
	}

	/**
	 * Checks every smart group.
	 */
	public boolean updateGroupMemberships(Collection<T> objs)
	{
		return updateGroupMemberships(objs, getSmartGroups());
	}

	/**
	 * Limits the check to smart groups whose criteria contain any of the given fields, so only
	 * groups that can be affected by those fields are recalculated.
	 */
	public boolean updateGroupMemberships(Collection<T> objs, ReconField ... criteria)
	{
		return updateGroupMemberships(objs, getGroupsWithCriteria(criteria));
	}
	
	/**
	 * A group is added once for each given field it contains, so it can appear more than once in
	 * the returned list.
	 */
	private Collection<G> getGroupsWithCriteria(ReconField ... criteria)
	{
		Collection<G> groups = new ArrayList<G>();
		
		for (G ug : getSmartGroups())
		{
			for (ReconField rf : criteria)
			{
				if (ug.getCriteria().contains(rf))
				{
					groups.add(ug);
				}
			}
		}
		
		return groups;
	}

	/**
	 * Works on (group, object) pairs and follows the same remove, add, then notify order as the
	 * single-object version. When any pair changed, the refresh time is recorded under the parent
	 * group's object ID and refresh() is called. The return value says whether anything changed.
	 */
	private boolean updateGroupMemberships(Collection<T> objs, Collection<G> groups)
	{
		Set<Tuple<G, T>> toAddGroupMemberships = new HashSet<Tuple<G, T>>();
		Set<Tuple<G, T>> toRemoveGroupMemberships = new HashSet<Tuple<G, T>>();
		boolean somethingChanged = false;

		groupAndObjectAdditionsAndRemovals(objs, groups, toAddGroupMemberships, toRemoveGroupMemberships);

		for (Tuple<G, T> removeGroupMembership : toRemoveGroupMemberships)
		{
			G group = removeGroupMembership.x;
			T object = removeGroupMembership.y;
			removeMembership(group, object);
			somethingChanged = true;
		}

		for (Tuple<G, T> addGroupMembership : toAddGroupMemberships)
		{
			G group = addGroupMembership.x;
			T object = addGroupMembership.y;
			addObjectById(group, object);
			somethingChanged = true;
		}

		for (Tuple<G, T> newMembershipGroup : toAddGroupMemberships)
		{
			G group = newMembershipGroup.x;
			T object = newMembershipGroup.y;

			group.smartGroupRecalculated(CollectionUtils.linkedListWithObjects(object), new LinkedList<T>());
		}
		for (Tuple<G, T> newMembershipGroup : toRemoveGroupMemberships)
		{
			G group = newMembershipGroup.x;
			T object = newMembershipGroup.y;
			group.smartGroupRecalculated(new LinkedList<T>(), CollectionUtils.linkedListWithObjects(object));
		}
		
		if (somethingChanged)
		{
			ClusteringHelper.updateLastRefreshTime(((Group<?>)getParentObject()).getObjectID(), DateUtils.now());
			refresh();
		}

		return somethingChanged;
	}
	
	/**
	 * For each group, getMemberships() is read once and used as the set of IDs that now match,
	 * instead of testing each object. Example: cached {5,7}, matching {7,9}, objects 5, 7, 9 give
	 * remove (g,5), add (g,9), and 7 unchanged. Static groups always come from getStaticGroups(),
	 * not from the groups argument.
	 */
	private void groupAndObjectAdditionsAndRemovals(Collection<T> objs, Collection<G> groups, Set<Tuple<G, T>> toAddGroupMemberships,
			Set<Tuple<G, T>> toRemoveGroupMemberships)
	{
		// iterate over smart groups to determine membership changes
		for (G group : groups)
		{
			Collection<Integer> groupIDs = group.getObjectIDs();
			Collection<Integer> membershipIDs = group.getMemberships();
			
			for (T object : objs)
			{
				boolean groupContainsObject = groupIDs.contains(object.getID());
				boolean objectIsMember = membershipIDs.contains(object.getID());
				Tuple<G, T> groupAndObject = new Tuple<G, T>(group, object);

				if (groupContainsObject && !objectIsMember)
				{
					toRemoveGroupMemberships.add(groupAndObject);
				} else if (!groupContainsObject && objectIsMember)
				{
					toAddGroupMemberships.add(groupAndObject);
				}
			}
		}

		// iterate over static groups to determine membership changes,
		// as static groups can still apply to certain sites
		for (G group : getStaticGroups())
		{
			for (T object : objs)
			{
				if (group.getObjectIDs().contains(object.getID()) && !group.isStaticSiteMatch(object))
				{
					Tuple<G, T> groupAndObject = new Tuple<G, T>(group, object);
					toRemoveGroupMemberships.add(groupAndObject);
				}
			}
		}
	}

	/**
	 * Deletes every membership row for the object's ID in this membership table, whichever group
	 * it belongs to. The ID is then dropped from the in-memory sets of all smart and static
	 * groups, even if the delete failed.
	 */
	public void removeObject(T object)
	{
		PreparedStatement ps = null;
		String sql = "DELETE FROM " + getMembershipTable() + " WHERE " + getIdColumnDescriptor() + "_id=?";

		try
		{
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, object.getID());
			DataSource.execute(ps);
		} catch (Exception e)
		{
			jamfLog.error(e, e);
		} finally
		{
			DataSource.closeStatement(ps);
		}

		for (G g : getSmartGroups())
		{
			g.getObjectIDs().remove(object.getID());
		}
		for (G g : getStaticGroups())
		{
			g.getObjectIDs().remove(object.getID());
		}
	}

	/**
	 * Deletes the single (group, member) row and then drops the ID from the group's in-memory set.
	 * A database error is only logged inside prepareAndRunStatement, so the set changes either
	 * way.
	 */
	protected void removeMembership(G group, T object)
	{
		String sql = "DELETE FROM " + getMembershipTable() + " WHERE " + getIdColumnDescriptor() + "_group_id=? AND "
				+ getIdColumnDescriptor() + "_id=?";
		prepareAndRunStatement(group, object, sql);

		group.getObjectIDs().remove(object.getID());
	}

	/**
	 * Inserts the (group, member) row and then adds the ID to the group's in-memory set. As with
	 * removal, a failed insert is only logged.
	 */
	protected void addObjectById(G group, T object)
	{
		String sql = "INSERT INTO " + getMembershipTable() + " (" + getIdColumnDescriptor() + "_group_id, "
				+ getIdColumnDescriptor() + "_id) VALUES (?,?)";
		prepareAndRunStatement(group, object, sql);

		group.getObjectIDs().add(object.getID());
	}

	/**
	 * Binds the group ID as the first parameter and the object ID as the second, so the SQL passed
	 * in must list its placeholders in that order.
	 */
	private void prepareAndRunStatement(G group, T object, String sql)
	{
		PreparedStatement ps = null;
		try
		{
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, group.getID());
			ps.setInt(2, object.getID());
			DataSource.execute(ps);
		} catch (Exception e)
		{
			jamfLog.error(e, e);
		} finally
		{
			DataSource.closeStatement(ps);
		}
	}

	/**
	 * Counts rows in user_object_groups whose is_smart_group flag equals the parent group's own
	 * smart flag, as 1 or 0.
	 */
	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric()
	{
		System.out.println(getParentObject());

		return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,'' AS metricType FROM user_object_groups WHERE is_smart_group = "
				+ (((Group<?>) getParentObject()).isSmart() ? 1 : 0));
	}
}
