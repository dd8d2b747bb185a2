package com.pelreren.jss.api;

import com.pelreren.jss.objects.DeployableObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the scope of a deployable object as API XML: all_mobile_devices, then one section per
 * target type (its type name plus "s", e.g. mobile_device_groups/mobile_device_group with id and
 * name), and the excluded targets in the same form under exclusions.
 */
public class APIScopeUtils
{
    public static List<XMLObjectPair> getScopeXml(DeployableObject o)
    {
        List<XMLObjectPair> scopeXML = new ArrayList<XMLObjectPair>();
        List<XMLObjectPair> exclusionsXML = new ArrayList<XMLObjectPair>();
        boolean allMobileDevices = false;
        for (DeployableObject.ScopeTarget target : o.getScope())
        {
            if (DeployableObject.TARGET_ALL_MOBILE_DEVICES.equals(target.getType()))
            {
                allMobileDevices = allMobileDevices || !target.isExclusion();
                continue;
            }
            List<XMLObjectPair> targetXML = new ArrayList<XMLObjectPair>();
            targetXML.add(new XMLObjectPair("id", target.getId()));
            targetXML.add(new XMLObjectPair("name", target.getName()));
            section(target.isExclusion() ? exclusionsXML : scopeXML, target.getType() + "s").add(new XMLObjectPair(target.getType(), targetXML));
        }
        scopeXML.add(0, new XMLObjectPair("all_mobile_devices", allMobileDevices));
        scopeXML.add(new XMLObjectPair("exclusions", exclusionsXML));
        return scopeXML;
    }

    /** The list of the named section, added at the end when the parent has none yet. */
    @SuppressWarnings("unchecked")
    private static List<XMLObjectPair> section(List<XMLObjectPair> parent, String name)
    {
        for (XMLObjectPair pair : parent)
        {
            if (pair.getFirst().equals(name))
            {
                return (List<XMLObjectPair>) pair.getSecond();
            }
        }
        List<XMLObjectPair> section = new ArrayList<XMLObjectPair>();
        parent.add(new XMLObjectPair(name, section));
        return section;
    }
}
