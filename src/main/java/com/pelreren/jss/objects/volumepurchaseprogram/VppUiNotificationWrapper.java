package com.pelreren.jss.objects.volumepurchaseprogram;

import com.pelreren.jss.frontend.notification.UINotification;
import com.pelreren.jss.frontend.notification.UINotificationWrapper;

/**
 * A notification that a VPP account's license assignments are being recalculated.
 */
public class VppUiNotificationWrapper extends UINotificationWrapper
{
    /**
     * This type adds no state; only its class sets it apart from other notification wrappers.
     */
    public VppUiNotificationWrapper(UINotification notification)
    {
        super(notification);
    }
}
