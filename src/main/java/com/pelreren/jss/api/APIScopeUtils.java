package com.pelreren.jss.api;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computergroup.ComputerGroupHelper;
import com.pelreren.jss.objects.macapp.MacApp;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.spring.SpringBridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the scope of a deployable object as API XML: all_computers for a Mac app, otherwise
 * all_mobile_devices, then one section per target type (its type name plus "s", e.g.
 * mobile_device_groups/mobile_device_group with id and the name the target is stored under), and
 * the excluded targets in the same form under exclusions.
 */
public class APIScopeUtils
{
    public static List<XMLObjectPair> getScopeXml(DeployableObject o)
    {
        List<XMLObjectPair> scopeXML = new ArrayList<XMLObjectPair>();
        List<XMLObjectPair> exclusionsXML = new ArrayList<XMLObjectPair>();
        // A target whose type matches this value becomes the boolean all flag rather than a listed
        // element: all_computers for a Mac app, all_mobile_devices for any other object.
        String all = o instanceof MacApp ? "all_computers" : DeployableObject.TARGET_ALL_MOBILE_DEVICES;
        boolean allTargets = false;
        for (DeployableObject.ScopeTarget target : o.getScope())
        {
            if (all.equals(target.getType()))
            {
                // Only a non-excluded all target sets the flag. An excluded one is dropped, so the
                // flag stays false when no included all target exists.
                allTargets = allTargets || !target.isExclusion();
                continue;
            }
            List<XMLObjectPair> targetXML = new ArrayList<XMLObjectPair>();
            targetXML.add(new XMLObjectPair("id", target.getId()));
            // The name comes from the stored object when one is found, so the XML shows the
            // object's current name rather than the one kept on the target.
            targetXML.add(new XMLObjectPair("name", storedName(target)));
            // Targets of one type share one section in scope order, e.g. two mobile_device_group
            // targets both go into a single mobile_device_groups list.
            section(target.isExclusion() ? exclusionsXML : scopeXML, target.getType() + "s").add(new XMLObjectPair(target.getType(), targetXML));
        }
        // The all flag is put first, ahead of every section. Exclusions always comes last, even
        // when it is empty.
        scopeXML.add(0, new XMLObjectPair(all, allTargets));
        scopeXML.add(new XMLObjectPair("exclusions", exclusionsXML));
        return scopeXML;
    }

    /** The name of the computer, device, group, building or department the target names by id; the target's own name otherwise. */
    private static String storedName(DeployableObject.ScopeTarget target)
    {
        String type = target.getType();
        int id = target.getId();
        // Buildings and departments are looked up by the id as a string. Any other type matches no
        // lookup and keeps the target's own name.
        CRUDObject stored = App.TARGET_COMPUTER.equals(type) ? ComputerHelper.getComputerByID(id)
            : App.TARGET_COMPUTER_GROUP.equals(type) ? ComputerGroupHelper.getComputerGroupByID(id)
            : DeployableObject.TARGET_MOBILE_DEVICE.equals(type) ? MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(id)
            : DeployableObject.TARGET_MOBILE_DEVICE_GROUP.equals(type) ? MobileDeviceGroupHelper.getMobileDeviceGroupByID(id)
            : DeployableObject.TARGET_BUILDING.equals(type) ? SpringBridge.beans().getBuildingHelper().getBuildingByID(String.valueOf(id))
            : DeployableObject.TARGET_DEPARTMENT.equals(type) ? SpringBridge.beans().getDepartmentHelper().getDepartmentByID(String.valueOf(id)) : null;
        return stored == null ? target.getName() : stored.getName();
    }

    /** The list of the named section, added at the end when the parent has none yet. */
    @SuppressWarnings("unchecked")
    private static List<XMLObjectPair> section(List<XMLObjectPair> parent, String name)
    {
        // The first pair with the name wins.
        for (XMLObjectPair pair : parent)
        {
            if (pair.getFirst().equals(name))
            {
                // While targets are being added, the parents hold only section pairs, so the value
                // found here is a list.
                return (List<XMLObjectPair>) pair.getSecond();
            }
        }
        List<XMLObjectPair> section = new ArrayList<XMLObjectPair>();
        parent.add(new XMLObjectPair(name, section));
        return section;
    }
}
