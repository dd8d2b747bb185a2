package com.pelreren.jss.objects.privilege;

import com.pelreren.jss.objects.CRUDObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.reflections.Reflections;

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

    private static List<Privilege> allPrivileges;

    /**
     * Every privilege: those named here and the create/read/update/delete privileges of each
     * object type that is made without arguments (found once, on the first call).
     */
    public static synchronized List<Privilege> getAllPrivileges()
    {
        if (allPrivileges == null)
        {
            Set<Privilege> all = new LinkedHashSet<Privilege>(Arrays.asList(PRIVILEGE_JSS_COMPUTER_LOCK, PRIVILEGE_JSS_MOBILE_DEVICE_LOCK, PRIVILEGE_JSS_MOBILE_DEVICE_WIPE,
                PRIVILEGE_JSS_MOBILE_DEVICE_SHARED_MODE, PRIVILEGE_JSS_MOBILE_DEVICE_WALLPAPER, PRIVILEGE_JSS_VIEW_ACTIVATION_LOCK_BYPASS_CODE));
            for (Class<? extends CRUDObject> type : new Reflections("com.pelreren.jss").getSubTypesOf(CRUDObject.class))
            {
                try
                {
                    CRUDObject o = type.getConstructor().newInstance();
                    for (String name : new String[] { o.getPrivilegeCreate(), o.getPrivilegeRead(), o.getPrivilegeUpdate(), o.getPrivilegeDelete() })
                    {
                        if (StringUtils.isNotBlank(name))
                        {
                            all.add(new Privilege(name));
                        }
                    }
                }
                catch (ReflectiveOperationException e)
                {
                    // abstract types and those made only with arguments name no privileges of their own
                }
            }
            allPrivileges = new ArrayList<Privilege>(all);
        }
        return allPrivileges;
    }
}
