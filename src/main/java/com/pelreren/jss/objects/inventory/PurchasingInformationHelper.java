/*
 * Writes a device's purchasing details into its purchasing_information row and renders them as
 * named elements of a page's XML document. enterPurchasingInformation binds the twelve fields in
 * the same order as the column list and keys the UPDATE by device ID. addPurchasingToXML reads the
 * same object back out, turning the purchased flag into a word and the dates into yyyy-MM-dd text
 * through formatDate.
 */
package com.pelreren.jss.objects.inventory;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.utils.XMLUtils;

import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stores a device's purchasing details (one purchasing_information row per device) and writes
 * them into page responses.
 */
public class PurchasingInformationHelper
{
    private static final Logger jamfLog = Logger.getLogger(PurchasingInformationHelper.class);

    /**
     * Updates the row keyed by the device's ID. When the device has no purchasing_information row,
     * the UPDATE matches nothing and no row is created. Any failure, including a null date
     * calendar, is logged and swallowed, so the caller cannot tell whether the row changed.
     */
    public static void enterPurchasingInformation(PurchasingInformation pi, MobileDeviceShell device)
    {
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute("UPDATE purchasing_information SET po_number=?, vendor=?, applecare_id=?, leased=?, purchased=?, lease_date_epoch=?, po_date_epoch=?, warranty_date_epoch=?, purchase_price=?, life_expectancy=?, purchasing_account=?, purchasing_contact=? WHERE mobile_device_id=?");
            // The parameter index must follow the column order of the SET list, with the device ID
            // last for the WHERE clause; adding a column means adding its setter at the matching
            // position.
            int i = 1;
            ps.setString(i++, pi.getPoNumber());
            ps.setString(i++, pi.getVendor());
            ps.setString(i++, pi.getAppleCareID());
            // Flags are stored as 1 or 0, which the PurchasingInformation ResultSet constructor
            // reads back by comparing with 1.
            ps.setInt(i++, pi.isLeased() ? 1 : 0);
            ps.setInt(i++, pi.isPurchased() ? 1 : 0);
            ps.setLong(i++, pi.getLeaseDate().getTimeInMillis());
            ps.setLong(i++, pi.getPoDate().getTimeInMillis());
            ps.setLong(i++, pi.getWarrantyDate().getTimeInMillis());
            ps.setString(i++, pi.getPurchasePrice());
            ps.setInt(i++, pi.getLifeExpectancy());
            ps.setString(i++, pi.getPurchasingAccount());
            ps.setString(i++, pi.getPurchasingContact());
            ps.setInt(i, device.getID());
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error("Error entering purchasing information", e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /** Echoes the stored purchasing fields, under the page's field names, to the page. */
    public static void addPurchasingToXML(PurchasingInformation pi, Document xmldoc, Element root, HttpServletRequest request)
    {
        // Only the purchased flag is consulted: true shows Purchased and false shows Leased,
        // whatever the leased flag holds.
        XMLUtils.addElementToDocument(xmldoc, root, "FIELD_PURCHASED_OR_LEASED", pi.isPurchased() ? "Purchased" : "Leased");
        XMLUtils.addElementToDocument(xmldoc, root, "FIELD_PO_NUMBER", pi.getPoNumber());
        XMLUtils.addElementToDocument(xmldoc, root, "FIELD_PO_DATE", formatDate(pi.getPoDate()));
        XMLUtils.addElementToDocument(xmldoc, root, "FIELD_VENDOR", pi.getVendor());
        XMLUtils.addElementToDocument(xmldoc, root, "FIELD_WARRANTY_EXPIRES", formatDate(pi.getWarrantyDate()));
        XMLUtils.addElementToDocument(xmldoc, root, "FIELD_APPLE_CARE_ID", pi.getAppleCareID());
        XMLUtils.addElementToDocument(xmldoc, root, "FIELD_LEASE_EXPIRES", formatDate(pi.getLeaseDate()));
        XMLUtils.addElementToDocument(xmldoc, root, "FIELD_PURCHASE_PRICE", pi.getPurchasePrice());
        XMLUtils.addElementToDocument(xmldoc, root, "FIELD_LIFE_EXPECTANCY", pi.getLifeExpectancy());
        XMLUtils.addElementToDocument(xmldoc, root, "FIELD_PURCHASING_ACCOUNT", pi.getPurchasingAccount());
        XMLUtils.addElementToDocument(xmldoc, root, "FIELD_PURCHASING_CONTACT", pi.getPurchasingContact());
    }

    /** yyyy-MM-dd, or empty for an unset (epoch 0) date. */
    private static String formatDate(GregorianCalendar date)
    {
        // A new SimpleDateFormat per call avoids sharing that class, which is not thread-safe,
        // between callers. The date is formatted in the JVM's default time zone, and a null or
        // 0-millisecond calendar gives an empty string instead of the epoch date.
        return date == null || date.getTimeInMillis() == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date.getTime());
    }
}
