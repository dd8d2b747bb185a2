/*
 * Maps account lookups, authentication, login events and preference reads onto AccountHelper, and
 * converts each crud-layer account it returns into the core Account through
 * CoreJssMapper.INSTANCE. Most calls go to static AccountHelper methods; only the read by numeric
 * id uses the injected helper instance. getAccount(Identifier) picks one of three lookups by
 * identifier type: a numeric id read, a directory lookup by uid, or a lookup by user name.
 */
package com.pelreren.jss.service;

import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.IAccount;
import com.pelreren.jss.core.objects.LoginStatus;
import com.pelreren.jss.core.objects.UserLoginType;
import com.pelreren.jss.core.service.AccountService;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.service.mappers.CoreJssMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AccountServiceImpl extends CoreServiceImpl implements AccountService
{
    /**
     * The injected instance is used only by getUserById; every other helper call in this class
     * goes through static methods.
     */
    @Autowired AccountHelper accountHelper;

    @Override public Account readPreferences(Account account)
    {
        // getAccount reads the stored crud-layer Account with the incoming account's id.
        com.pelreren.jss.objects.user.Account accountCrudObject = getAccount(account);
        // The helper receives the crud object itself, and that same object is then mapped, so
        // whatever the helper changes on it shows in the returned Account.
        AccountHelper.readPreferences(accountCrudObject);

        return CoreJssMapper.INSTANCE.toAccount(accountCrudObject);
    }

    @Override public Account getUserByName(String userName)
    {
        return CoreJssMapper.INSTANCE.toAccount(AccountHelper.getUserByName(userName));
    }

    @Override public Account authenticate(String userName, String password, String ipAddress, UserLoginType loginType, boolean authenticateForJssAccessOnly)
    {
        return CoreJssMapper.INSTANCE.toAccount(AccountHelper.authenticate(userName, password, ipAddress, loginType, authenticateForJssAccessOnly));
    }

    @Override public Account buildAccountFromGroups(String username, List<Integer> accountGroupIds)
    {
        return CoreJssMapper.INSTANCE.toAccount(AccountHelper.buildAccount(username, accountGroupIds));
    }

    @Override public Account getAccount(IAccount iAccount)
    {
        // The cast only works for the crud-layer Account; any other IAccount implementation throws
        // ClassCastException here.
        com.pelreren.jss.objects.user.Account account = (com.pelreren.jss.objects.user.Account) iAccount;
        return CoreJssMapper.INSTANCE.toAccount(account);
    }

    @Override public void createLoginEvent(String username, LoginStatus status, String ipAddress, UserLoginType entryPoint) {
        AccountHelper.createLoginEvent(username, status, ipAddress, entryPoint);
    }

    @Override
    public Account getAccount(Account.Identifier accountId)
    {
        Account account;
        // For JSS_USER_ID the value must parse as an int, so "42" reads account 42 while "abc"
        // throws NumberFormatException. Any type other than JSS_USER_ID or LDAP_UID is handled as
        // a user name.
        if (accountId.getType().equals(Account.IdentifierType.JSS_USER_ID)) {
            int id = Integer.parseInt(accountId.getValue());
            account = getUserById(id);
        } else if (accountId.getType().equals(Account.IdentifierType.LDAP_UID)) {
            account = getUserByLdapUid(accountId.getValue());
        } else {
            account = getUserByName(accountId.getValue());
        }

        return account;
    }

    private Account getUserById(int id)
    {
        // The read is made with a null acting account.
        return CoreJssMapper.INSTANCE.toAccount(accountHelper.read(id, null));
    }

    private Account getUserByLdapUid(String uid)
    {
        LDAPObject ldapUser = LDAPLookupHelper.lookupUserByUID(uid);
        // A uid that the directory lookup does not find yields null rather than an exception.
        if (ldapUser == null) {
            return null;
        }

        return CoreJssMapper.INSTANCE.toAccount(ldapUser.toAccount(true, true));
    }

}
