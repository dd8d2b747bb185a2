/*
 * Represents a mobile device by the columns needed to identify, reach and push to it, without its
 * full inventory. The ResultSet constructor reads the mobile_devices columns, and addDetails then
 * reads report, network and location columns from a joined query, so those keep their defaults
 * until it is called. Create, read, update and delete go to a MobileDevice that
 * MobileDeviceHelper.createDevice builds from this shell. The token, push magic, command queue and
 * check-in notification let the push code reach the device. updateRequiresTokenUpdate and
 * setLastEnrolledDate write to the database at once instead of to fields.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.eventnotifications.shellobjects.GenericEventShell;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.pushnotification.CommandQueueInformation;
import com.pelreren.jss.pushnotification.PushCapableEndpoint;
import com.pelreren.jss.pushnotification.PushNotification;
import com.pelreren.jss.utils.CertificateUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The light form of a mobile device: the columns of mobile_devices and the denormalized table
 * that identify and reach a device. MobileDevice adds the full inventory.
 */
public class MobileDeviceShell extends CRUDObject implements ManagementShell, AppleMDMCapable, PushCapableEndpoint
{
    private static final Logger jamfLog = Logger.getLogger(MobileDeviceShell.class);

    /**
     * -1 marks a shell without a database row; create copies in the ID the new device gets.
     */
    private int id = -1;
    private String name = "";
    private String udid = "";
    private String serialNumber = "";
    private String wifiMacAddress = "";
    private String bluetoothMacAddress = "";
    private boolean managed;
    private boolean supervised;
    private boolean personal;
    private String pushMagic = "";
    /**
     * Read from the apn_token column and set through setApnToken; isMDMCapable needs it non-empty.
     */
    private String pushToken = "";
    private X509Certificate deviceCertificate;
    private int mdmAccessRights;
    private String modelIdentifier = "";
    private String ipAddress = "";
    /**
     * -1 until addDetails reads last_location_id; addDetails also copies it into
     * locationInformation.
     */
    private int locationID = -1;
    private boolean userRemovedMDMProfile;
    private LocationInformation locationInformation = new LocationInformation();
    /**
     * NotSupported until addDetails reads system_integrity_state.
     */
    private MobileDeviceSystemIntegrity systemIntegrity = MobileDeviceSystemIntegrity.NotSupported;
    private int reportID = -1;
    /** Names of the iBeacon regions the device was last reported in. */
    private List<String> iBeaconRegions = new ArrayList<String>();

    public MobileDeviceShell()
    {
        init();
    }

    /**
     * Reads the identifying columns of a mobile_devices row (or of the joined query).
     */
    /** OS version of the last report, read with the denormalized columns. */
    private String shellOperatingSystemVersion = "";

    public MobileDeviceShell(ResultSet rs) throws SQLException
    {
        // Runs init through the no-arg constructor so the privileges and siteAware are set before
        // the columns are read.
        this();
        id = rs.getInt("mobile_device_id");
        name = rs.getString("display_name");
        udid = rs.getString("udid");
        serialNumber = rs.getString("serial_number");
        wifiMacAddress = rs.getString("wifi_mac_address");
        bluetoothMacAddress = rs.getString("bluetooth_mac_address");
        // Only a column value of exactly 1 counts as true; 0, 2 or NULL, which getInt reads as 0,
        // give false.
        managed = rs.getInt("is_managed") == 1;
        supervised = rs.getInt("is_supervised") == 1;
        personal = rs.getInt("is_personal") == 1;
        userRemovedMDMProfile = rs.getInt("user_removed_mdm_profile") == 1;
        pushMagic = rs.getString("push_magic");
        pushToken = rs.getString("apn_token");
        mdmAccessRights = rs.getInt("mdm_access_rights");
        deviceCertificate = CertificateUtils.byteToCert(rs.getBytes("device_certificate"));
    }

