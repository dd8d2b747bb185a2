package com.pelreren.jss.objects;

/**
 * The kind of device a managed endpoint is.
 */
public enum DeviceType
{
    /**
     * An endpoint has exactly one of these two kinds; there is no value for anything else.
     */
    IOS, COMPUTER;
}
