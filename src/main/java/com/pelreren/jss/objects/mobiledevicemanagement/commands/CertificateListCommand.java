/*
 * Presets a MobileDeviceManagementCommand to CertificateList: the constructor passes the given
 * device type to the base constructor, then sets the command, and the class adds no fields or
 * behaviour.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

/**
 * Asks the device for its installed certificates.
 */
public class CertificateListCommand extends MobileDeviceManagementCommand
{
    public CertificateListCommand(MDMCapableType mdmType)
    {
        super(mdmType);
        setCommand(MDMCommand.CertificateList);
    }
}
