/*
 * Declares one query that returns the smart mobile device groups as a list.
 */
package com.pelreren.jss.objects.mobiledevicegroup;

import java.util.List;

public interface IMobileDeviceGroupHelper {

    List<MobileDeviceGroup> getSmartMobileDeviceGroups();
}
