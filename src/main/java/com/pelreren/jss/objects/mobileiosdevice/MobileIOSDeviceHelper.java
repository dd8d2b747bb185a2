package com.pelreren.jss.objects.mobileiosdevice;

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
 * Helper for iOS devices (iPhone, iPad, iPod). Its queries pick the devices whose model identifier names neither an Apple TV nor an Android device.
 */
public class MobileIOSDeviceHelper extends MobileDeviceHelper<MobileIOSDevice>
{
    private static final String FILTER = "IFNULL(mobile_devices_denormalized.model_identifier, '') NOT LIKE '%AppleTV%' AND IFNULL(mobile_devices_denormalized.model_identifier, '') NOT LIKE '%Android%'";

    private static final MobileIOSDeviceHelper instance = new MobileIOSDeviceHelper();

    static
    {
        CRUDHelper.addCRUDHelperToCache(instance);
    }

    public MobileIOSDeviceHelper()
    {
        super(new MobileIOSDevice());
    }

    public static MobileIOSDeviceHelper getInstance()
    {
        return instance;
    }

    @Override
    public MobileIOSDevice createNewObject()
    {
        return new MobileIOSDevice();
    }

    @Override
    public MobileIOSDevice createNewObject(ResultSet rs) throws SQLException
    {
        return DefaultMobileDeviceHelper.readRecord(rs, new MobileIOSDevice());
    }

    @Override
    protected boolean updateDeviceDetails(MobileIOSDevice device)
    {
        return writeDenormalizedRecord(device);
    }

    @Override
    protected boolean updateDevice(MobileIOSDevice device, List<CRUDHelper.UpdateCriteria> criteria)
    {
        return DefaultMobileDeviceHelper.updateRecords(this, device, criteria);
    }

    @Override
    protected boolean lookupDeviceDetails(MobileIOSDevice device) throws SQLException
    {
        return DefaultMobileDeviceHelper.readReportDetails(device);
    }

    @Override
    protected boolean fillDeviceDetails(MobileIOSDevice device, ResultSet results) throws SQLException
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
