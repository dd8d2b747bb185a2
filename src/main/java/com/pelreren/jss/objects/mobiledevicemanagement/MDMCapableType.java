package com.pelreren.jss.objects.mobiledevicemanagement;

/**
 * The kind of endpoint an MDM command is addressed to: a mobile device, a computer, or the user
 * channel of either.
 */
public enum MDMCapableType
{
    /**
     * MDMCommandHelper maps each constant to its device and profile columns.
     */
    iPhone, iPhoneUser, Computer, User, Android
}
