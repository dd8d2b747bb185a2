package com.pelreren.jss.core.service;

import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.IAccount;
import com.pelreren.jss.core.objects.LoginStatus;
import com.pelreren.jss.core.objects.UserLoginType;

import java.util.List;

/**
 * User accounts: lookup, authentication and login events.
 */
public interface AccountService
{
    /**
     * Returns an Account that includes the stored preferences.
     */
    Account readPreferences(Account account);

    Account getUserByName(String userName);

    /**
     * The account for this username and password, or null when they do not match.
     */
    Account authenticate(String userName, String password, String ipAddress, UserLoginType loginType,
                         boolean authenticateForJssAccessOnly);

    /**
     * Builds an account for a username from the ids of its account groups.
     */
    Account buildAccountFromGroups(String username, List<Integer> accountGroupIds);

    Account getAccount(IAccount iAccount);

    Account getAccount(Account.Identifier accountId);

    /**
     * Records one login attempt with its outcome, address and entry point.
     */
    void createLoginEvent(String username, LoginStatus status, String ipAddress, UserLoginType entryPoint);
}
