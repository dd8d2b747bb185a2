/*
 * Converts user accounts and account groups from the crud types into the core types, and converts
 * sites in both directions. Each single-object method returns null for null input; otherwise it
 * fills a new target property by property. List properties are rebuilt by helper loops that call
 * toSite or the inherited toString(Privilege), and privilegesBySiteID goes through the inherited
 * toStringMap.
 */
package com.pelreren.jss.service.mappers;

import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.AccountGroup;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.site.Site;

import java.util.ArrayList;
import java.util.List;

public class CoreJssMapperImpl extends CoreJssMapper
{
  @Override
  public Account toAccount(com.pelreren.jss.objects.user.Account account)
  {
    if ( account == null )
    {
      return null;
    }

    Account account1 = new Account();

    account1.setIsMultiSiteAdmin( account.isMultiSiteAdmin() );
    account1.setID( account.getID() );
    account1.setName( account.getName() );
    account1.setEmail( account.getEmail() );
    // Available sites are converted one at a time through toSite, and a null list stays null.
    account1.setAvailableSites( siteListToSiteList( account.getAvailableSites() ) );
    // Group membership IDs are copied into a new ArrayList, so the core account doesn't share the
    // source list. When the source list is null, the setter isn't called at all.
    if ( account.getGroupMembershipIDs() != null )
    {
      account1.setGroupMembershipIDs( new ArrayList<Integer>( account.getGroupMembershipIDs() ) );
    }
    account1.setTimezoneRegionName( account.getTimezoneRegionName() );
    account1.setLanguageLocale( account.getLanguageLocale() );
    account1.setDateFormatPattern( account.getDateFormatPattern() );
    account1.setCurrentSiteID( account.getCurrentSiteID() );
    account1.setPrivilegesBySiteID( toStringMap( account.getPrivilegesBySiteID() ) );
    account1.setPrivileges( privilegeListToStringList( account.getPrivileges() ) );
    account1.setPrivilegeLevelName( account.getPrivilegeLevelName() );
    account1.setAccessLevelName( account.getAccessLevelName() );
    account1.setLocalTimezoneID( account.getLocalTimezoneID() );
    account1.setRealname( account.getRealname() );
    account1.setUid( account.getUid() );

    return account1;
  }

  @Override
  public Site toSiteCrudObject(com.pelreren.jss.core.objects.Site site)
  {
    if ( site == null )
    {
      return null;
    }

    Site site1 = new Site();

    site1.setID( site.getID() );
    site1.setName( site.getName() );

    return site1;
  }

  @Override
  public com.pelreren.jss.core.objects.Site toSite(Site site)
  {
    if ( site == null )
    {
      return null;
    }

    com.pelreren.jss.core.objects.Site site1 = new com.pelreren.jss.core.objects.Site();

    site1.setID( site.getID() );
    site1.setName( site.getName() );

    return site1;
  }

  /**
   * This package-private single-group conversion is what the list overload below calls for each
   * element.
   */
  @Override
  AccountGroup toAccountGroup(com.pelreren.jss.objects.user.AccountGroup accountGroup)
  {
    if ( accountGroup == null )
    {
      return null;
    }

    AccountGroup accountGroup1 = new AccountGroup();

    accountGroup1.setID( accountGroup.getID() );
    accountGroup1.setName( accountGroup.getName() );
    accountGroup1.setAccessLevelName( accountGroup.getAccessLevelName() );
    accountGroup1.setPrivilegeLevelName( accountGroup.getPrivilegeLevelName() );
    accountGroup1.setPrivileges( privilegeListToStringList( accountGroup.getPrivileges() ) );
    accountGroup1.setSiteID( accountGroup.getSiteID() );
    // Member user IDs get the same null-guarded copy as the account's group memberships.
    if ( accountGroup.getMemberUserIDs() != null )
    {
      accountGroup1.setMemberUserIDs( new ArrayList<Integer>( accountGroup.getMemberUserIDs() ) );
    }

    return accountGroup1;
  }

  @Override
  public List<AccountGroup> toAccountGroup(List<com.pelreren.jss.objects.user.AccountGroup> accountGroup)
  {
    if ( accountGroup == null )
    {
      return null;
    }

    // Null input yields null and an empty list yields an empty list; each element, null ones
    // included, goes through the single-group method, which turns null into a null entry.
    List<AccountGroup> list = new ArrayList<AccountGroup>();
    for ( com.pelreren.jss.objects.user.AccountGroup accountGroup1 : accountGroup )
    {
      list.add( toAccountGroup( accountGroup1 ) );
    }

    return list;
  }

  protected List<com.pelreren.jss.core.objects.Site> siteListToSiteList(List<Site> list)
  {
    if ( list == null )
    {
      return null;
    }

    List<com.pelreren.jss.core.objects.Site> list1 = new ArrayList<com.pelreren.jss.core.objects.Site>();
    for ( Site site : list )
    {
      list1.add( toSite( site ) );
    }

    return list1;
  }

  /**
   * Flattens privileges to strings one for one, keeping their order; both account and group
   * privileges use it.
   */
  protected List<String> privilegeListToStringList(List<Privilege> list)
  {
    if ( list == null )
    {
      return null;
    }

    List<String> list1 = new ArrayList<String>();
    for ( Privilege privilege : list )
    {
      list1.add( toString( privilege ) );
    }

    return list1;
  }
}
