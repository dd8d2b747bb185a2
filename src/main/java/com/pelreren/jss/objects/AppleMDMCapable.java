package com.pelreren.jss.objects;

/**
 * An endpoint that is managed through Apple's MDM protocol.
 */
public interface AppleMDMCapable
{
    int getID();

    DeviceType getManageableType();
}
