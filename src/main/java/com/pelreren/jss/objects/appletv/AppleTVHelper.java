package com.pelreren.jss.objects.appletv;

import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.mobiledevice.DefaultMobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceCheckInPush;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.pushnotification.PushCapableEndpoint;
import com.pelreren.jss.pushnotification.PushNotification;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Helper for Apple TVs. Its queries pick the devices whose model identifier contains AppleTV.
 */
public class AppleTVHelper extends MobileDeviceHelper<AppleTV>
{
    private static final String FILTER = "IFNULL(mobile_devices_denormalized.model_identifier, '') LIKE '%AppleTV%'";

    private static final AppleTVHelper instance = new AppleTVHelper();

    static
    {
        CRUDHelper.addCRUDHelperToCache(instance);
    }

    public AppleTVHelper()
    {
        super(new AppleTV());
    }

    public static AppleTVHelper getInstance()
    {
        return instance;
    }

    @Override
    public AppleTV createNewObject()
    {
        return new AppleTV();
    }

    @Override
    public AppleTV createNewObject(ResultSet rs) throws SQLException
    {
        return DefaultMobileDeviceHelper.readRecord(rs, new AppleTV());
    }

    @Override
    protected boolean updateDeviceDetails(AppleTV device)
    {
        return writeDenormalizedRecord(device);
    }

    @Override
    protected boolean updateDevice(AppleTV device, List<CRUDHelper.UpdateCriteria> criteria)
    {
        return DefaultMobileDeviceHelper.updateRecords(this, device, criteria);
    }

    @Override
    protected boolean lookupDeviceDetails(AppleTV device) throws SQLException
    {
        return DefaultMobileDeviceHelper.readReportDetails(device);
    }

    @Override
    protected boolean fillDeviceDetails(AppleTV device, ResultSet results) throws SQLException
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

    public static void recalculateConfigurationProfiles(AppleTV device)
    {
        MobileIOSDeviceHelper.recalculateProfilesFor(device);
    }
}
