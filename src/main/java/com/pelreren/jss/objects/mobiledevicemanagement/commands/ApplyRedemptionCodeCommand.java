package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

/**
 * Gives the device the redemption code of a paid app it was asked to install; the app's id is
 * kept in the profile column, as for InstallApplication.
 */
public class ApplyRedemptionCodeCommand extends MobileDeviceManagementCommand
{
    /**
     * appId is the id of the app being installed, not of a profile, even though it is stored with
     * the profile setter.
     */
    public ApplyRedemptionCodeCommand(MDMCapableType mdmType, int appId)
    {
        super(mdmType);
        setCommand(MDMCommand.ApplyRedemptionCode);
        setProfileID(appId);
    }
}
