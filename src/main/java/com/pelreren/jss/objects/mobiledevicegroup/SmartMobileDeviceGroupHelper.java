/*
 * Registers a MobileDeviceGroupHelper typed to smart groups under the bean name
 * SmartMobileDeviceGroupHelper; the no-argument constructor passes a new SmartMobileDeviceGroup to
 * the superclass.
 */
package com.pelreren.jss.objects.mobiledevicegroup;

import org.springframework.stereotype.Component;

@Component( "SmartMobileDeviceGroupHelper" )
public class SmartMobileDeviceGroupHelper extends MobileDeviceGroupHelper<SmartMobileDeviceGroup> {
    public SmartMobileDeviceGroupHelper(){
        this(new SmartMobileDeviceGroup());
    }

    public SmartMobileDeviceGroupHelper(SmartMobileDeviceGroup t) {
        super(t);
    }
}
