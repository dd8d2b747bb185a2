package com.pelreren.jss.objects.android;

import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.mobiledevice.DefaultMobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceCheckInPush;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.pushnotification.PushCapableEndpoint;
import com.pelreren.jss.pushnotification.PushNotification;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Helper for Android devices. Its queries pick the devices whose model identifier contains Android (and not AppleTV).
 */
public class AndroidHelper extends MobileDeviceHelper<Android>
{
    private static final String FILTER = "IFNULL(mobile_devices_denormalized.model_identifier, '') LIKE '%Android%' AND IFNULL(mobile_devices_denormalized.model_identifier, '') NOT LIKE '%AppleTV%'";

    private static final AndroidHelper instance = new AndroidHelper();

    static
    {
        CRUDHelper.addCRUDHelperToCache(instance);
    }

    public AndroidHelper()
    {
        super(new Android());
    }

    public static AndroidHelper getInstance()
    {
        return instance;
    }

    @Override
    public Android createNewObject()
    {
        return new Android();
    }

    @Override
    public Android createNewObject(ResultSet rs) throws SQLException
    {
        return DefaultMobileDeviceHelper.readRecord(rs, new Android());
    }

    @Override
    protected boolean updateDeviceDetails(Android device)
    {
        return writeDenormalizedRecord(device);
    }

    @Override
    protected boolean updateDevice(Android device, List<CRUDHelper.UpdateCriteria> criteria)
    {
        return DefaultMobileDeviceHelper.updateRecords(this, device, criteria);
    }

    @Override
    protected boolean lookupDeviceDetails(Android device) throws SQLException
    {
        return DefaultMobileDeviceHelper.readReportDetails(device);
    }

    @Override
    protected boolean fillDeviceDetails(Android device, ResultSet results) throws SQLException
    {
        fillMobileDeviceFromMobileDeviceRecord(results, device);
        return true;
    }

    @Override
    protected String getQuery()
    {
        return getMobileDeviceJoinedQuery() + " WHERE " + FILTER;
    }

    @Override
    protected String getBatchQuery()
    {
        return getMobileDeviceJoinedQuery() + " WHERE " + FILTER + " AND mobile_devices.mobile_device_id IN %batch%";
    }

    @Override
    protected String getManagedQuery()
    {
        return getMobileDeviceJoinedQuery() + " WHERE " + FILTER + " AND mobile_devices.is_managed=1";
    }

    @Override
    protected PushNotification<?, ?> getCheckInNotification(PushCapableEndpoint device)
    {
        return new MobileDeviceCheckInPush(device);
    }
}
