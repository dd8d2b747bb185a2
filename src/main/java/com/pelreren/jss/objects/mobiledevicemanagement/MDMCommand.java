package com.pelreren.jss.objects.mobiledevicemanagement;

/**
 * The MDM commands the server queues. Each constant's command name is the value stored in the
 * command column of mobile_device_management_commands.
 */
public enum MDMCommand
{
    ApplyRedemptionCode,
    AvailableOSUpdates,
    BlankPush,
    CertificateList,
    ClearActivationLockBypassCode,
    ClearPasscode,
    ClearRestrictionsPassword,
    CorporateWipe,
    DeleteUser,
    DeviceInformation,
    DeviceLocation,
    DeviceLock,
    DeviceName,
    DisableLostMode,
    EnableLostMode,
    EraseDevice,
    InstallApplication,
    InstallBYOProfile,
    InstallMedia,
    InstallProfile,
    InstallProvisioningProfile,
    InstalledApplicationList,
    InviteToProgram,
    LastCloudBackupDate,
    LogOutUser,
    ManagedApplicationList,
    MarkAsCorporateWipe,
    MarkAsUnmanaged,
    OSUpdateStatus,
    ProfileList,
    ProvisioningProfileList,
    RemoveApplication,
    RemoveProfile,
    RequestMirroring,
    ScheduleOSUpdate,
    ScheduleOSUpdateScan,
    SecurityInfo,
    Settings,
    SettingsManagedAppConfiguration,
    StopMirroring,
    UnmanageDevice,
    UpdateInventory,
    ValidateApplications,
    Wallpaper;

    /**
     * This is the constant's own name, so renaming a constant changes the value written to the
     * command column, and rows stored under the old name no longer match.
     */
    public String getCommandName()
    {
        return name();
    }

    /**
     * Returns the command with this command name, or null when the text names no command.
     */
    public static MDMCommand fromString(String commandName)
    {
        // Exact, case-sensitive match over all constants; a null or unknown name falls through to
        // null.
        for (MDMCommand command : values())
        {
            if (command.getCommandName().equals(commandName))
            {
                return command;
            }
        }
        return null;
    }
}
