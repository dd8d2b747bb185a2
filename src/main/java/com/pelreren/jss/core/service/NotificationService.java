package com.pelreren.jss.core.service;

import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.Site;

/**
 * Dashboard alerts.
 */
public interface NotificationService
{
    /**
     * Dismisses one alert; throws a ValidationException when it cannot be dismissed.
     */
    void deleteNotification(int id, Account account, Site currentSite);
}
