package com.pelreren.jss.frontend.selfservice;

/**
 * Named by helpers that must be made ready after Self Service notifications.
 */
public class SelfServiceNotificationHelper
{
}
