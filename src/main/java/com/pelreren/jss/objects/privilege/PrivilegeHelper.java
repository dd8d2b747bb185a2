package com.pelreren.jss.objects.privilege;

/**
 * The named privileges that code checks directly, outside the create/read/update/delete
 * privileges of each object type.
 */
public class PrivilegeHelper
{
    public static final Privilege PRIVILEGE_JSS_COMPUTER_LOCK = new Privilege("Send Computer Remote Lock Command");
    public static final Privilege PRIVILEGE_JSS_MOBILE_DEVICE_LOCK = new Privilege("Send Mobile Device Remote Lock Command");
    public static final Privilege PRIVILEGE_JSS_MOBILE_DEVICE_WIPE = new Privilege("Send Mobile Device Remote Wipe Command");
    public static final Privilege PRIVILEGE_JSS_MOBILE_DEVICE_SHARED_MODE = new Privilege("Send Mobile Device Shared iPad Commands");
    public static final Privilege PRIVILEGE_JSS_MOBILE_DEVICE_WALLPAPER = new Privilege("Send Mobile Device Set Wallpaper Command");
    public static final Privilege PRIVILEGE_JSS_VIEW_ACTIVATION_LOCK_BYPASS_CODE = new Privilege("View Activation Lock Bypass Code");
}
