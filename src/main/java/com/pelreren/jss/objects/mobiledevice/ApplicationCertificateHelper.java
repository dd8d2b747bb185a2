/*
 * Deletes the stored application certificate of one type for one device through DataSource,
 * logging a failure instead of throwing it.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.ManagementShell;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

/**
 * Certificates that apps on a device (such as Self Service) were issued.
 */
public class ApplicationCertificateHelper
{
    private static final Logger jamfLog = Logger.getLogger(ApplicationCertificateHelper.class);

    /** Drops the device's certificate of the given kind. */
    public static void removeApplicationCert(MobileDeviceShell device, ManagementShell.CertificateType type)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute("DELETE FROM mobile_device_application_certificates WHERE mobile_device_id=? AND certificate_type=?");
            ps.setInt(1, device.getID());
            // The type is matched by its enum constant name, so renaming a constant leaves
            // existing rows unmatched.
            ps.setString(2, type.name());
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            // A failed delete is only logged, and the caller gets no sign of it.
            jamfLog.error("Error removing application certificate", e);
        }
        finally
        {
            // Runs whether or not the delete worked, so the statement is released either way.
            DataSource.closeStatement(ps);
        }
    }
}
