/*
 * Narrows the shared joined device query with an optional SQL condition and sends every read and
 * write step to the static helpers of DefaultMobileDeviceHelper, so a device kind only supplies
 * its object and its filter. createNewObject(rs) reads a row into a fresh device,
 * lookupDeviceDetails adds the report's profiles and apps, and updateDevice runs the
 * criteria-driven follow-up writes, which end in the denormalized row.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.pushnotification.PushCapableEndpoint;
import com.pelreren.jss.pushnotification.PushNotification;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * The helper of one kind of mobile device: its queries pick the devices its filter names (every
 * device without one); reading, writing and the check-in push are the same for every kind.
 */
public abstract class FilteredMobileDeviceHelper<T extends MobileDevice> extends MobileDeviceHelper<T>
{
    /**
     * A raw SQL condition placed after WHERE; null means no narrowing.
     */
    private final String filter;

    protected FilteredMobileDeviceHelper(T parentObject, String filter)
    {
        super(parentObject);
        this.filter = filter;
    }

    @Override
    public T createNewObject(ResultSet rs) throws SQLException
    {
        return DefaultMobileDeviceHelper.readRecord(rs, createNewObject());
    }

    @Override
    protected boolean updateDeviceDetails(T device)
    {
        // Writes only the denormalized row, none of the criteria-driven writes that updateDevice
        // performs.
        return writeDenormalizedRecord(device);
    }

    @Override
    protected boolean updateDevice(T device, List<CRUDHelper.UpdateCriteria> criteria)
    {
        return DefaultMobileDeviceHelper.updateRecords(this, device, criteria);
    }

    @Override
    protected boolean lookupDeviceDetails(T device) throws SQLException
    {
        return DefaultMobileDeviceHelper.readReportDetails(device);
    }

    @Override
    protected boolean fillDeviceDetails(T device, ResultSet results) throws SQLException
    {
        fillMobileDeviceFromMobileDeviceRecord(results, device);
        return true;
    }

    @Override
    protected String getQuery()
    {
        // Example: filter "x=1" gives the joined query plus " WHERE x=1"; a null filter gives the
        // joined query unchanged.
        return filter == null ? getMobileDeviceJoinedQuery() : getMobileDeviceJoinedQuery() + " WHERE " + filter;
    }

    @Override
    protected String getBatchQuery()
    {
        // The %batch% token stays in the returned text as written.
        return where("mobile_devices.mobile_device_id IN %batch%");
    }

    @Override
    protected String getManagedQuery()
    {
        return where("mobile_devices.is_managed=1");
    }

    private String where(String condition)
    {
        // Example: filter "x=1" with condition "mobile_devices.is_managed=1" gives "... WHERE x=1
        // AND mobile_devices.is_managed=1"; with no filter, the condition stands alone after
        // WHERE.
        return getMobileDeviceJoinedQuery() + " WHERE " + (filter == null ? "" : filter + " AND ") + condition;
    }

    @Override
    protected PushNotification<?, ?> getCheckInNotification(PushCapableEndpoint device)
    {
        return new MobileDeviceCheckInPush(device);
    }
}
