package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.inventory.LocationInformationHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The helper used when a device's kind is not known. It also holds the steps every device kind
 * shares: reading a row into a new device, the report details and the writes that follow the
 * main update.
 */
public class DefaultMobileDeviceHelper extends FilteredMobileDeviceHelper<MobileDevice>
{
    private static final Logger jamfLog = Logger.getLogger(DefaultMobileDeviceHelper.class);

    public DefaultMobileDeviceHelper()
    {
        // With no filter, every query of this helper picks all devices.
        super(new MobileDevice(), null);
    }

    @Override
    public MobileDevice createNewObject()
    {
        return new MobileDevice();
    }

    /** Fills a new device from a mobile_devices row (or a row of the joined query). */
    public static <T extends MobileDevice> T readRecord(ResultSet rs, T device) throws SQLException
    {
        // The ID, model identifier and display name come first; the shared fill sets the rest of
        // the row.
        device.setID(rs.getInt("mobile_device_id"));
        device.setModelIdentifier(rs.getString("model_identifier"));
        device.setName(rs.getString("display_name"));
        fillMobileDeviceFromMobileDeviceRecord(rs, device);
        // Returns the same object it was given, so callers can pass a fresh device and use the
        // result directly.
        return device;
    }

    /**
     * Reads what the device's current report holds: installed profiles and apps.
     */
    public static boolean readReportDetails(MobileDevice device) throws SQLException
    {
        // Both lookups key on the report ID, so the device must carry its current report ID before
        // this runs.
        device.setInstalledConfigurationProfiles(lookupConfigurationProfiles(device.getReportID()));
        // Cleared before filling, so calling this twice does not list an app twice.
        device.getApplications().clear();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM mobile_device_installed_applications WHERE report_id=?");
            ps.setInt(1, device.getReportID());
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                InstalledApplication app = new InstalledApplication();
                app.setBundleId(rs.getString("identifier"));
                app.setVersion(rs.getString("application_version"));
                device.getApplications().add(app);
            }
        }
        finally
        {
            // Closed even when reading throws; the SQLException still reaches the caller.
            DataSource.closeResultSet(ps, rs);
        }
        // Always true; a failure shows only as an exception.
        return true;
    }

    /**
     * The writes that follow the main update of a device, one per update criterion, then the
     * denormalized row.
     */
    public static <T extends MobileDevice> boolean updateRecords(MobileDeviceHelper<T> helper, T device, List<CRUDHelper.UpdateCriteria> criteria)
    {
        // Location is written only when asked for and changed; the change flag is cleared
        // afterwards so a second update does not write it again.
        if (criteria.contains(CRUDHelper.UpdateCriteria.LOCATION_INFORMATION) && device.getLocationInformation().isChanged())
        {
            LocationInformationHelper.enterLocation(device.getLocationInformation(), device);
            device.getLocationInformation().forceChangeOff();
        }
        if (criteria.contains(CRUDHelper.UpdateCriteria.PURCHASING_INFO))
        {
            helper.updatePurchasingInformation(device);
        }
        // Installed profiles and extension attributes belong to a report, so a device with report
        // ID 0 or less skips them.
        if (criteria.contains(CRUDHelper.UpdateCriteria.INSTALLED_PROFILES) && device.getReportID() > 0)
        {
            helper.updateInstalledProfiles(device);
        }
        if (criteria.contains(CRUDHelper.UpdateCriteria.EXTENSION_ATTRIBUTES) && device.getReportID() > 0)
        {
            updateExtensionAttributes(device);
        }
        // The denormalized row is written whatever the criteria, after the criteria writes so it
        // reflects them; the return value reflects only this write.
        boolean written = helper.writeDenormalizedRecord(device);
        // Recalculation runs last, on the row just written.
        if (criteria.contains(CRUDHelper.UpdateCriteria.RECALCULATE))
        {
            helper.recalculate(device);
        }
        return written;
    }
}
