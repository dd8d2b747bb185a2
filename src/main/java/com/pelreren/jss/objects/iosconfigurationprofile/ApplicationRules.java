/*
 * Holds an iOS configuration profile's per-app cellular data rules as keyed entries in the
 * DefaultData store: a list of app identifiers and two permission flags. The entries come from the
 * constructors or from XML. Getters supply defaults for absent entries, and equals and hashCode
 * compare those defaulted values.
 */
package com.pelreren.jss.objects.iosconfigurationprofile;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelreren.jss.mdm.ipcu.DefaultData;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.w3c.dom.Node;

public class ApplicationRules extends DefaultData
{
	private static final String APP_ID_MATCHES = "AppIdentifierMatches";
	private static final String ALLOW_ROAMING_CELLULAR_DATA = "AllowRoamingCellularData";
	private static final String ALLOW_CELLULAR_DATA = "AllowCellularData";

	public ApplicationRules()
	{
		this(true, true);
	}

	public ApplicationRules(boolean allowCellularData, boolean allowRoamingData, String...bundleIds)
	{
		setAllowCellularData(allowCellularData);
		setAllowRoamingCellularData(allowRoamingData);
		// An empty varargs array leaves the identifier entry unset rather than storing an empty
		// list.
		if (bundleIds.length > 0)
		{
			setAppIdentifierMatches(Lists.newArrayList(bundleIds));
		}
	}
	
	public ApplicationRules(Node n)
	{
		initWithXML(n);
	}
		
	public Set<String> getAppIdentifierMatchesSet()
	{
		List<String> appIdentifierMatches = getAppIdentifierMatches();
		// The entry may still hold null if it was put explicitly, so this keeps the returned set
		// non-null.
		if (appIdentifierMatches == null)
		{
			return Sets.newHashSet();
		}
		else
		{
			return Sets.newHashSet(appIdentifierMatches);
		}
	}
	
	public List<String> getAppIdentifierMatches()
	{
		if (!containsKey(APP_ID_MATCHES))
		{
			// The list is new and is not stored, so adding to it changes nothing until
			// setAppIdentifierMatches is called.
			return Lists.newArrayList();
		}
		return (List) get(APP_ID_MATCHES);
	}
	
	public void setAppIdentifierMatches(List<String> appIdentifierMatches)
	{
		put(APP_ID_MATCHES, appIdentifierMatches);
	}

	public boolean isAllowRoamingCellularData()
	{
		// A key that was never set, as can happen after initWithXML, reads as the default of true.
		Object value = get(ALLOW_ROAMING_CELLULAR_DATA);
		return value == null || (boolean) value;
	}
	
	public void setAllowRoamingCellularData( boolean allowRoamingCellularData )
	{
		put( ALLOW_ROAMING_CELLULAR_DATA, allowRoamingCellularData );
	}

	public boolean isAllowCellularData()
	{
		Object value = get(ALLOW_CELLULAR_DATA);
		// Same default as the roaming flag: an absent value reads as allowed.
		return value == null || (boolean) value;
	}

	public void setAllowCellularData( boolean allowCellularData )
	{
		put( ALLOW_CELLULAR_DATA, allowCellularData );
	}

	@Override
	public boolean equals( Object o )
	{
		if ( this == o )
		{
			return true;
		}
		if ( o == null || getClass() != o.getClass() )
		{
			return false;
		}

		ApplicationRules that = (ApplicationRules) o;

		// An absent identifier entry equals an explicit empty list, but order counts, so ["a","b"]
		// differs from ["b","a"].
		if ( !Objects.equals( getAppIdentifierMatches(), that.getAppIdentifierMatches() ) )
		{
			return false;
		}
		if ( isAllowRoamingCellularData() != that.isAllowRoamingCellularData() )
		{
			return false;
		}
		return isAllowCellularData() == that.isAllowCellularData();
	}

	@Override
	public int hashCode()
	{
		// For an empty list with both flags true: 1, then 31*1+1=32, then 31*32+1=993.
		int result = null != getAppIdentifierMatches() ? getAppIdentifierMatches().hashCode() : 0;
		result = 31 * result + ( isAllowRoamingCellularData() ? 1 : 0 );
		result = 31 * result + ( isAllowCellularData() ? 1 : 0 );
		return result;
	}
}
