/*
 * Maps a device model identifier to one of three device kinds, each paired with the helper class
 * that handles it. findByModelId matches substrings, checking AppleTV before Android, and falls
 * back to Mobile for null or unmatched IDs.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.objects.android.AndroidHelper;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;

public enum MobileDeviceTypes {

    Mobile ("TODO", MobileIOSDeviceHelper.class),
    AppleTV ("AppleTV", AppleTVHelper.class),
    Android ("Android", AndroidHelper.class);

    String model;
    Class<? extends MobileDeviceHelper> helperClass;

    MobileDeviceTypes(String model, Class<? extends MobileDeviceHelper> helperClass) {
        this.model = model;
        this.helperClass = helperClass;
    }

    public String getModel() {
        return model;
    }

    public Class<? extends MobileDeviceHelper> getHelperClass() {
        return this.helperClass;
    }

    public static MobileDeviceTypes findByModelId(String modelId) {
        if (modelId == null)
            return Mobile;
        // Substring match, so "AppleTV5,3" resolves to AppleTV, and an ID that contains both
        // markers also resolves to AppleTV because this check runs first.
        if (modelId.contains(AppleTV.getModel()))
            return AppleTV;
        if (modelId.contains(Android.getModel()))
            return Android;
        return Mobile;
    }
}
