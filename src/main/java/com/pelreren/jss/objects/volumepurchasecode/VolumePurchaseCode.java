/*
 * Holds one volume purchase code as read from a database row: the code, its redemption state, who
 * redeemed it, and the mobile device or computer it went to. The device and computer records are
 * fetched from their IDs on first request and then cached in runtime fields. buildApiXml turns
 * this state into name/value pairs for an API response.
 */
package com.pelreren.jss.objects.volumepurchasecode;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.utils.DateUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class VolumePurchaseCode implements Cloneable {

    //database fields
    private int assetID = -1;
    private String code = "";
    private String url = "";
    /**
     * Device and computer IDs default to -1, meaning none. The getters only look up IDs above
     * zero, so 0 also counts as none; JDBC getInt returns 0 for a NULL column.
     */
    private int usedByMobileDeviceID = -1;
    private int usedByComputerID = -1;
    private String usedByUser = "";
    private GregorianCalendar dateRedeemed = DateUtils.IGNORE_DATES_BEFORE;
    private boolean redeemed = false;
    private boolean redemptionConfirmed = false;

    //runtime objects
    private MobileDeviceShell mobileDevice = null;
    private ComputerShell computer = null;

    public VolumePurchaseCode() {
    }

    /**
     * Delegates with includeUrl false, so url keeps its empty default.
     */
    public VolumePurchaseCode(ResultSet rs, boolean mobileDevicesExist, boolean computersExist) throws SQLException {
        this(rs, false, mobileDevicesExist, computersExist);
    }

    /**
     * Reads columns by name from the current row. The device and computer ID columns are read only
     * when the flags say the query returned them; otherwise those IDs stay -1.
     */
    public VolumePurchaseCode(ResultSet rs, boolean includeUrl, boolean mobileDevicesExist, boolean computersExist) throws SQLException {
        code = rs.getString("code");
        redeemed = rs.getInt("redeemed") == 1;
        if (mobileDevicesExist) {
            usedByMobileDeviceID = rs.getInt("mobile_device_id");
        }
        if (computersExist) {
            usedByComputerID = rs.getInt("computer_id");
        }
        usedByUser = rs.getString("username");
        // The redeemed date is stored as an epoch value and converted to a calendar through
        // DateUtils.
        dateRedeemed = DateUtils.getGCFromEpoch(rs.getLong("date_redeemed_epoch"));
        if (includeUrl) {
            this.url = rs.getString("url");
        }
        try {
            // When the query lacks this column, redemptionConfirmed keeps its false default.
            this.redemptionConfirmed = rs.getInt("redemption_confirmed") == 1;
        } catch (Exception e) {//ignore, not all retrieve calls bring back this field
        }
    }

    public boolean isRedeemed() {
        return redeemed;
    }

    public void setRedeemed(boolean redeemed) {
        this.redeemed = redeemed;
    }

    public MobileDeviceShell getMobileDevice() {
        // After a lookup that finds the device, the cached shell is returned without another call.
        // A null result leaves the field null, so the next call tries the lookup again.
        if (mobileDevice == null && usedByMobileDeviceID > 0) {
            mobileDevice = MobileDeviceHelper.getDefaultInstance().getDeviceShell(usedByMobileDeviceID);
        }
        return mobileDevice;
    }

    public void setMobileDevice(MobileDevice mobileDevice) {
        this.mobileDevice = mobileDevice;
    }

    public ComputerShell getComptuer() {
        // Uses the same lazy caching as getMobileDevice, but resolves the ID through the computer
        // overview lookup.
        if (computer == null && usedByComputerID > 0) {
            computer = ComputerHelper.lookupComputerOverview(usedByComputerID);
        }
        return computer;
    }

    public void setComputer(ComputerShell computer) {
        this.computer = computer;
    }


    public int getAssetID() {
        return assetID;
    }

    public void setAssetID(int assetID) {
        this.assetID = assetID;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getUsedByMobileDeviceID() {
        return usedByMobileDeviceID;
    }

    public void setUsedByMobileDeviceID(int usedByMobileDeviceID) {
        this.usedByMobileDeviceID = usedByMobileDeviceID;
    }

    public int getUsedByComputerID() {
        return usedByComputerID;
    }

    public void setUsedByComputerID(int usedByComputerID) {
        this.usedByComputerID = usedByComputerID;
    }

    public String getUsedByUser() {
        return usedByUser;
    }

    public void setUsedByUser(String usedByUser) {
        this.usedByUser = usedByUser;
    }

    public GregorianCalendar getDateRedeemed() {
        return dateRedeemed;
    }

    public void setDateRedeemed(GregorianCalendar dateRedeemed) {
        this.dateRedeemed = dateRedeemed;
    }

    public boolean isRedemptionConfirmed() {
        return redemptionConfirmed;
    }

    public void setRedemptionConfirmed(boolean redemptionConfirmed) {
        this.redemptionConfirmed = redemptionConfirmed;
    }

    public List<XMLObjectPair> buildApiXml() {
        List<XMLObjectPair> vppCodeXml = new ArrayList<XMLObjectPair>();
        vppCodeXml.add(new XMLObjectPair("code", getCode()));
        // Status depends only on the redeemed flag; redemptionConfirmed is not reported.
        vppCodeXml.add(new XMLObjectPair("status", isRedeemed() ? "Redeemed" : "Available"));
        // Formats whatever date is held, including the IGNORE_DATES_BEFORE default when nothing
        // was loaded.
        vppCodeXml.add(new XMLObjectPair("date", DateUtils.getDisplayDateTime(getDateRedeemed())));
        vppCodeXml.add(new XMLObjectPair("username", getUsedByUser()));
        // Joins the ID and list name with a colon, e.g. ID 42 with name "Lab iPad" gives "42:Lab
        // iPad". With no ID above zero or no device found, the value is an empty string.
        // Evaluating this may trigger the lazy device lookup.
        vppCodeXml.add(new XMLObjectPair("device", (getUsedByMobileDeviceID() > 0 && getMobileDevice() != null ? getUsedByMobileDeviceID() + ":" + getMobileDevice().getNameForList() : "")));
        return vppCodeXml;
    }
}
