/*
 * Stores, loads and removes mobile device configuration profiles in the database, and answers
 * lookups about them for the rest of the server. The overridden create, read, update and delete
 * methods each run their own SQL against the profile table and then call the matching base class
 * method. Create inserts an empty row to get an ID and then fills it through update. Delete only
 * sets the deleted flag, then queues removal commands for devices that still report the profile.
 * The static queries share one column list from getSelectStatementPrefix and load icons only after
 * their result set is closed, while a static cache holds an application list read once from an XML
 * file.
 */
package com.pelreren.jss.objects.iosconfigurationprofile;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.frontend.selfservice.SelfServiceNotificationHelper;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.VPN;
import com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions.OSXRestrictionApplication;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.attachment.IconHelper;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.configurationprofile.ConfigurationProfileHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.ldap.LDAPServer;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.PushNotificationUtility;
import com.pelreren.jss.utils.ServerUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Extends the generic profile helper with the mobile device tables. The annotation names helpers
 * for LDAP servers and Self Service notifications, and getDependsOn answers the reverse lookup for
 * LDAP servers and sites.
 */
@DependsOn({LDAPServerHelper.class, SelfServiceNotificationHelper.class})
public class IOSConfigurationProfileHelper extends ConfigurationProfileHelper<IOSConfigurationProfile> {

    private static final Logger jamfLog = Logger.getLogger(IOSConfigurationProfileHelper.class);

    // Table and key names handed to the base class through getDeploymentTable, getProfileTable and
    // getProfileTableKey; the profile table and key are also spliced into the SQL below.
    private static final String DEPLOYMENT_TABLE = "mobile_device_configuration_profile_deployment";
    private static final String PROFILE_TABLE = "mobile_device_configuration_profiles";
    private static final String PROFILE_TABLE_KEY = "mobile_device_configuration_profile_id";

    // Gives the base class a blank profile as its parent object; getFrequencyDistributionMetric
    // later uses that object's simple class name as its metric label.
    public IOSConfigurationProfileHelper() {
        super(new IOSConfigurationProfile());
    }

    // Builds the shared SELECT head over the profile table aliased as a, so callers can append
    // WHERE or JOIN clauses that name a's columns; the setting column that update writes is not in
    // this list. Passing true adds DISTINCT, which the attribute join uses so that a profile
    // matched by duplicate attribute rows comes back once.
    private static String getSelectStatementPrefix(boolean distinct) {
        return "SELECT " + (distinct ? "DISTINCT " : "") + "a." + PROFILE_TABLE_KEY +
                ", a.display_name, a.description, a.deleted, a.deployment, " +
                "a.icon_attachment_id, a.redeploy_days_before_certificate_expires, a.redeployment_duration_minutes, a.payload_identifier, a.payload_uuid, a.is_signed, " +
                "a.featured, a.self_service_description, a.allow_installing_apps, a.hidden_profile " +
                "FROM " + PROFILE_TABLE + " a ";
    }

