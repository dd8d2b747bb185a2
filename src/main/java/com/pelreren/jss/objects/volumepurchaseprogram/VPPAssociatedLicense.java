/*
 * Holds one VPP licence row in memory and routes its create, read, update and delete through a new
 * VPPLicenseHelper each time, passing the acting Account along. The ResultSet constructor first
 * runs the no-argument constructor so that init sets the privilege and display names, then copies
 * each column, turning the status and revoke integers into an enum and a boolean. The name is not
 * a stored field: getName asks VPPLicenseHelper for it, and setName ignores its argument. The
 * description shows only the Adam ID and the status.
 */
package com.pelreren.jss.objects.volumepurchaseprogram;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One VPP licence (a row of vpp_licenses): the app it is for, and the user (Apple user ID) or
 * device (serial number) it is assigned to; -1 and "" when it is free.
 */
public class VPPAssociatedLicense extends CRUDObject
{
    /**
     * Status is stored as an integer in license_status, 0 for Available and 1 for Associated.
     * VPPProgramLicenseHelper counts used licences by Associated's value.
     */
    public enum LicenseStatus
    {
        Available(0), Associated(1);

        private final int value;

        LicenseStatus(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /** The stored value's status; Available for an unknown value. */
        public static LicenseStatus fromValue(int value)
        {
            // Only the value 1 maps to Associated, so 0, 2 or -1 all read as a free licence.
            return value == Associated.value ? Associated : Available;
        }

        /** The status named by the VPP service; Available for an unknown name. */
        public static LicenseStatus fromString(String status)
        {
            // The match ignores case, so 'associated' or 'ASSOCIATED' gives Associated.
            // equalsIgnoreCase returns false for null, so a null status gives Available without an
            // error.
            return Associated.name().equalsIgnoreCase(status) ? Associated : Available;
        }
    }

    /**
     * Starts at -1 for an unsaved licence; read passes the current value to the helper.
     */
    private int id = -1;
    private long vppUserAccountID = -1;
    private int adminAccountID = -1;
    private long adamID = -1;
    private long appleLicenseID = -1;
    private int productTypeID = 0;
    private String priceParameter = "";
    private String productTypeName = "";
    private LicenseStatus status = LicenseStatus.Available;
    /**
     * Defaults to true; the ResultSet constructor sets it true only when can_revoke is 1.
     */
    private boolean revokable = true;
    private String serialNumber = "";

    public VPPAssociatedLicense()
    {
        init();
    }

    public VPPAssociatedLicense(ResultSet rs) throws SQLException
    {
        // The default constructor runs init first, and the column reads then overwrite the field
        // defaults. A missing column throws SQLException, and a SQL NULL string column replaces
        // the "" default with null.
        this();
        id = rs.getInt("vpp_license_id");
        vppUserAccountID = rs.getLong("vpp_user_account_id");
        adminAccountID = rs.getInt("vpp_admin_account_id");
        adamID = rs.getLong("adam_id");
        appleLicenseID = rs.getLong("apple_license_id");
        productTypeID = rs.getInt("product_type_id");
        priceParameter = rs.getString("pricing_param");
        productTypeName = rs.getString("product_type_name");
        status = LicenseStatus.fromValue(rs.getInt("license_status"));
        revokable = rs.getInt("can_revoke") == 1;
        serialNumber = rs.getString("serial_number");
    }

    @Override
    protected void init()
    {
        // The privilege names are the VPP admin account ones, the same names VPPUserAccount sets.
        privilegeCreate = "Create VPP Admin Accounts";
        privilegeRead = "Read VPP Admin Accounts";
        privilegeUpdate = "Update VPP Admin Accounts";
        privilegeDelete = "Delete VPP Admin Accounts";
        humanReadableName = "VPP License";
        humanReadableNamePlural = "VPP Licenses";
    }

    @Override
    public boolean create(Account user)
    {
        // Each call builds a fresh helper, so no helper state carries over between calls.
        return new VPPLicenseHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        return new VPPLicenseHelper().read(id, user);
    }

    @Override
    public boolean update(Account user)
    {
        return new VPPLicenseHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new VPPLicenseHelper().delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        return 254;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("Adam ID", Long.toString(adamID), false);
        desc.addAttribute("Status", status.name(), false);
        return desc.toString();
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public void setID(int id)
    {
        this.id = id;
    }

    @Override
    public String getName()
    {
        // The name is produced by VPPLicenseHelper from this licence on every call.
        return VPPLicenseHelper.getName(this);
    }

    /**
     * Does nothing, so a name set through CRUDObject is dropped and getName keeps returning
     * VPPLicenseHelper's value.
     */
    @Override
    public void setName(String name)
    {
    }

    public long getVppUserAccountID()
    {
        return vppUserAccountID;
    }

    public void setVppUserAccountID(long vppUserAccountID)
    {
        this.vppUserAccountID = vppUserAccountID;
    }

    public int getAdminAccountID()
    {
        return adminAccountID;
    }

    public void setAdminAccountID(int adminAccountID)
    {
        this.adminAccountID = adminAccountID;
    }

    public long getAdamID()
    {
        return adamID;
    }

    public void setAdamID(long adamID)
    {
        this.adamID = adamID;
    }

    public long getAppleLicenseID()
    {
        return appleLicenseID;
    }

    public void setAppleLicenseID(long appleLicenseID)
    {
        this.appleLicenseID = appleLicenseID;
    }

    public int getProductTypeID()
    {
        return productTypeID;
    }

    public void setProductTypeID(int productTypeID)
    {
        this.productTypeID = productTypeID;
    }

    public String getPriceParameter()
    {
        return priceParameter;
    }

    public void setPriceParameter(String priceParameter)
    {
        this.priceParameter = priceParameter;
    }

    public String getProductTypeName()
    {
        return productTypeName;
    }

    public void setProductTypeName(String productTypeName)
    {
        this.productTypeName = productTypeName;
    }

    public LicenseStatus getStatus()
    {
        return status;
    }

    public void setStatus(LicenseStatus status)
    {
        this.status = status;
    }

    public boolean isRevokable()
    {
        return revokable;
    }

    public void setRevokable(boolean revokable)
    {
        this.revokable = revokable;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }
}
