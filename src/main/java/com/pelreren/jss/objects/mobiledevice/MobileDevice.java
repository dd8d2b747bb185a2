/*
 * Holds a mobile device's full inventory on top of the shell's identity and push fields, and
 * answers whether profiles, apps and eBooks are installed, pending or in need of an update.
 * Create, read, update and delete go to the helper that MobileDeviceHelper.getInstance picks for
 * this object. The status questions only look at the lists held here (installed profiles, reported
 * applications, and pending, failed and past commands), so those lists must be filled first, for
 * example by DefaultMobileDeviceHelper.readReportDetails, or every answer is false. Extension
 * attribute values are loaded on first use and kept.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.audit.AuditChildObjectID;
import com.pelreren.jss.audit.AuditChildObjectType;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.site.SiteDependency;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.utils.DateUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A mobile device with its full inventory. The device kinds (iOS, Apple TV, Android) extend it;
 * a plain MobileDevice is what the default helper builds when the kind is not known.
 */
public class MobileDevice extends MobileDeviceShell
{
    /**
     * Text fields start as empty strings rather than null, so a device with no report can still be
     * shown or compared without null checks.
     */
    private String assetTag = "";
    private int configurationProfileId;
    private String unlockToken = "";
    private boolean inventoryCompleteAfterLastEnroll;
    private boolean defaultToCloudDistributionPoint;
    private int defaultDistributionServerID;
    private String tvPassword = "";
    private boolean bleCapable;
    private boolean locationServicesEnabled;
    private DeviceName deviceName = new DeviceName();
    private boolean multiUser;
    private int maximumResidentUsers;
    private boolean MDMLostModeEnabled;
    /**
     * Starts at epoch zero, which isLostModeLocationCollected reads as "no location yet".
     */
    private GregorianCalendar lostLocationTime = DateUtils.getGCFromEpoch(0L);
    private double lostLocationLatitude;
    private double lostLocationLongitude;
    private String lostMessage = "";
    private String lostPhone = "";
    private String lostFootnote = "";
    /**
     * This date and the dates below start at epoch zero, which stands for an event that never
     * happened rather than for null.
     */
    private GregorianCalendar lostModeEnabledDate = DateUtils.getGCFromEpoch(0L);
    private GregorianCalendar initialEntryDate = DateUtils.getGCFromEpoch(0L);
    private GregorianCalendar lastReportDate = DateUtils.getGCFromEpoch(0L);
    private GregorianCalendar lastBackupDate = DateUtils.getGCFromEpoch(0L);
    private GregorianCalendar lastEnrolledDate = DateUtils.getGCFromEpoch(0L);
    private GregorianCalendar lastCloudBackupDate = DateUtils.getGCFromEpoch(0L);
    private String locales = "";
    private String languages = "";
    private String deviceID = "";
    private String phoneNumber = "";
    private int diskAvailableMB;
    private int diskSizeMB;
    private int diskPercentFull;
    private String model = "";
    private String modelVersionNumber = "";
    private String operatingSystemVersion = "";
    private String operatingSystemBuild = "";
    private String modemFirmware = "";
    private int hardwareEncryptionCapabilities;
    private boolean passcodePresent;
    private boolean blockLevelEncryptionCapable;
    private boolean fileLevelEncryptionCapable;
    private boolean dataProtected;
    private boolean passcodeIsCompliant;
    private boolean passcodeIsCompliantWithProfile;
    private boolean activationLockEnabled;
    private String iccid = "";
    private String imei = "";
    private String meid = "";
    private int cellularTechnology;
    private int voiceRoamingEnabled;
    private String network = "";
    private String carrier = "";
    private String carrierSettingsVersion = "";
    private String currentMobileCountryCode = "";
    private String currentMobileNetworkCode = "";
    private String homeMobileCountryCode = "";
    private String homeMobileNetworkCode = "";
    private boolean dataRoamingEnabled;
    private boolean roaming;
    private int batteryLevel;
    private boolean byoProfileCurrent;
    private boolean doNotDisturbInEffect;
    private boolean cloudBackupEnabled;
    private boolean deviceLocatorServiceEnabled;
    private boolean diagnosticSubmissionEnabled;
    private boolean appAnalyticsEnabled;
    private boolean iTunesStoreAccountActive;
    private String iTunesStoreAccountHash = "";
    private String checkInURL = "";
    private String activationLockBypassCode = "";
    private boolean MDMProfileRemovable;
    /**
     * Stays null until a user is assigned through setUser.
     */
    private User user;
    private CRUDObject enrollmentObject;
    /**
     * The lists below start empty, so they can be iterated and added to before any data has been
     * read.
     */
    private List<String> sharedMobileDeviceUsers = new ArrayList<>();
    private List<FileAttachment> attachments = new ArrayList<>();
    private List<MobileDeviceInstalledProfile> installedConfigurationProfiles = new ArrayList<>();
    private List<InstalledApplication> applications = new ArrayList<>();
    private List<InstalledApplication> pendingApplications = new ArrayList<>();
    private List<InstalledApplication> failedApplications = new ArrayList<>();
    private List<InstalledEBook> pendingEBooks = new ArrayList<>();
    private List<InstalledEBook> failedEBooks = new ArrayList<>();
    private List<MobileDeviceManagementCommand> commandHistory = new ArrayList<>();
    private List<MobileDeviceManagementCommand> pendingCommands = new ArrayList<>();
    private List<MobileDeviceManagementCommand> failedCommands = new ArrayList<>();
    /**
     * A TreeMap ordered by the calendar keys, so iterating the history runs from the oldest
     * location to the newest.
     */
    private Map<GregorianCalendar, LocationInformation> locationHistory = new TreeMap<>();
    /**
     * Left null on purpose: null means the values have not been loaded yet, and both
     * getExtensionAttributes and setExtensionAttributeValueOnClient build the list when they find
     * it null.
     */
    private List<MobileDeviceExtensionAttribute> extensionAttributes;
    private PurchasingInformation purchasingInformation = new PurchasingInformation();
    /**
     * -1 until setComputerID is called.
     */
    private int computerID = -1;
    private List<MobileDeviceHTMLResponse.SearchResultCategory> searchResults = new ArrayList<>();

