/*
 * Declares the default-data steps of system setup, each taking the crud-layer Account that will
 * own the created objects. InitializeSystemServiceImpl implements them and calls them after saving
 * the initial account.
 */
package com.pelreren.jss.service;

import com.pelreren.jss.objects.user.Account;

public interface JssInitializeSystemService
{
    void createDefaultMobileManagementSettings(Account initialAccount);

    void createDefaultMobileDeviceGroups(Account account);

    void createDefaultSmartComputerGroups(Account account);

    void createDefaultPolicy(Account account);
}
