package com.pelreren.jss.objects.volumepurchaseprogram;

import com.pelreren.jss.frontend.notification.UINotification;
import com.pelreren.jss.frontend.notification.UINotificationWrapper;

/**
 * A notification of a VPP account's license sync.
 */
public class VppLicenseUiNotificationWrapper extends UINotificationWrapper
{
    /**
     * This type adds no state; only its class sets it apart from other notification wrappers.
     */
    public VppLicenseUiNotificationWrapper(UINotification notification)
    {
        super(notification);
    }
}