    /**
     * Reads the denormalized columns (report, network and location) of the joined query.
     */
    public void addDetails(ResultSet rs) throws SQLException
    {
        reportID = rs.getInt("last_report_id");
        ipAddress = rs.getString("ip_address");
        modelIdentifier = rs.getString("model_identifier");
        shellOperatingSystemVersion = rs.getString("os_version");
        locationID = rs.getInt("last_location_id");
        systemIntegrity = MobileDeviceSystemIntegrity.fromValue(rs.getInt("system_integrity_state"));
        // Keeps the ID inside locationInformation equal to the locationID read just above.
        locationInformation.setID(locationID);
        locationInformation.setUsername(rs.getString("username"));
        locationInformation.setRealname(rs.getString("realname"));
        locationInformation.setEmail(rs.getString("email"));
        locationInformation.setPhone(rs.getString("phone"));
        locationInformation.setRoom(rs.getString("room"));
        locationInformation.setPosition(rs.getString("position"));
    }

    protected void init()
    {
        privilegeCreate = "Create Mobile Devices";
        privilegeRead = "Read Mobile Devices";
        privilegeUpdate = "Update Mobile Devices";
        privilegeDelete = "Delete Mobile Devices";
        humanReadableName = "Mobile Device";
        humanReadableNamePlural = "Mobile Devices";
        siteAware = true;
    }

    public int getId()
    {
        return id;
    }

