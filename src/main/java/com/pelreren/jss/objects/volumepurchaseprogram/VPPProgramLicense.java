package com.pelreren.jss.objects.volumepurchaseprogram;

import com.pelreren.jss.store.StoreSearchEntity;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The licences a VPP account holds for one app or book at one pricing (a row of
 * vpp_mobile_device_app_license_app): how many there are and how many are in use.
 */
public class VPPProgramLicense
{
    private int id = -1;
    private long adamID = -1;
    private int adminAccountID = -1;
    private String pricingParam = "";
    private String name = "";
    private int licenseCount = 0;
    private int usedLicenseCount = 0;
    private int productTypeID = 0;
    private boolean deviceAssignable = false;

    /**
     * Built only within this package, mostly from rows of the table.
     */
    VPPProgramLicense()
    {
    }

    VPPProgramLicense(ResultSet rs) throws SQLException
    {
        id = rs.getInt("id");
        adamID = rs.getLong("adam_id");
        adminAccountID = rs.getInt("vpp_admin_account_id");
        pricingParam = rs.getString("pricing_param");
        name = rs.getString("name");
        licenseCount = rs.getInt("license_count");
        usedLicenseCount = rs.getInt("used_license_count");
        productTypeID = rs.getInt("product_type_id");
        deviceAssignable = rs.getInt("device_assignable") == 1;
    }

    /** Adds the counts of another pricing of the same app. */
    void join(VPPProgramLicense other)
    {
        // Changes this object in place: its ID, Adam ID and pricing stay its own, and only the
        // counts and device assignability merge.
        licenseCount += other.licenseCount;
        usedLicenseCount += other.usedLicenseCount;
        // Assignable to devices if any of the joined pricings is.
        deviceAssignable = deviceAssignable || other.deviceAssignable;
    }

    public int getID()
    {
        return id;
    }

    public long getAdamID()
    {
        return adamID;
    }

    public int getAdminAccountID()
    {
        return adminAccountID;
    }

    public String getPricingParam()
    {
        return pricingParam;
    }

    public String getName()
    {
        return name;
    }

    public int getLicenseCount()
    {
        return licenseCount;
    }

    public int getUnusedLicenseCount()
    {
        // Negative when more licences are in use than the total shows: 5 total and 7 used give -2.
        return licenseCount - usedLicenseCount;
    }

    public boolean isDeviceAssignable()
    {
        return deviceAssignable;
    }

    /** The store kind of the content, from the VPP product type (7 Mac app, 8 iOS app, 10 book). */
    public String getProductType()
    {
        return StoreSearchEntity.getStoreKindForVppProductType(productTypeID);
    }
}