    @Override
    protected boolean create(IOSConfigurationProfile profile) {
        boolean success = true;
        PreparedStatement ps = null;
        try {
            String STATEMENT_INSERT = "INSERT INTO " + PROFILE_TABLE + " () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            // The ID has to be set before update runs, because update's WHERE clause and the
            // attribute rows are keyed on profile.getID().
            profile.setID(DataSource.executeInsertAndReturnAutoID(ps));
            super.create(profile);
            success = update(profile);
        } catch (Exception e) {
            jamfLog.error("Error inserting IOSConfigurationProfile:", e);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        // delete runs its full path here, clearing queued commands, attribute rows and SCEP
        // settings for the new ID, not only the flag.
        if (!success) {
            // If anything went wrong, mark this record deleted
            delete(profile);
        }
        return success;
    }

    // Loads one profile by ID with no deleted filter, unlike getIOSConfigurationProfileByID, then
    // adds its SCEP settings and attribute rows. These extra reads run only after the result set
    // is closed. readSelfServiceDependencies receives the icon ID, which stays -1 when no row
    // matched.
    @Override
    protected IOSConfigurationProfile read(int id) {
        IOSConfigurationProfile profile = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        int iconId = -1;
        try {
            String STATEMENT_SELECT_BY_ID = getSelectStatementPrefix(false) + " WHERE " + PROFILE_TABLE_KEY + "=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                profile = new IOSConfigurationProfile(rs);
                iconId = getIconAttachmentIdByResultSet(rs);
            }
        } catch (Exception e) {
            jamfLog.error("Error reading IOSConfigurationProfile:", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        if (profile != null) {
            fillMsScepConfigurations(profile);
            profile.setAttributes(getProfileAttributes(profile.getID()));
        }
        readSelfServiceDependencies(profile, iconId);
        return profile;
    }

    // Writes every column of an existing row, then refreshes SCEP settings, attribute rows, base
    // class data, site link and scope. It returns false before any SQL runs when the icon
    // replacement or the payload XML fails. Later errors are logged and also return false, but any
    // steps already executed stay applied.
    @Override
    protected boolean update(IOSConfigurationProfile profile) {
        PreparedStatement ps = null;
        try {
            // Starts from the current icon's ID, or -1 when there is no icon. When the icon has
            // changed, replaceIcon returns the stored attachment's ID, and a result of -1 means
            // failure.
            int iconID = -1;
            if (profile.getIcon() != null) {
                iconID = profile.getIcon().getID();
            }
            if (profile.isIconChanged()) {
                iconID = IconHelper.replaceIcon(iconID, profile.getIconName(), profile.getIcon().getContents());
                if (iconID == -1) {
                    return false;
                }
            }
            String STATEMENT_UPDATE = "UPDATE " + PROFILE_TABLE + " SET display_name=?, description=?, " +
                    "setting=?, deployment=?, icon_attachment_id=?, redeploy_days_before_certificate_expires=?, deleted=?, redeployment_duration_minutes=?, " +
                    "payload_identifier=?, payload_uuid=?, is_signed=?, featured=?, self_service_description=?, allow_installing_apps=?, hidden_profile=? " +
                    "WHERE " + PROFILE_TABLE_KEY + "=?";

            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            ps.setString(1, profile.getName());
            ps.setString(2, profile.getDescription());
            byte[] xml = new byte[0];
            try {
                xml = profile.getPayloadContent(null, null);
            } catch (ConfigurationProfileException e) {
                jamfLog.error("Error creating IOSConfigurationProfile xml", e);
                return false; // no need to continue, nothing to do
            }
            // Signed content is stored as raw bytes; unsigned content is decoded and re-encoded
            // with the platform default charset before it is bound.
            ps.setBytes(3, profile.isSigned() ? xml : new String(xml).getBytes());
            ps.setInt(4, profile.getDeploymentMethod());
            ps.setInt(5, iconID);
            ps.setInt(6, profile.getRedeployProfileBeforeCertificateExpiresInDays());
            // Always writes deleted=0, so saving a soft-deleted profile through update clears its
            // deleted flag.
            ps.setInt(7, 0);
            ps.setLong(8, profile.getRedeploymentDuration());
            ps.setString(9, profile.getPayloadIdentifier());
            ps.setString(10, profile.getPayloadUUID());
            ps.setInt(11, profile.isSigned() ? 1 : 0);
            ps.setInt(12, profile.isFeatureOnMainPage() ? 1 : 0);
            ps.setString(13, profile.getSelfServiceDescription());
            ps.setInt(14, profile.isAllowAppInstalls() ? 1 : 0);
            ps.setInt(15, profile.isHiddenProfile() ? 1 : 0);
            ps.setInt(16, profile.getID());
            DataSource.execute(ps);
            saveMsScepConfigurations(profile);

            // Stamps each attribute with the profile ID before insertProfileAttributes replaces
            // the stored set; the insert itself binds the profileID argument, not the attribute's
            // own field.
            for (IOSConfigurationProfileAttribute attribute : profile.getAttributes())
                attribute.setId(profile.getID());

            insertProfileAttributes(profile.getAttributes(), profile.getID());
            super.update(profile);


            // The site link is saved before scope is computed. The knob counts as true when unset,
            // which submits the calculation to the thread pool so update returns before deployment
            // finishes. Otherwise it runs inline, and an exception from it makes update return
            // false.
            SiteHelper.updateSiteForTargetObjectIfAware(profile);
            // Deferred scope calc
            if (Knobs.getBooleanValue(SettingsKeys.DEPLOYABLE_OBJECT_DEFERRED_SCOPE_CALC, true)) {
                ThreadPool.submit(new IOSConfigurationProfileScopeCalculator(profile, profile.isRedployOnUpdate()));
            } else {
                new IOSConfigurationProfileScopeCalculator(profile, profile.isRedployOnUpdate()).calculateAndDeploy();
            }

        } catch (Exception e) {
            jamfLog.error("Error updating IOSConfigurationProfile:", e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    // Soft-deletes the row, clears pending MDM commands for the profile and sends devices whose
    // latest report lists its payload UUID a RemoveProfile command and a push. It then removes the
    // SCEP settings, attribute rows and dashboard defaults before the base class delete. A failed
    // flag update or a failed queueing is only logged, the later steps still run, and the method
    // returns true in every case.
    @Override
    protected boolean delete(IOSConfigurationProfile profile) {
        jamfLog.debug("Deleting configuration profile!");
        PreparedStatement ps = null;
        try {
            // We don't actually delete it.. mark deleted
            String STATEMENT_UPDATE = "UPDATE " + PROFILE_TABLE + " SET deleted=? WHERE mobile_device_configuration_profile_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            ps.setInt(1, 1);
            ps.setInt(2, profile.getID());
            DataSource.execute(ps);

        } catch (Exception e) {
            jamfLog.error(e.toString());
            jamfLog.error("Error deleting IOSConfigurationProfile:", e);
        } finally {
            DataSource.closeStatement(ps);
        }

        //Remove profile from pending mdm commands
        MDMHelper.clearQueueForIOSConfigurationProfile(profile.getID(), false);

        // Remove profile from managed devices
        List<MobileDeviceShell> devicesToRemoveFrom = getDevicesWithProfileInstalled(profile);

        // One command carries both the profile ID and its payload UUID, is built for the iPhone
        // MDM type and is queued once for the whole device list; an empty list skips queueing and
        // push.
        if (!devicesToRemoveFrom.isEmpty()) {
            MobileDeviceManagementCommand removeProfile = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
            removeProfile.setCommand(MDMCommand.RemoveProfile);
            removeProfile.setProfileID(profile.getID());
            removeProfile.setProfileUDID(profile.getPayloadUUID());

            try {

                MDMHelper.addToQueue(removeProfile, devicesToRemoveFrom, -1);
                PushNotificationUtility.sendCheckInNotifications(devicesToRemoveFrom);

            } catch (Exception ex) {
                jamfLog.error("Exception removing profile: ", ex);
            }
        }

        // Delete msScep certifcate configurations
        deleteMsScepConfigurations(profile);

        // Delete ProfileAttributes
        deleteProfileAttributes(profile.getID());

        // Removes the dashboard defaults entry keyed by the profile's UID.
        DefaultsCommand.defaultsDelete("dashboard", profile.getUID());

        super.delete(profile);
        return true;
    }

    // JDBC getInt returns 0 for SQL NULL, so a row with no icon value yields 0, not the -1 marker
    // that populateIcon skips.
    private static int getIconAttachmentIdByResultSet(ResultSet rs) throws SQLException {
        return rs.getInt("icon_attachment_id");
    }

    // Every caller puts one map entry for each profile it adds, so each lookup finds an ID. A
    // missing key would fail when the null Integer is unboxed into populateIcon's int parameter.
    private static void populateIcons(List<IOSConfigurationProfile> profiles, Map<Integer, Integer> iconIds) {
        for (IOSConfigurationProfile profile : profiles) {
            Integer iconId = iconIds.get(profile.getID());
            populateIcon(profile, iconId);
        }
    }

    // Skips a null profile and the -1 marker; any other ID, including 0, is read through
    // IconHelper.
    private static void populateIcon(IOSConfigurationProfile profile, int iconId) {
        if (profile != null && iconId != -1) {
            profile.setIcon(new IconHelper().read(iconId, null));
        }
    }

    // Looks only at installed-profile rows from each device's most recent report, and only for
    // managed devices. It returns true when at least one row matches both the payload UUID and the
    // device ID; a query error is logged and read as not installed.
    public static boolean deviceHasConfigProfileInstalled(MobileDeviceShell md, IOSConfigurationProfile profile) {
        boolean profileInstalled = false;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            String sqlCommand = "SELECT 1 " +
                    "FROM mobile_devices_denormalized AS md " +
                    "INNER JOIN mobile_device_installed_profiles AS ip " +
                    "ON md.last_report_id = ip.report_id " +
                    "WHERE md.is_managed = 1 AND ip.payload_uuid = ? AND md.mobile_device_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sqlCommand);
            ps.setString(1, profile.getPayloadUUID());
            ps.setInt(2, md.getID());
            rs = DataSource.executeQuery(ps);

            profileInstalled = rs.next();
        } catch (Exception ex) {
            jamfLog.error(ex.toString(), ex);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return profileInstalled;
    }

    // Uses the same join as deviceHasConfigProfileInstalled without the device filter. IDs are
    // collected first and turned into shells after the result set is closed, so on a query error
    // the IDs read so far are still returned as shells.
    public static List<MobileDeviceShell> getDevicesWithProfileInstalled(IOSConfigurationProfile profile) {
        List<Integer> deviceIDs = new LinkedList<>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String sqlCommand = "SELECT DISTINCT(md.mobile_device_id) " +
                    "FROM mobile_devices_denormalized AS md " +
                    "INNER JOIN mobile_device_installed_profiles AS ip " +
                    "ON md.last_report_id = ip.report_id " +
                    "WHERE md.is_managed = 1 AND ip.payload_uuid = ?";

            ps = DataSource.prepareStatementForExecuteQuery(sqlCommand);
            ps.setString(1, profile.getPayloadUUID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                deviceIDs.add(rs.getInt(1));
            }

        } catch (Exception ex) {
            jamfLog.error(ex.toString(), ex);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return MobileDeviceHelper.getDefaultInstance().getDeviceShells(deviceIDs);
    }

    // Scans the profile's payloads in order and stops at the first whose runtime class equals
    // payloadClass; an empty payload list gives false.
    public static boolean contains(IOSConfigurationProfile profile, Class<? extends Payload> payloadClass) {
        for (Payload payload : profile.getPayloads()) {
            if (payload.getClass().equals(payloadClass)) { // NOT instanceof - it will match children too
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the distinct devices with a queued install command for the given profile.
     */
    public static int getTotalDevicesQueued(IOSConfigurationProfile profile) {

        int cnt = 0;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // Rows with device_id 0 or below are left out, and DISTINCT counts a device once even
            // when several installs are queued for it; a query error leaves the count at 0.
            String SELECT = "SELECT COUNT(DISTINCT(device_id)) " +
                    "FROM mobile_device_management_commands " +
                    "WHERE device_id>0 AND command=? AND profile_id=? ";
            ps = DataSource.prepareStatementForExecuteQuery(SELECT);
            ps.setString(1, MDMCommand.InstallProfile.getCommandName());
            ps.setInt(2, profile.getID());
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                cnt = rs.getInt(1);
            }

        } catch (Exception ex) {
            jamfLog.error(ex.toString(), ex);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return cnt;

    }

    // Same as getProfiles(true), so scope and categories are both loaded.
    public static List<IOSConfigurationProfile> getProfiles() {
        return getProfiles(true);
    }

    // Returns visible, non-deleted profiles with categories, and with scope only when includeScope
    // is true.
    @Override
    public List<IOSConfigurationProfile> getProfilesWithCategories(boolean includeScope) {
        List<IOSConfigurationProfile> profiles = getProfiles(includeScope);
        fillDetails(profiles);
        return profiles;
    }

    // Reads categories for each profile in turn; categories are the only detail added here.
    public static void fillDetails(List<IOSConfigurationProfile> profiles) {
        for (IOSConfigurationProfile profile : profiles) {
            CategoryHelper.readCategoriesForObject(profile);
        }
    }

    // Keeps category loading on and leaves scope to the flag.
    public static List<IOSConfigurationProfile> getProfiles(boolean lookupScope) {
        return getProfiles(lookupScope, true);
    }

    // Lists profiles that are neither deleted nor hidden, sorted by display name. Icons are read
    // after the result set is closed. Categories follow when lookupDetails is set, and scope for
    // the whole list when lookupScope is set. On a query error the profiles read so far are still
    // returned.
    public static List<IOSConfigurationProfile> getProfiles(boolean lookupScope, boolean lookupDetails) {
        List<IOSConfigurationProfile> profiles = new ArrayList<>();
        Map<Integer, Integer> profileIconIds = new HashMap<>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SQL_STRING = getSelectStatementPrefix(false) + " WHERE deleted=? AND hidden_profile=? ORDER BY display_name";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, 0);
            ps.setInt(2, 0);

            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                IOSConfigurationProfile profile = new IOSConfigurationProfile(rs);
                profiles.add(profile);
                profileIconIds.put(profile.getID(), getIconAttachmentIdByResultSet(rs));
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up iOS Configuration Profiles", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        populateIcons(profiles, profileIconIds);
        if (lookupDetails) {
            fillDetails(profiles);
        }
        if (lookupScope) {
            DeployableObject.lookupScope(profiles);
        }
        return profiles;
    }

    // Returns attribute rows for every profile, deleted or not; a query error gives an empty or
    // partial list.
    public static List<IOSConfigurationProfileAttribute> getProfileAttributes() {
        List<IOSConfigurationProfileAttribute> listOfAttributes = new ArrayList<>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SQL_STRING = "SELECT * FROM ios_configuration_profile_attributes ";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                listOfAttributes.add(new IOSConfigurationProfileAttribute(rs));
            }
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return listOfAttributes;
    }

    // Filters attribute rows by the integer value the enum stores for the type.
    public static List<IOSConfigurationProfileAttribute> getProfileAttributesForType(IOSConfigurationProfileAttribute.IOSConfigProfileAttributeType attributeType) {
        List<IOSConfigurationProfileAttribute> listOfAttributes = new ArrayList<>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SQL_STRING = "SELECT * FROM ios_configuration_profile_attributes WHERE attribute_type=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, attributeType.getValue());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                listOfAttributes.add(new IOSConfigurationProfileAttribute(rs));
            }
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return listOfAttributes;
    }

    // Loads profiles that have at least one attribute row of the given type. Unlike getProfiles it
    // applies no deleted or hidden filter and no ORDER BY. Icons and categories are filled; scope
    // is not.
    public static List<IOSConfigurationProfile> getProfilesWithAttributeType(IOSConfigurationProfileAttribute.IOSConfigProfileAttributeType attributeType) {

        List<IOSConfigurationProfile> listOfProfiles = new ArrayList<>();
        Map<Integer, Integer> profileIconIds = new HashMap<>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // USING joins on the shared key column, and the DISTINCT prefix collapses the repeated
            // rows a profile would give if the same attribute type were stored for it more than
            // once.
            String SQL_STRING = getSelectStatementPrefix(true) +
                    "INNER JOIN ios_configuration_profile_attributes USING(mobile_device_configuration_profile_id) " +
                    "WHERE attribute_type=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, attributeType.getValue());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                IOSConfigurationProfile profile = new IOSConfigurationProfile(rs);
                listOfProfiles.add(profile);
                profileIconIds.put(profile.getID(), getIconAttachmentIdByResultSet(rs));
            }
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        populateIcons(listOfProfiles, profileIconIds);
        fillDetails(listOfProfiles);

        return listOfProfiles;
    }

    // Builds VPN choices from profiles carrying the PerAppVpn attribute. In each such profile,
    // every payload of type com.apple.vpn.managed with its per-app flag set adds one option,
    // labelled with the payload's user-defined name and valued with its VPN UUID. A profile with
    // two such payloads adds two options.
    public static List<PerAppVpnSelectOption> getPerAppVpnOptions() {
        List<IOSConfigurationProfile> listOfProfiles = getProfilesWithAttributeType(IOSConfigurationProfileAttribute.IOSConfigProfileAttributeType.PerAppVpn);

        List<PerAppVpnSelectOption> optionList = new ArrayList<>();

        // need to list out the configs that are PerAppVpn enabled
        for (IOSConfigurationProfile iosConfigurationProfile : listOfProfiles) {
            for (Payload payload : iosConfigurationProfile.getPayloads()) {
                if (payload.getPayloadType().equals("com.apple.vpn.managed")) {
                    // Depends on every payload of that type string being a VPN instance; any other
                    // class would throw ClassCastException here.
                    VPN vpnPayload = (VPN) payload;
                    if (vpnPayload.isUseForPerAppVPN()) {
                        optionList.add(new PerAppVpnSelectOption(vpnPayload.getUserDefinedName(), vpnPayload.getVPNUUID()));
                    }
                }
            }
        }

        return optionList;
    }

    // True when at least one attribute row of the type exists for any profile, deleted ones
    // included; a query error reads as false.
    public static boolean areProfilesWithTypeConfigured(IOSConfigurationProfileAttribute.IOSConfigProfileAttributeType attributeType) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        int count = 0;

        try {
            String SQL_STRING = "SELECT COUNT(*) FROM ios_configuration_profile_attributes WHERE attribute_type=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, attributeType.getValue());
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                count = rs.getInt("COUNT(*)");
            }
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return (count > 0);
    }

    // Returns the attribute rows for one profile; read uses it to fill the profile's attribute
    // list.
    public static List<IOSConfigurationProfileAttribute> getProfileAttributes(int profileID) {
        List<IOSConfigurationProfileAttribute> listOfAttributes = new ArrayList<>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SQL_STRING = "SELECT * FROM ios_configuration_profile_attributes WHERE mobile_device_configuration_profile_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, profileID);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                listOfAttributes.add(new IOSConfigurationProfileAttribute(rs));
            }
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return listOfAttributes;
    }

    // Replaces a profile's attribute set: the old rows are deleted first, then one row per list
    // entry is batched and executed together. An empty list leaves the profile with no rows. If
    // the insert fails after the delete, the old rows are already gone.
    public static void insertProfileAttributes(List<IOSConfigurationProfileAttribute> profileAttributes, int profileID) {
        deleteProfileAttributes(profileID);
        PreparedStatement ps = null;
        try {
            String SQL_STRING = "INSERT INTO ios_configuration_profile_attributes " +
                    "(mobile_device_configuration_profile_id, attribute_type) " +
                    "VALUES (?, ?) ";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            for (IOSConfigurationProfileAttribute iosConfigurationProfileAttribute : profileAttributes) {
                ps.setInt(1, profileID);
                ps.setInt(2, iosConfigurationProfileAttribute.getType().getValue());
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    // Removes all attribute rows for the profile; both insertProfileAttributes and delete call it.
    public static void deleteProfileAttributes(int profileID) {
        PreparedStatement ps = null;

        try {
            String SQL_STRING = "DELETE FROM ios_configuration_profile_attributes WHERE mobile_device_configuration_profile_id=? ";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, profileID);
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    // Excludes soft-deleted profiles.
    public static IOSConfigurationProfile getIOSConfigurationProfileByID(int id) {
        return getIOSConfigurationProfileByID(id, false);
    }

    // Loads one profile with its icon and scope, but without categories, attributes or SCEP
    // settings. When includeDeleted is false the SQL gains a second placeholder, which is why the
    // second parameter is bound only in that case. Hidden profiles are returned either way.
    public static IOSConfigurationProfile getIOSConfigurationProfileByID(int id, boolean includeDeleted) {

        IOSConfigurationProfile profile = null;
        int iconId = -1;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SQL_STRING = getSelectStatementPrefix(false) + " WHERE " + PROFILE_TABLE_KEY + "=?" +
                    (includeDeleted ? "" : " AND deleted=?");

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, id);
            if (!includeDeleted) {
                ps.setInt(2, 0);
            }
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                profile = new IOSConfigurationProfile(rs);
                iconId = getIconAttachmentIdByResultSet(rs);
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up iOS Configuration Profiles", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        if (profile != null) {
            populateIcon(profile, iconId);
            profile.lookupScope();
        }
        return profile;
    }

    // Text that is not a decimal integer gives null without a query, and so does the text -1,
    // since -1 doubles as the failure marker.
    public static IOSConfigurationProfile getIOSConfigurationProfileByID(String StringID) {
        int id = -1;
        try {
            id = Integer.parseInt(StringID);
        } catch (NumberFormatException ignored) {
        }
        if (id != -1) {
            return getIOSConfigurationProfileByID(id);
        }
        return null;
    }

    // Returns the first non-deleted row with exactly that display name. With no ORDER BY, the
    // database decides which of several same-named rows comes first. Icon and scope are loaded as
    // in the ID lookup.
    public static IOSConfigurationProfile getIOSConfigurationProfileByName(String name) {
        IOSConfigurationProfile profile = null;
        int iconId = -1;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SQL_STRING = getSelectStatementPrefix(false) + " WHERE display_name=? AND deleted=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setString(1, name);
            ps.setInt(2, 0);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                profile = new IOSConfigurationProfile(rs);
                iconId = getIconAttachmentIdByResultSet(rs);
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up iOS Configuration Profiles", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        if (profile != null) {
            populateIcon(profile, iconId);
            profile.lookupScope();
        }
        return profile;
    }

    // Loads every visible profile with scope and categories, indexes them by the UUID of each
    // profile's payload set, and looks up the argument in that index. Guava's uniqueIndex throws
    // if two profiles share a UUID or a UUID is null.
    public static IOSConfigurationProfile getIOSConfigurationProfileByPayloadIdentifier(String uuid) {
        ImmutableMap<String, IOSConfigurationProfile> byUuid = Maps.uniqueIndex(getProfiles(), new Function<IOSConfigurationProfile, String>() {
            @Override
            public String apply(IOSConfigurationProfile input) {
                return input.getPayloads().getPayloadUUID();
            }
        });
        return byUuid.get(uuid);
    }

    // Lists soft-deleted profiles, hidden ones included, with icons but without categories or
    // scope, and with no ORDER BY.
    public static List<IOSConfigurationProfile> getDeletedProfiles() {
        List<IOSConfigurationProfile> deletedProfiles = new ArrayList<>();
        Map<Integer, Integer> profileIconIds = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            String sql = getSelectStatementPrefix(false) + " WHERE deleted=?";

            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, 1);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                IOSConfigurationProfile profile = new IOSConfigurationProfile(rs);
                deletedProfiles.add(profile);
                profileIconIds.put(profile.getID(), getIconAttachmentIdByResultSet(rs));
            }

        } catch (Exception t) {
            jamfLog.error("Error looking up deleted profiles", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        populateIcons(deletedProfiles, profileIconIds);
        return deletedProfiles;
    }

    // Maps every profile ID to its display name, including deleted and hidden rows. The fixed -8
    // entry is added after the query, so it replaces any row with that ID and is present even when
    // the query fails.
    public static Map<Integer, String> getProfilesNameAndID() {
        HashMap<Integer, String> output = new HashMap<>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String SQL_STRING = "SELECT mobile_device_configuration_profile_id, display_name FROM mobile_device_configuration_profiles";

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                output.put(rs.getInt("mobile_device_configuration_profile_id"), rs.getString("display_name"));
            }

        } catch (Exception t) {
            jamfLog.error("Unable to get profile names and ids", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        output.put((-8), "EDU");
        return output;
    }

    // Looks up a non-deleted profile with the same name; a match with the same ID is the profile
    // itself and does not count. Example: saving profile 5 named X while profile 9 is also named X
    // returns true; if only 5 has the name, it returns false.
    public static boolean nameExists(IOSConfigurationProfile profile) {
        IOSConfigurationProfile existing = getIOSConfigurationProfileByName(profile.getName());
        if (existing != null && existing.getID() != profile.getID()) {
            return true;
        }
        return false;
    }

    // For an LDAP server, returns the profiles whose deployment rows target it. For a site,
    // returns the IDs it holds for type 22, each loaded through the ID lookup, which excludes
    // deleted rows and returns null when nothing matches. Any other dependency type gives an empty
    // list.
    @Override
    public List<IOSConfigurationProfile> getDependsOn(CRUDObject dependency) {
        List<IOSConfigurationProfile> profiles = new ArrayList<>();
        if (dependency instanceof LDAPServer) {
            profiles.addAll(getIOSConfigurationProfilesByLDAPServer(dependency.getID()));
        } else if (dependency instanceof Site) {
            Site site = (Site) dependency;
            for (Integer profileID : site.getIDsForType(22)) {
                profiles.add(getIOSConfigurationProfileByID(profileID));
            }
        }
        return profiles;
    }

    // Joins each profile to its deployment rows and keeps the rows targeting the server, without a
    // deleted filter. A profile with several matching rows appears once per row, while the icon
    // map keeps one entry per ID.
    private static List<IOSConfigurationProfile> getIOSConfigurationProfilesByLDAPServer(int serverID) {
        List<IOSConfigurationProfile> profiles = new ArrayList<>();
        Map<Integer, Integer> profileIconIds = new HashMap<>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = getSelectStatementPrefix(false) +
                    " JOIN " + new IOSConfigurationProfile().getDeploymentTable() + " b on a.mobile_device_configuration_profile_id = b.mobile_device_configuration_profile_id " +
                    " WHERE b.target_ldap_server_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, serverID);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                IOSConfigurationProfile profile = new IOSConfigurationProfile(rs);
                profiles.add(profile);
                profileIconIds.put(profile.getID(), getIconAttachmentIdByResultSet(rs));
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        populateIcons(profiles, profileIconIds);
        fillDetails(profiles);
        return profiles;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        List<FreqWrapper> list = new ArrayList<>();
        List<IOSConfigurationProfile> configs = getProfiles(false);

        Map<String, Integer> payloadCounts = new HashMap<>();
        int auto = 0;
        int selfService = 0;
        for (IOSConfigurationProfile iosConfigurationProfile : configs) {
            if (iosConfigurationProfile.getDeploymentMethod() == IOSConfigurationProfile.DEPLOYMENT_SELF_SERVICE) {
                selfService++;
            } else {
                auto++;
            }

            for (Payload p : iosConfigurationProfile.getPayloads()) {
                if (payloadCounts.containsKey(p.getPayloadType())) {
                    int old = payloadCounts.get(p.getPayloadType());
                    old++;
                    payloadCounts.put(p.getPayloadType(), old);
                } else {
                    payloadCounts.put(p.getPayloadType(), 1);
                }
            }
        }

        // Every entry is labelled with the parent object's simple class name; the empty second
        // field marks the overall total.
        list.add(new FreqWrapper(getParentObject().getClass().getSimpleName(), "", configs.size()));
        list.add(new FreqWrapper(getParentObject().getClass().getSimpleName(), "Make Available in Self Service", selfService));
        list.add(new FreqWrapper(getParentObject().getClass().getSimpleName(), "Install Automatically", auto));

        for (Map.Entry<String, Integer> p : payloadCounts.entrySet()) {
            list.add(new FreqWrapper(getParentObject().getClass().getSimpleName(), p.getKey(), p.getValue()));
        }

        return list;
    }

    // Supplies the deployment table name the base class works with.
    @Override
    public String getDeploymentTable() {
        return DEPLOYMENT_TABLE;
    }

    @Override
    public String getProfileTable() {
        return PROFILE_TABLE;

    }

    @Override
    public String getProfileTableKey() {
        return PROFILE_TABLE_KEY;
    }

    // Single shared helper created when the class initializes and returned by getInstance.
    private static final ConfigurationProfileHelper<IOSConfigurationProfile> INSTANCE = new IOSConfigurationProfileHelper();

    public static final ConfigurationProfileHelper<IOSConfigurationProfile> getInstance() {
        return INSTANCE;
    }

    // Shared across calls: getAllIOSApps adds to this map and returns it directly, and nothing
    // here clears it, so entries from earlier reads remain.
    private static Map<String, OSXRestrictionApplication> appMap = new HashMap<>();
    // Built on the first getApplicationsList call and reused afterwards, so later changes to the
    // XML file do not reach it.
    private static List<OSXRestrictionApplication> iosApplicationsList = null;

    // Display names compared exactly, case included, against the application list by
    // getDefaultApplicationsList.
    static String defaultAppNames[] = {
            "Notes", "Mail", "Photos", "Reminders", "Maps", "Messages", "Contacts", "Music", "Calendar", "Videos", "Safari"
    };

    // Returns the entries of the sorted application list whose display name appears in
    // defaultAppNames, keeping the sorted order; names absent from the file add nothing.
    public static List<OSXRestrictionApplication> getDefaultApplicationsList() {
        List<OSXRestrictionApplication> defaultApps = new LinkedList<>();
        List<String> defaultAppNameList = new ArrayList<>();
        for (String defaultAppName : defaultAppNames)
            defaultAppNameList.add(defaultAppName);
        for (OSXRestrictionApplication app : getApplicationsList()) {
            if (defaultAppNameList.contains(app.getDisplayName()))
                defaultApps.add(app);
        }
        return defaultApps;
    }

    // Keeps only apps with a non-blank display name and bundle ID, then sorts them by display name
    // ignoring case, so Mail comes before maps.
    public static List<OSXRestrictionApplication> getApplicationsList() {

        if (iosApplicationsList == null) {
            iosApplicationsList = new ArrayList<>();
            Map<String, OSXRestrictionApplication> applicationMap = getAllIOSApps();
            for (OSXRestrictionApplication next : applicationMap.values()) {
                if (StringUtils.isNotBlank(next.getDisplayName()) && StringUtils.isNotBlank(next.getBundleID())) {
                    iosApplicationsList.add(next);
                }
            }

            // sort by display name
            Collections.sort(iosApplicationsList, new Comparator<Object>() {
                public int compare(Object o1, Object o2) {
                    OSXRestrictionApplication p1 = (OSXRestrictionApplication) o1;
                    OSXRestrictionApplication p2 = (OSXRestrictionApplication) o2;
                    return p1.getDisplayName().compareToIgnoreCase(p2.getDisplayName());
                }
            });
        }

        return iosApplicationsList;
    }

    // Resolves the bundled file's path through ServerUtils and reads the list from it.
    public static Map<String, OSXRestrictionApplication> getAllIOSApps() {
        String filePath = ServerUtils.getPathOfFile("WEB-INF/xml/iOSConfigurationProfileApps.xml");
        return getAllIOSApps(filePath);
    }

    // Reads the whole file into one string with line breaks dropped, parses it as DefaultData and
    // turns each entry of its whitelist list into an application keyed by bundle ID. Entries with
    // a null or empty bundle ID are skipped, and a later entry with the same ID replaces an
    // earlier one. If the file cannot be opened or read, the shared map is returned as it stands,
    // which is empty on a first call.
    public static Map<String, OSXRestrictionApplication> getAllIOSApps(String filePath) {
        StringBuffer sb = new StringBuffer();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(filePath));
            String lin;
            while ((lin = in.readLine()) != null) {
                sb.append(lin);
            }
        } catch (Exception e) {
            return appMap;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // A failure while closing is only logged; the contents already read are still
                // parsed.
                jamfLog.error("Error importing application list");
                jamfLog.debug("Restriction list import", e);
            }
        }

        String contents = sb.toString();

        DefaultData fileData = new DefaultData(contents);
        List<DefaultData> applications = (List<DefaultData>) fileData.get("whitelist");
        for (DefaultData applicationsData : applications) {
            OSXRestrictionApplication app = new OSXRestrictionApplication();
            app.parseXML(applicationsData);
            if (app.getBundleID() != null && !app.getBundleID().equals("")) {
                appMap.put(app.getBundleID(), app);
            }

        }
        // Callers receive the shared appMap itself, so changes they make to it affect later calls.
        return appMap;
    }

}
