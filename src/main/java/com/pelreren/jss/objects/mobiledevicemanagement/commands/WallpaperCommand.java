/*
 * Models a wallpaper command as an AbstractCommand whose create, read, update and delete each hand
 * off to a new WallpaperCommandHelper. A stored row is read back by taking the icon id from the
 * profile_id column and the screen value from the passcode column, so those two columns carry
 * wallpaper data for this command. The device requirement is one shared constant exposed
 * statically. The privilege is the same for every device type.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.devicerequirements.DeviceRequirement;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Sets the wallpaper of a mobile device: the icon holding the image and which screen it goes to
 * (1 lock screen, 2 home screen, 3 both).
 */
public class WallpaperCommand extends AbstractCommand
{
    /** Setting the wallpaper needs a supervised device with iOS 7 or later. */
    private static final DeviceRequirement REQUIREMENTS = new DeviceRequirement("7.0", true);

    /**
     * Defaults left by the no-argument constructor: -1 for the icon id and an empty screen value.
     */
    private int iconId = -1;
    private String where = "";

    public WallpaperCommand()
    {
    }

    public WallpaperCommand(MDMCapableType mdmType, int iconId, String where)
    {
        super(MDMCommand.Wallpaper, mdmType);
        this.iconId = iconId;
        this.where = where;
    }

    public WallpaperCommand(ResultSet rs) throws SQLException
    {
        super(rs);
        // Reused column: getInt gives 0 when profile_id is SQL NULL.
        iconId = rs.getInt("profile_id");
        where = rs.getString("passcode");
    }

    @Override
    protected void init()
    {
        super.init();
        humanReadableName = "Wallpaper Command";
        humanReadableNamePlural = "Wallpaper Commands";
    }

    @Override
    public boolean create(Account user)
    {
        return new WallpaperCommandHelper().create(this, user);
    }

    @Override
    public WallpaperCommand read(Account user)
    {
        return new WallpaperCommandHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        return new WallpaperCommandHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new WallpaperCommandHelper().delete(this, user);
    }

    @Override
    public Privilege getPrivilege()
    {
        return PrivilegeHelper.PRIVILEGE_JSS_MOBILE_DEVICE_WALLPAPER;
    }

    /**
     * Static, so the requirement can be checked before any command object exists.
     */
    public static DeviceRequirement getRequirements()
    {
        return REQUIREMENTS;
    }

    public int getIconId()
    {
        return iconId;
    }

    public String getWhere()
    {
        return where;
    }
}
