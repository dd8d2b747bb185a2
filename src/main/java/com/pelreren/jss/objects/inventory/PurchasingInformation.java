/*
 * Holds one device's purchasing and warranty details. An instance is either built empty with
 * defaults or read from a result-set row using the column names the ResultSet constructor asks
 * for. PurchasingInformationHelper writes these fields back with an UPDATE and echoes them into
 * page XML. In both directions the dates travel as epoch milliseconds and the two flags as 1 or 0
 * integers. The object is a plain mutable holder with no validation, so every setter stores its
 * value as given.
 */
package com.pelreren.jss.objects.inventory;

import com.pelreren.jss.utils.DateUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Purchasing and warranty details of a device. The same column names are used in
 * purchasing_information and in mobile_devices_denormalized, so either row can be read.
 */
public class PurchasingInformation
{
    private String poNumber = "";
    private String vendor = "";
    private String appleCareID = "";
    private boolean leased;
    /**
     * A new object counts as purchased rather than leased, so addPurchasingToXML shows "Purchased"
     * for it.
     */
    private boolean purchased = true;
    /**
     * All three dates start from epoch 0L. formatDate in PurchasingInformationHelper prints an
     * empty string for a calendar at 0 milliseconds.
     */
    private GregorianCalendar leaseDate = DateUtils.getGCFromEpoch(0L);
    private GregorianCalendar poDate = DateUtils.getGCFromEpoch(0L);
    private GregorianCalendar warrantyDate = DateUtils.getGCFromEpoch(0L);
    private String purchasePrice = "";
    private int lifeExpectancy;
    private String purchasingAccount = "";
    private String purchasingContact = "";

    public PurchasingInformation()
    {
    }

    /**
     * Only the value 1 counts as true for leased and purchased; 0, 2 or -1 all read as false. A
     * SQL NULL in a string column leaves that field null instead of the empty default. getLong and
     * getInt return 0 for a NULL number, so a NULL date becomes epoch 0 and a NULL flag becomes
     * false.
     */
    public PurchasingInformation(ResultSet rs) throws SQLException
    {
        poNumber = rs.getString("po_number");
        vendor = rs.getString("vendor");
        appleCareID = rs.getString("applecare_id");
        leased = rs.getInt("leased") == 1;
        purchased = rs.getInt("purchased") == 1;
        leaseDate = DateUtils.getGCFromEpoch(rs.getLong("lease_date_epoch"));
        poDate = DateUtils.getGCFromEpoch(rs.getLong("po_date_epoch"));
        warrantyDate = DateUtils.getGCFromEpoch(rs.getLong("warranty_date_epoch"));
        purchasePrice = rs.getString("purchase_price");
        lifeExpectancy = rs.getInt("life_expectancy");
        purchasingAccount = rs.getString("purchasing_account");
        purchasingContact = rs.getString("purchasing_contact");
    }

    /**
     * Takes the Date's milliseconds, so a null date throws NullPointerException.
     */
    public void setPoDate(Date date)
    {
        poDate = DateUtils.getGCFromEpoch(date.getTime());
    }

    /**
     * Uses the same conversion as setPoDate(Date); the GregorianCalendar overload below stores the
     * calendar itself without converting it.
     */
    public void setWarrantyDate(Date date)
    {
        warrantyDate = DateUtils.getGCFromEpoch(date.getTime());
    }


    public String getPoNumber()
    {
        return poNumber;
    }

    public void setPoNumber(String poNumber)
    {
        this.poNumber = poNumber;
    }

    public String getVendor()
    {
        return vendor;
    }

    public void setVendor(String vendor)
    {
        this.vendor = vendor;
    }

    public String getAppleCareID()
    {
        return appleCareID;
    }

    public void setAppleCareID(String appleCareID)
    {
        this.appleCareID = appleCareID;
    }

    public boolean isLeased()
    {
        return leased;
    }

    public void setLeased(boolean leased)
    {
        this.leased = leased;
    }

    public boolean isPurchased()
    {
        return purchased;
    }

    public void setPurchased(boolean purchased)
    {
        this.purchased = purchased;
    }

    public GregorianCalendar getLeaseDate()
    {
        return leaseDate;
    }

    public void setLeaseDate(GregorianCalendar leaseDate)
    {
        this.leaseDate = leaseDate;
    }

    public GregorianCalendar getPoDate()
    {
        return poDate;
    }

    public void setPoDate(GregorianCalendar poDate)
    {
        this.poDate = poDate;
    }

    public GregorianCalendar getWarrantyDate()
    {
        return warrantyDate;
    }

    public void setWarrantyDate(GregorianCalendar warrantyDate)
    {
        this.warrantyDate = warrantyDate;
    }

    public String getPurchasePrice()
    {
        return purchasePrice;
    }

    public void setPurchasePrice(String purchasePrice)
    {
        this.purchasePrice = purchasePrice;
    }

    public int getLifeExpectancy()
    {
        return lifeExpectancy;
    }

    public void setLifeExpectancy(int lifeExpectancy)
    {
        this.lifeExpectancy = lifeExpectancy;
    }

    public String getPurchasingAccount()
    {
        return purchasingAccount;
    }

    public void setPurchasingAccount(String purchasingAccount)
    {
        this.purchasingAccount = purchasingAccount;
    }

    public String getPurchasingContact()
    {
        return purchasingContact;
    }

    public void setPurchasingContact(String purchasingContact)
    {
        this.purchasingContact = purchasingContact;
    }
}