    public int getObjectID()
    {
        return 21;
    }

    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("Name", name, false);
        description.addAttribute("Serial Number", serialNumber, false);
        description.addAttribute("UDID", udid, false);
        return description.toString();
    }

    /** The full device this shell stands for, chosen by its model identifier. */
    protected MobileDevice toDevice()
    {
        // Each call builds a new MobileDevice, so the CRUD methods below never share one device
        // object.
        return MobileDeviceHelper.createDevice(this);
    }

    public boolean create(Account user)
    {
        MobileDevice device = toDevice();
        boolean created = device.create(user);
        // The ID is copied back whatever create returned, so this shell takes the device's ID even
        // when create gives false.
        id = device.getID();
        return created;
    }

    public CRUDObject read(Account user)
    {
        // Returns the device's read result; this shell's fields are not refreshed.
        return toDevice().read(user);
    }

    public boolean update(Account user)
    {
        return toDevice().update(user);
    }

    public boolean delete(Account user)
    {
        return toDevice().delete(user);
    }

    public DeviceType getManageableType()
    {
        return DeviceType.IOS;
    }

    /** Stored at once: enrollment marks the device as waiting for its push token. */
    public void updateRequiresTokenUpdate(boolean requiresTokenUpdate)
    {
        // Writes 1 or 0 at once and changes no field of the shell.
        DataSource.runQuery("UPDATE mobile_devices SET requires_token_update=? WHERE mobile_device_id=?", jamfLog, requiresTokenUpdate ? 1 : 0, id);
    }

    /** A shell holds no inventory, so the date is stored at once; MobileDevice keeps it for its update. */
    public void setLastEnrolledDate(long epoch)
    {
        DataSource.runQuery("UPDATE mobile_devices_denormalized SET last_enrolled_date_epoch=? WHERE mobile_device_id=?", jamfLog, epoch, id);
    }

    public MDMCapableType getMDMCapableType()
    {
        return MDMCapableType.iPhone;
    }

    public boolean isMDMCapable()
    {
        // Managed with token abc gives true; managed with an empty or null token, or unmanaged
        // with any token, gives false.
        return managed && pushToken != null && !pushToken.isEmpty();
    }

    /**
     * Drops a certificate of the device: its own MDM certificate, or one issued to an app on it.
     */
    public void deleteCertificate(ManagementShell.CertificateType type)
    {
        if (type == ManagementShell.CertificateType.DEVICE)
        {
            // Only clears the field; this method writes nothing to the database.
            deviceCertificate = null;
        }
        else
        {
            // Every type other than DEVICE is an app certificate, removed by
            // ApplicationCertificateHelper.
            ApplicationCertificateHelper.removeApplicationCert(this, type);
        }
    }

    /** The check-in push for this device, built by the helper of its device kind. */
    public PushNotification<?, ?> getCheckInNotification()
    {
        // The model identifier picks the device kind, its helper class picks the helper instance,
        // and that helper builds the push; modelIdentifier stays empty until addDetails or
        // setModelIdentifier fills it.
        return MobileDeviceHelper.getInstance(MobileDeviceTypes.findByModelId(modelIdentifier).getHelperClass()).getCheckInNotification(this);
    }


    /** Commands of a mobile device are queued under its id in the device_id column. */
    public CommandQueueInformation getCommandQueueInformation()
    {
        return new CommandQueueInformation("device_id", id);
    }

    /** What the device's events (push sent, unenrolled) are about. */
    public GenericEventShell getEventObject()
    {
        return new GenericEventShell("MobileDevice", id);
    }

    public int getID()
    {
        // Returns the same field as getId.
        return id;
    }

    public void setID(int id)
    {
        this.id = id;
    }

    /** The name a list shows for the device: its name, or its serial number when it has none. */
    public String getNameForList()
    {
        String name = getName();
        // Name iPad with serial ABC gives iPad; a null or empty name gives ABC.
        return name == null || name.isEmpty() ? getSerialNumber() : name;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getUdid()
    {
        return udid;
    }

    public void setUdid(String udid)
    {
        this.udid = udid;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public String getWifiMacAddress()
    {
        return wifiMacAddress;
    }

    public void setWifiMacAddress(String wifiMacAddress)
    {
        this.wifiMacAddress = wifiMacAddress;
    }

    public String getBluetoothMacAddress()
    {
        return bluetoothMacAddress;
    }

    public void setBluetoothMacAddress(String bluetoothMacAddress)
    {
        this.bluetoothMacAddress = bluetoothMacAddress;
    }

    public boolean isManaged()
    {
        return managed;
    }

    public void setManaged(boolean managed)
    {
        this.managed = managed;
    }

    public boolean isSupervised()
    {
        return supervised;
    }

    public void setSupervised(boolean supervised)
    {
        this.supervised = supervised;
    }

    public boolean isPersonal()
    {
        return personal;
    }

    public void setPersonal(boolean personal)
    {
        this.personal = personal;
    }

    public String getPushMagic()
    {
        return pushMagic;
    }

    public void setPushMagic(String pushMagic)
    {
        this.pushMagic = pushMagic;
    }

    public String getPushToken()
    {
        return pushToken;
    }

    /**
     * Sets pushToken, the value of the apn_token column, under the column's name.
     */
    public void setApnToken(String pushToken)
    {
        this.pushToken = pushToken;
    }

    public X509Certificate getDeviceCertificate()
    {
        return deviceCertificate;
    }

    public void setDeviceCertificate(X509Certificate deviceCertificate)
    {
        this.deviceCertificate = deviceCertificate;
    }

    public int getMdmAccessRights()
    {
        return mdmAccessRights;
    }

    public void setMdmAccessRights(int mdmAccessRights)
    {
        this.mdmAccessRights = mdmAccessRights;
    }

    public String getModelIdentifier()
    {
        return modelIdentifier;
    }

    public void setModelIdentifier(String modelIdentifier)
    {
        this.modelIdentifier = modelIdentifier;
    }

    public String getIpAddress()
    {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    public int getLocationID()
    {
        return locationID;
    }

    public void setLocationID(int locationID)
    {
        // Does not change the ID held by locationInformation, unlike addDetails.
        this.locationID = locationID;
    }

    public boolean getUserRemovedMDMProfile()
    {
        return userRemovedMDMProfile;
    }

    public void setUserRemovedMDMProfile(boolean userRemovedMDMProfile)
    {
        this.userRemovedMDMProfile = userRemovedMDMProfile;
    }

    public LocationInformation getLocationInformation()
    {
        return locationInformation;
    }

    public void setLocationInformation(LocationInformation locationInformation)
    {
        // Replaces the object addDetails writes into, so later addDetails calls fill the new one.
        this.locationInformation = locationInformation;
    }

    public MobileDeviceSystemIntegrity getSystemIntegrity()
    {
        return systemIntegrity;
    }

    public void setSystemIntegrity(MobileDeviceSystemIntegrity systemIntegrity)
    {
        this.systemIntegrity = systemIntegrity;
    }

    public int getReportID()
    {
        return reportID;
    }

    public void setReportID(int reportID)
    {
        this.reportID = reportID;
    }

    public void setIBeaconRegions(List<String> iBeaconRegions)
    {
        // Keeps the caller's list itself, not a copy.
        this.iBeaconRegions = iBeaconRegions;
    }

    @Override
    public String toString()
    {
        // Shows only the id, name and udid.
        return "MobileDevice[id=" + id + ", name=" + name + ", udid=" + udid + "]";
    }

    public String getOperatingSystemVersion()
    {
        // Empty until addDetails reads os_version.
        return shellOperatingSystemVersion;
    }
}
