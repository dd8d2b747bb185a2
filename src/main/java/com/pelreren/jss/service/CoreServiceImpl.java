package com.pelreren.jss.service;

import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.Site;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.service.mappers.CoreJssMapper;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the services: turns the core account and site a caller passes into the object-layer
 * ones the helpers work with.
 */
public abstract class CoreServiceImpl
{
    /** Id of an account that was matched through its LDAP groups and is not stored. */
    private static final int GROUP_MATCHED_USER_ID = -1;

    @Autowired
    private AccountHelper accountHelper;

    /**
     * The stored account with the same id; an account matched through its LDAP groups is built
     * again from those groups. A null account stays null, which the helpers treat as acting
     * without privilege checks.
     */
    protected com.pelreren.jss.objects.user.Account getAccount(Account account)
    {
        if (account == null)
        {
            return null;
        }
        // Such an account has no stored row to read, so it is built again from its name and group
        // IDs.
        if (account.getID() == GROUP_MATCHED_USER_ID)
        {
            return AccountHelper.buildAccount(account.getName(), account.getGroupMembershipIDs());
        }
        // Any other ID is read from storage; a change there shows in the result.
        return accountHelper.read(account.getID(), null);
    }

    protected com.pelreren.jss.objects.site.Site getSite(Site site)
    {
        // The mapper does the conversion.
        return CoreJssMapper.INSTANCE.toSiteCrudObject(site);
    }
}