    public MobileDevice()
    {
        super();
    }

    /**
     * getInstance is not typed for MobileDevice, so the cast is unchecked; the device kinds rely
     * on it returning the helper that matches this object's class.
     */
    @SuppressWarnings("unchecked")
    private MobileDeviceHelper<MobileDevice> helper()
    {
        return MobileDeviceHelper.getInstance(this);
    }

    /**
     * A full device serves as its own device, so the shell's code that needs one gets this object
     * back.
     */
    @Override
    protected MobileDevice toDevice()
    {
        return this;
    }

    @Override
    public boolean create(Account user)
    {
        return helper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        // Returns a new object read by this device's ID and leaves this object untouched; callers
        // must use the returned value.
        return helper().read(getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        return helper().update(this, user);
    }

    /**
     * Each criterion turns on one of the follow-up writes in
     * DefaultMobileDeviceHelper.updateRecords, such as location or purchasing; the denormalized
     * row is written whatever the criteria.
     */
    public boolean update(Account user, CRUDHelper.UpdateCriteria... criteria)
    {
        return helper().update(this, user, criteria);
    }

    @Override
    public boolean delete(Account user)
    {
        return helper().delete(this, user);
    }

    /**
     * Copies the shell's fields onto this device.
     */
    public MobileDevice inflate(MobileDeviceShell shell)
    {
        // Copies shell fields one by one onto this device and returns it for chaining; inventory
        // fields that the shell does not have keep their current values. The shell's push token
        // goes into the APN token setter.
        setApnToken(shell.getPushToken());
        setBluetoothMacAddress(shell.getBluetoothMacAddress());
        setDeviceCertificate(shell.getDeviceCertificate());
        setID(shell.getID());
        setIpAddress(shell.getIpAddress());
        setLocationID(shell.getLocationID());
        setManaged(shell.isManaged());
        setSupervised(shell.isSupervised());
        setPersonal(shell.isPersonal());
        setMdmAccessRights(shell.getMdmAccessRights());
        setModelIdentifier(shell.getModelIdentifier());
        setName(shell.getName());
        setPushMagic(shell.getPushMagic());
        setSerialNumber(shell.getSerialNumber());
        setUdid(shell.getUdid());
        setUserRemovedMDMProfile(shell.getUserRemovedMDMProfile());
        setWifiMacAddress(shell.getWifiMacAddress());
        setLocationInformation(shell.getLocationInformation());
        setSystemIntegrity(shell.getSystemIntegrity());
        // The report ID must come along, because readReportDetails and the extension attribute
        // queries look up the report by it.
        setReportID(shell.getReportID());
        return this;
    }

    /** The managed name is the value of the device name setting. */
    public String getManagedName()
    {
        // Returns "" while the default DeviceName is in place; a DeviceName read from a row may
        // hold null.
        return deviceName.getDeviceNameValue();
    }

    public void setLostModeEnabledDate(Date date)
    {
        // A null date throws NullPointerException here, before the epoch overload is reached.
        setLostModeEnabledDate(date.getTime());
    }

    public void setLostModeEnabledDate(long epoch)
    {
        lostModeEnabledDate = DateUtils.getGCFromEpoch(epoch);
    }

    /** The lost-mode location counts as collected once the device reported a location time. */
    public boolean isLostModeLocationCollected()
    {
        // Example: the epoch-zero default gives false, a time 1000 ms after the epoch gives true,
        // and a null calendar gives false rather than throwing.
        return lostLocationTime != null && lostLocationTime.getTimeInMillis() > 0;
    }

    public String getLostModeLocationForDisplay()
    {
        // Example: latitude 40.5 and longitude -74.25 give "40.5, -74.25"; a device with no
        // collected location shows "0.0, 0.0".
        return lostLocationLatitude + ", " + lostLocationLongitude;
    }

    /** Expiration of the device certificate in epoch milliseconds, 0 without a certificate. */
    public long getDeviceCertificateExpiration()
    {
        // Returns 0 when the device has no certificate, so callers can compare the value against
        // the current time without a null check.
        return getDeviceCertificate() == null ? 0 : getDeviceCertificate().getNotAfter().getTime();
    }

    public void addCommandHistory(MobileDeviceManagementCommand command)
    {
        commandHistory.add(command);
    }

    public void addPendingCommand(MobileDeviceManagementCommand command)
    {
        pendingCommands.add(command);
    }

    public void addFailedCommand(MobileDeviceManagementCommand command)
    {
        failedCommands.add(command);
    }

    /** The extension attribute values of the device's current report, read on first use. */
    public List<MobileDeviceExtensionAttribute> getExtensionAttributes()
    {
        // Loaded once for the current report; later changes in the database are not seen until
        // setExtensionAttributes replaces the list. Setting null makes the next call load the
        // values again.
        if (extensionAttributes == null)
        {
            extensionAttributes = MobileDeviceHelper.getExtensionAttributeValues(this);
        }
        return extensionAttributes;
    }

    public void setExtensionAttributes(List<MobileDeviceExtensionAttribute> extensionAttributes)
    {
        this.extensionAttributes = extensionAttributes;
    }

    /**
     * The section is compared exactly and case-sensitively, and attributes with a null display
     * section never match; a null section argument throws NullPointerException.
     */
    public List<MobileDeviceExtensionAttribute> getExtensionAttributesForSection(String section)
    {
        List<MobileDeviceExtensionAttribute> output = new ArrayList<>();
        for (MobileDeviceExtensionAttribute ea : getExtensionAttributes())
        {
            if (section.equals(ea.getDisplayInSection()))
            {
                output.add(ea);
            }
        }
        return output;
    }

    /** A profile is pending while an install command for it is queued and not yet answered. */
    public boolean isProfilePending(IOSConfigurationProfile profile)
    {
        // Only InstallProfile commands count, matched by profile ID; queued commands of other
        // types for the same profile are ignored.
        for (MobileDeviceManagementCommand command : pendingCommands)
        {
            if (command.getCommand() == MDMCommand.InstallProfile && command.getProfileID() == profile.getID())
            {
                return true;
            }
        }
        return false;
    }

    private MobileDeviceInstalledProfile getInstalledProfile(IOSConfigurationProfile profile)
    {
        for (MobileDeviceInstalledProfile installed : installedConfigurationProfiles)
        {
            // Matches the payload UUID without regard to case and returns the first match; entries
            // without a UUID are skipped.
            if (installed.getUuid() != null && installed.getUuid().equalsIgnoreCase(profile.getPayloadUUID()))
            {
                return installed;
            }
        }
        return null;
    }

    public boolean isProfileInstalled(IOSConfigurationProfile profile)
    {
        return getInstalledProfile(profile) != null;
    }

    /** Installed, but the device's copy carries another identifier than the stored profile. */
    public boolean isProfileUpdateNeeded(IOSConfigurationProfile profile)
    {
        MobileDeviceInstalledProfile installed = getInstalledProfile(profile);
        // Example: stored identifier "a.b.1" against installed "a.b.2" gives true; a stored
        // profile with no identifier, or one that is not installed, gives false.
        return installed != null && profile.getPayloadIdentifier() != null && !profile.getPayloadIdentifier().equals(installed.getIdentifier());
    }

    public PurchasingInformation getPurchasingInformation()
    {
        return purchasingInformation;
    }

    public void setPurchasingInformation(PurchasingInformation purchasingInformation)
    {
        this.purchasingInformation = purchasingInformation;
    }

    public int getComputerID()
    {
        return computerID;
    }

    public void setComputerID(int computerID)
    {
        this.computerID = computerID;
    }

    public List<MobileDeviceHTMLResponse.SearchResultCategory> getSearchResults()
    {
        return searchResults;
    }


    public String getAssetTag()
    {
        return assetTag;
    }

    public void setAssetTag(String assetTag)
    {
        this.assetTag = assetTag;
    }

    public int getConfigurationProfileId()
    {
        return configurationProfileId;
    }

    public void setConfigurationProfileId(int configurationProfileId)
    {
        this.configurationProfileId = configurationProfileId;
    }

    public String getUnlockToken()
    {
        return unlockToken;
    }

    public void setUnlockToken(String unlockToken)
    {
        this.unlockToken = unlockToken;
    }

    public boolean isInventoryCompleteAfterLastEnroll()
    {
        return inventoryCompleteAfterLastEnroll;
    }

    public void setInventoryCompleteAfterLastEnroll(boolean inventoryCompleteAfterLastEnroll)
    {
        this.inventoryCompleteAfterLastEnroll = inventoryCompleteAfterLastEnroll;
    }

    public boolean isDefaultToCloudDistributionPoint()
    {
        return defaultToCloudDistributionPoint;
    }

    public void setDefaultToCloudDistributionPoint(boolean defaultToCloudDistributionPoint)
    {
        this.defaultToCloudDistributionPoint = defaultToCloudDistributionPoint;
    }

    public int getDefaultDistributionServerID()
    {
        return defaultDistributionServerID;
    }

    public void setDefaultDistributionServerID(int defaultDistributionServerID)
    {
        this.defaultDistributionServerID = defaultDistributionServerID;
    }

    public String getTvPassword()
    {
        return tvPassword;
    }

    public void setTvPassword(String tvPassword)
    {
        this.tvPassword = tvPassword;
    }

    public boolean isBleCapable()
    {
        return bleCapable;
    }

    public void setBleCapable(boolean bleCapable)
    {
        this.bleCapable = bleCapable;
    }

    public boolean isLocationServicesEnabled()
    {
        return locationServicesEnabled;
    }

    public void setLocationServicesEnabled(boolean locationServicesEnabled)
    {
        this.locationServicesEnabled = locationServicesEnabled;
    }

    public DeviceName getDeviceName()
    {
        return deviceName;
    }

    public void setDeviceName(DeviceName deviceName)
    {
        this.deviceName = deviceName;
    }

    public boolean isMultiUser()
    {
        return multiUser;
    }

    public void setMultiUser(boolean multiUser)
    {
        this.multiUser = multiUser;
    }

    public int getMaximumResidentUsers()
    {
        return maximumResidentUsers;
    }

    public void setMaximumResidentUsers(int maximumResidentUsers)
    {
        this.maximumResidentUsers = maximumResidentUsers;
    }

    public boolean isMDMLostModeEnabled()
    {
        return MDMLostModeEnabled;
    }

    public void setMDMLostModeEnabled(boolean MDMLostModeEnabled)
    {
        this.MDMLostModeEnabled = MDMLostModeEnabled;
    }

    public GregorianCalendar getLostLocationTime()
    {
        return lostLocationTime;
    }

    public void setLostLocationTime(GregorianCalendar lostLocationTime)
    {
        this.lostLocationTime = lostLocationTime;
    }

    public double getLostLocationLatitude()
    {
        return lostLocationLatitude;
    }

    public void setLostLocationLatitude(double lostLocationLatitude)
    {
        this.lostLocationLatitude = lostLocationLatitude;
    }

    public double getLostLocationLongitude()
    {
        return lostLocationLongitude;
    }

    public void setLostLocationLongitude(double lostLocationLongitude)
    {
        this.lostLocationLongitude = lostLocationLongitude;
    }

    public String getLostMessage()
    {
        return lostMessage;
    }

    public void setLostMessage(String lostMessage)
    {
        this.lostMessage = lostMessage;
    }

    public String getLostPhone()
    {
        return lostPhone;
    }

    public void setLostPhone(String lostPhone)
    {
        this.lostPhone = lostPhone;
    }

    public String getLostFootnote()
    {
        return lostFootnote;
    }

    public void setLostFootnote(String lostFootnote)
    {
        this.lostFootnote = lostFootnote;
    }

    public GregorianCalendar getLostModeEnabledDate()
    {
        return lostModeEnabledDate;
    }

    public void setLostModeEnabledDate(GregorianCalendar lostModeEnabledDate)
    {
        this.lostModeEnabledDate = lostModeEnabledDate;
    }

    public void setInitialEntryDate(GregorianCalendar initialEntryDate)
    {
        this.initialEntryDate = initialEntryDate;
    }

    public GregorianCalendar getLastReportDate()
    {
        return lastReportDate;
    }

    public void setLastReportDate(GregorianCalendar lastReportDate)
    {
        this.lastReportDate = lastReportDate;
    }

    public GregorianCalendar getLastBackupDate()
    {
        return lastBackupDate;
    }

    public void setLastBackupDate(GregorianCalendar lastBackupDate)
    {
        this.lastBackupDate = lastBackupDate;
    }

    public GregorianCalendar getLastEnrolledDate()
    {
        return lastEnrolledDate;
    }

    /**
     * The epoch form from the shell is turned into a calendar, so both setters end in the same
     * field.
     */
    @Override
    public void setLastEnrolledDate(long epoch)
    {
        setLastEnrolledDate(DateUtils.getGCFromEpoch(epoch));
    }

    public void setLastEnrolledDate(GregorianCalendar lastEnrolledDate)
    {
        this.lastEnrolledDate = lastEnrolledDate;
    }

    public GregorianCalendar getLastCloudBackupDate()
    {
        return lastCloudBackupDate;
    }

    public void setLastCloudBackupDate(GregorianCalendar lastCloudBackupDate)
    {
        this.lastCloudBackupDate = lastCloudBackupDate;
    }

    public String getLocales()
    {
        return locales;
    }

    public void setLocales(String locales)
    {
        this.locales = locales;
    }

    public String getLanguages()
    {
        return languages;
    }

    public void setLanguages(String languages)
    {
        this.languages = languages;
    }

    public String getDeviceID()
    {
        return deviceID;
    }

    public void setDeviceID(String deviceID)
    {
        this.deviceID = deviceID;
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    public int getDiskAvailableMB()
    {
        return diskAvailableMB;
    }

    public void setDiskAvailableMB(int diskAvailableMB)
    {
        this.diskAvailableMB = diskAvailableMB;
    }

    public int getDiskSizeMB()
    {
        return diskSizeMB;
    }

    public void setDiskSizeMB(int diskSizeMB)
    {
        this.diskSizeMB = diskSizeMB;
    }

    public int getDiskPercentFull()
    {
        return diskPercentFull;
    }

    public void setDiskPercentFull(int diskPercentFull)
    {
        this.diskPercentFull = diskPercentFull;
    }

    public String getModel()
    {
        return model;
    }

    /**
     * The setter of the value that getModel returns.
     */
    public void setCurrentModel(String model)
    {
        this.model = model;
    }

    public String getModelVersionNumber()
    {
        return modelVersionNumber;
    }

    public void setModelVersionNumber(String modelVersionNumber)
    {
        this.modelVersionNumber = modelVersionNumber;
    }

    public String getOperatingSystemVersion()
    {
        return operatingSystemVersion;
    }

    public void setOperatingSystemVersion(String operatingSystemVersion)
    {
        this.operatingSystemVersion = operatingSystemVersion;
    }

    public String getOperatingSystemBuild()
    {
        return operatingSystemBuild;
    }

    public void setOperatingSystemBuild(String operatingSystemBuild)
    {
        this.operatingSystemBuild = operatingSystemBuild;
    }

    public String getModemFirmware()
    {
        return modemFirmware;
    }

    public void setModemFirmware(String modemFirmware)
    {
        this.modemFirmware = modemFirmware;
    }

    public int getHardwareEncryptionCapabilities()
    {
        return hardwareEncryptionCapabilities;
    }

    public void setHardwareEncryptionCapabilities(int hardwareEncryptionCapabilities)
    {
        this.hardwareEncryptionCapabilities = hardwareEncryptionCapabilities;
    }

    public boolean isPasscodePresent()
    {
        return passcodePresent;
    }

    public void setPasscodePresent(boolean passcodePresent)
    {
        this.passcodePresent = passcodePresent;
    }

    public boolean isBlockLevelEncryptionCapable()
    {
        return blockLevelEncryptionCapable;
    }

    public void setBlockLevelEncryptionCapable(boolean blockLevelEncryptionCapable)
    {
        this.blockLevelEncryptionCapable = blockLevelEncryptionCapable;
    }

    public void setFileLevelEncryptionCapable(boolean fileLevelEncryptionCapable)
    {
        this.fileLevelEncryptionCapable = fileLevelEncryptionCapable;
    }

    public boolean isDataProtected()
    {
        return dataProtected;
    }

    public void setDataProtected(boolean dataProtected)
    {
        this.dataProtected = dataProtected;
    }

    public boolean isPasscodeIsCompliant()
    {
        return passcodeIsCompliant;
    }

    public void setPasscodeIsCompliant(boolean passcodeIsCompliant)
    {
        this.passcodeIsCompliant = passcodeIsCompliant;
    }

    public boolean isPasscodeIsCompliantWithProfile()
    {
        return passcodeIsCompliantWithProfile;
    }

    public void setPasscodeIsCompliantWithProfile(boolean passcodeIsCompliantWithProfile)
    {
        this.passcodeIsCompliantWithProfile = passcodeIsCompliantWithProfile;
    }

    public boolean isActivationLockEnabled()
    {
        return activationLockEnabled;
    }

    public void setActivationLockEnabled(boolean activationLockEnabled)
    {
        this.activationLockEnabled = activationLockEnabled;
    }

    public String getIccid()
    {
        return iccid;
    }

    public void setIccid(String iccid)
    {
        this.iccid = iccid;
    }

    public String getImei()
    {
        return imei;
    }

    public void setImei(String imei)
    {
        this.imei = imei;
    }

    public String getMeid()
    {
        return meid;
    }

    public void setMeid(String meid)
    {
        this.meid = meid;
    }

    public int getCellularTechnology()
    {
        return cellularTechnology;
    }

    public void setCellularTechnology(int cellularTechnology)
    {
        this.cellularTechnology = cellularTechnology;
    }

    public int getVoiceRoamingEnabled()
    {
        return voiceRoamingEnabled;
    }

    public void setVoiceRoamingEnabled(int voiceRoamingEnabled)
    {
        this.voiceRoamingEnabled = voiceRoamingEnabled;
    }

    public String getNetwork()
    {
        return network;
    }

    public void setNetwork(String network)
    {
        this.network = network;
    }

    public String getCarrier()
    {
        return carrier;
    }

    public void setCarrier(String carrier)
    {
        this.carrier = carrier;
    }

    public String getCarrierSettingsVersion()
    {
        return carrierSettingsVersion;
    }

    public void setCarrierSettingsVersion(String carrierSettingsVersion)
    {
        this.carrierSettingsVersion = carrierSettingsVersion;
    }

    public String getCurrentMobileCountryCode()
    {
        return currentMobileCountryCode;
    }

    public void setCurrentMobileCountryCode(String currentMobileCountryCode)
    {
        this.currentMobileCountryCode = currentMobileCountryCode;
    }

    public String getCurrentMobileNetworkCode()
    {
        return currentMobileNetworkCode;
    }

    public void setCurrentMobileNetworkCode(String currentMobileNetworkCode)
    {
        this.currentMobileNetworkCode = currentMobileNetworkCode;
    }

    public String getHomeMobileCountryCode()
    {
        return homeMobileCountryCode;
    }

    public void setHomeMobileCountryCode(String homeMobileCountryCode)
    {
        this.homeMobileCountryCode = homeMobileCountryCode;
    }

    public String getHomeMobileNetworkCode()
    {
        return homeMobileNetworkCode;
    }

    public void setHomeMobileNetworkCode(String homeMobileNetworkCode)
    {
        this.homeMobileNetworkCode = homeMobileNetworkCode;
    }

    public boolean isDataRoamingEnabled()
    {
        return dataRoamingEnabled;
    }

    public void setDataRoamingEnabled(boolean dataRoamingEnabled)
    {
        this.dataRoamingEnabled = dataRoamingEnabled;
    }

    public boolean isRoaming()
    {
        return roaming;
    }

    public void setRoaming(boolean roaming)
    {
        this.roaming = roaming;
    }

    public int getBatteryLevel()
    {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel)
    {
        this.batteryLevel = batteryLevel;
    }

    public boolean isByoProfileCurrent()
    {
        return byoProfileCurrent;
    }

    public void setByoProfileCurrent(boolean byoProfileCurrent)
    {
        this.byoProfileCurrent = byoProfileCurrent;
    }

    public boolean isDoNotDisturbInEffect()
    {
        return doNotDisturbInEffect;
    }

    public void setDoNotDisturbInEffect(boolean doNotDisturbInEffect)
    {
        this.doNotDisturbInEffect = doNotDisturbInEffect;
    }

    public boolean isCloudBackupEnabled()
    {
        return cloudBackupEnabled;
    }

    public void setCloudBackupEnabled(boolean cloudBackupEnabled)
    {
        this.cloudBackupEnabled = cloudBackupEnabled;
    }

    public boolean isDeviceLocatorServiceEnabled()
    {
        return deviceLocatorServiceEnabled;
    }

    public void setDeviceLocatorServiceEnabled(boolean deviceLocatorServiceEnabled)
    {
        this.deviceLocatorServiceEnabled = deviceLocatorServiceEnabled;
    }

    public boolean isDiagnosticSubmissionEnabled()
    {
        return diagnosticSubmissionEnabled;
    }

    public void setDiagnosticSubmissionEnabled(boolean diagnosticSubmissionEnabled)
    {
        this.diagnosticSubmissionEnabled = diagnosticSubmissionEnabled;
    }

    public boolean isAppAnalyticsEnabled()
    {
        return appAnalyticsEnabled;
    }

    public void setAppAnalyticsEnabled(boolean appAnalyticsEnabled)
    {
        this.appAnalyticsEnabled = appAnalyticsEnabled;
    }

    public boolean isiTunesStoreAccountActive()
    {
        return iTunesStoreAccountActive;
    }

    public void setiTunesStoreAccountActive(boolean iTunesStoreAccountActive)
    {
        this.iTunesStoreAccountActive = iTunesStoreAccountActive;
    }

    public String getiTunesStoreAccountHash()
    {
        return iTunesStoreAccountHash;
    }

    public void setiTunesStoreAccountHash(String iTunesStoreAccountHash)
    {
        this.iTunesStoreAccountHash = iTunesStoreAccountHash;
    }

    public void setCheckInURL(String checkInURL)
    {
        this.checkInURL = checkInURL;
    }

    public String getActivationLockBypassCode()
    {
        return activationLockBypassCode;
    }

    public void setActivationLockBypassCode(String activationLockBypassCode)
    {
        this.activationLockBypassCode = activationLockBypassCode;
    }

    public boolean isMDMProfileRemovable()
    {
        return MDMProfileRemovable;
    }

    public User getUser()
    {
        return user;
    }

    public void setUser(User user)
    {
        this.user = user;
    }

    public void setEnrollmentObject(CRUDObject enrollmentObject)
    {
        this.enrollmentObject = enrollmentObject;
    }

    public void setSharedMobileDeviceUsers(List<String> sharedMobileDeviceUsers)
    {
        this.sharedMobileDeviceUsers = sharedMobileDeviceUsers;
    }

    public List<FileAttachment> getAttachments()
    {
        return attachments;
    }

    public List<MobileDeviceInstalledProfile> getInstalledConfigurationProfiles()
    {
        return installedConfigurationProfiles;
    }

    public void setInstalledConfigurationProfiles(List<MobileDeviceInstalledProfile> installedConfigurationProfiles)
    {
        this.installedConfigurationProfiles = installedConfigurationProfiles;
    }

    public List<InstalledApplication> getApplications()
    {
        return applications;
    }

    public void setApplications(List<InstalledApplication> applications)
    {
        this.applications = applications;
    }

    public List<InstalledApplication> getPendingApplications()
    {
        return pendingApplications;
    }

    public List<InstalledApplication> getFailedApplications()
    {
        return failedApplications;
    }

    public List<InstalledEBook> getPendingEBooks()
    {
        return pendingEBooks;
    }

    public List<InstalledEBook> getFailedEBooks()
    {
        return failedEBooks;
    }

    public List<MobileDeviceManagementCommand> getCommandHistory()
    {
        return commandHistory;
    }

    public List<MobileDeviceManagementCommand> getPendingCommands()
    {
        return pendingCommands;
    }

    public List<MobileDeviceManagementCommand> getFailedCommands()
    {
        return failedCommands;
    }

    public Map<GregorianCalendar, LocationInformation> getLocationHistory()
    {
        return locationHistory;
    }

    /** What the audit log records when someone reads the device's activation lock bypass code. */
    public class ActivationCodeBypassAuditor
    {
        /**
         * Both values are read from the enclosing device when the auditor is created, so later
         * changes to the device do not reach an existing auditor.
         */
        @AuditChildObjectType
        private final int objectType = getObjectID();
        @AuditChildObjectID
        private final int objectID = getID();
    }

    /** Carries the device's site over to what depends on it, such as its user. */
    public SiteDependency getSiteDependencies()
    {
        // Each call returns a new SiteDependency instance.
        return new SiteDependency();
    }

    /**
     * Sets the value of one row of mobile_device_extension_attribute_values on the device's copy of
     * its attribute; the copies are made on first use.
     */
    public void setExtensionAttributeValueOnClient(ResultSet rs) throws SQLException
    {
        // On first use the list is filled with getClone() of every defined attribute, not the
        // definitions themselves, so the values set below go only into this device's copies.
        if (extensionAttributes == null)
        {
            extensionAttributes = new ArrayList<>();
            for (MobileDeviceExtensionAttribute ea : MobileDeviceExtensionAttributeHelper.getMobileDeviceExtensionAttributes())
            {
                extensionAttributes.add(ea.getClone());
            }
        }
        // Called once per result row. Every attribute in the list with this ID receives the value,
        // and a row whose ID matches none is ignored. If getExtensionAttributes has already loaded
        // the list, those objects are updated instead.
        int attributeID = rs.getInt("mobile_device_extension_attribute_id");
        for (MobileDeviceExtensionAttribute ea : extensionAttributes)
        {
            if (ea.getID() == attributeID)
            {
                ea.setValueOnClient(rs.getString("value_on_client"));
            }
        }
    }

    private static boolean isCommandFor(MobileDeviceManagementCommand command, MDMCommand type, int objectID)
    {
        // True when the command has the given type and its getProfileID() equals the given ID;
        // apps and eBooks are matched through the same field as profiles.
        return command.getCommand() == type && command.getProfileID() == objectID;
    }

    /** An app is pending while an install command for it is queued and not yet answered. */
    public boolean isAppPending(MobileDeviceApp app)
    {
        // Only queued InstallApplication commands are searched; commandHistory and failedCommands
        // are not.
        for (MobileDeviceManagementCommand command : pendingCommands)
        {
            if (isCommandFor(command, MDMCommand.InstallApplication, app.getID()))
            {
                return true;
            }
        }
        return false;
    }

    private InstalledApplication getInstalledApplication(MobileDeviceApp app)
    {
        // Matches the bundle identifier exactly and case-sensitively, unlike the case-insensitive
        // UUID match of profiles; entries without a bundle identifier are skipped. The list is
        // what readReportDetails read from the current report.
        for (InstalledApplication installed : applications)
        {
            if (installed.getBundleId() != null && installed.getBundleId().equals(app.getBundleID()))
            {
                return installed;
            }
        }
        return null;
    }

    /** The device's last report lists the app's bundle identifier. */
    public boolean isAppInstalled(MobileDeviceApp app)
    {
        return getInstalledApplication(app) != null;
    }

    /** Installed, but in another version than the app's current one. */
    public boolean isAppUpdateNeeded(MobileDeviceApp app)
    {
        InstalledApplication installed = getInstalledApplication(app);
        // Example: app version "2.0" against installed "1.5" gives true; if either version is null
        // the answer is false, so an unknown version never asks for an update.
        return installed != null && app.getVersion() != null && installed.getVersion() != null && !app.getVersion().equals(installed.getVersion());
    }

    /** An install command for the eBook was acknowledged by the device. */
    public boolean isEBookInstalled(EBook ebook)
    {
        // Only past commands with the status "Acknowledged" count; a queued or failed InstallMedia
        // command alone does not make the eBook installed.
        for (MobileDeviceManagementCommand command : commandHistory)
        {
            if (isCommandFor(command, MDMCommand.InstallMedia, ebook.getID()) && "Acknowledged".equals(command.getApnsResultStatus()))
            {
                return true;
            }
        }
        return false;
    }

    /** Installed, but a later install command for the eBook failed, so the device holds an older copy. */
    public boolean isEBookUpdateNeeded(EBook ebook)
    {
        // Example: a failed InstallMedia command for the eBook plus an acknowledged one in the
        // history gives true; a failed command with no acknowledged one gives false, and with no
        // failed command the history is never consulted.
        for (MobileDeviceManagementCommand command : failedCommands)
        {
            if (isCommandFor(command, MDMCommand.InstallMedia, ebook.getID()))
            {
                return isEBookInstalled(ebook);
            }
        }
        return false;
    }
}
