package com.pelreren.jss.objects.mobiledevice;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objectmanagement.CRUDObjectHashCriteria;
import com.pelreren.jss.objectmanagement.CRUDObjectRequest;
import com.pelreren.jss.objectmanagement.CRUDObjectSelector;
import com.pelreren.jss.objectmanagement.ObjectManager;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.android.AndroidHelper;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.jsam.healthcarelistener.UserAndLocationColumn;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.utils.SQLUtils;
import com.pelreren.jss.utils.StringUtils;
import java.net.URLDecoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;

@DependsOn({AndroidHelper.class, MobileIOSDeviceHelper.class, AppleTVHelper.class})
public abstract class MobileDeviceHelper<T extends MobileDevice> extends CRUDHelper<T>
{
    private final static Logger jamfLog = Logger.getLogger(MobileDeviceHelper.class);
    // This is static and therefore shared by every subclass, so Android, iOS and Apple TV helpers
    // all use one cache of MobileDevice objects.
    protected final static ObjectManager<MobileDevice> objectManager = new ObjectManager<>(0, getHashMaps());

    /**
     * Finds the MobileDeviceShell object with the specified serial number. Null is returned if no matching object
     * is found.
     */
    public MobileDeviceShell getMobileDeviceBySerialNumber(String serialNumber)
    {
        // Catch no serial number
        if (StringUtils.isNotEmpty(serialNumber))
        {
            CRUDObjectSelector<MobileDevice> selectSerialNumber = new CRUDObjectSelector<MobileDevice>()
            {
                public boolean matches(MobileDevice object)
                {
                    return object.getSerialNumber().equals(serialNumber);
                }

                @Override
                public CRUDObjectHashCriteria<MobileDevice> getHashCriteria()
                {
                    return MobileDeviceHashCriteria.HASH_BY_SERIAL_NUMBER;
                }

                public int getHashKey()
                {
                    return serialNumber.hashCode();
                }
            };

            CRUDObjectRequest<MobileDevice> requestSerialNumber = new CRUDObjectRequest<MobileDevice>()
            {
                public MobileDevice requestObject()
                {
                    PreparedStatement ps = null;
                    ResultSet rs = null;
                    MobileDevice shell = null;
                    int buildingId = -1;
                    int departmentId = -1;
                    try
                    {
                        String sqlString = getMobileDeviceJoinedQuery() + " WHERE mobile_devices.serial_number = ?";
                        ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                        ps.setString(1, serialNumber);
                        rs = DataSource.executeQuery(ps);
                        if (rs.next())
                        {
                            shell = createDevice(rs);
                            shell.addDetails(rs);
                            buildingId = getBuildingIdFromResultSet(rs);
                            departmentId = getDepartmentIdFromResultSet(rs);
                        }
                    }
                    catch (Exception e)
                    {
                        // A failed query is logged and swallowed, so the caller sees the same null
                        // as for an unknown serial number.
                        jamfLog.error("Error looking up mobile device by name \"" + serialNumber + "\"", e);
                    }
                    finally
                    {
                        DataSource.closeResultSet(ps, rs);
                    }
                    // Runs after the finally block so building and department are filled in only
                    // once the result set is closed. shell is still null here when no row matched
                    // or the query failed, and -1 stands for "no building" or "no department".
                    populateBuildingAndDepartment(shell, buildingId, departmentId);
                    return shell;
                }
            };

            // The selector's hash criteria and key let the object manager look for a cached device
            // first; requestSerialNumber runs only when nothing cached matches. The key must be
            // built from the same string matches() compares, or a cached entry is never found.
            return objectManager.getItem(selectSerialNumber, requestSerialNumber);
        }
        return null;
    }

    /**
     * Gets devices based on the serial number, keyed by serial number.
     */
    public Map<String, MobileDeviceShell> getMobileDevicesBySerialNumber(final Collection<String> serialNumbers)
    {
        Map<String, MobileDeviceShell> output = new HashMap<>();

        // Encode
        final Collection<String> encodedSerialNumbers = SQLUtils.encodeSql(serialNumbers);

        // An empty IN list would not be valid SQL, so an empty or null collection returns the
        // empty map without touching the database.
        if(encodedSerialNumbers == null || encodedSerialNumbers.isEmpty())
        {
            return output;
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        Map<Integer, Integer> shellBuildingIds = new HashMap<>();
        Map<Integer, Integer> shellDepartmentIds = new HashMap<>();
        try
        {
            // The serial numbers go straight into the SQL text as an IN list rather than as bound
            // parameters, so they must first pass through SQLUtils.encodeSql above. The statement
            // then has no parameters to set.
            String sqlString = getMobileDeviceJoinedQuery() + " WHERE mobile_devices.serial_number IN " + SQLUtils.generateInClause(encodedSerialNumbers);
            ps = DataSource.prepareStatementForExecuteQuery(sqlString);
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                MobileDevice shell = createDevice(rs);
                shell.addDetails(rs);

                // Keyed by the serial number stored on the device, not by the input string. A
                // caller looking up a string that was changed by encoding or differs in case may
                // not find its entry.
                output.put(shell.getSerialNumber(), shell);

                // Building and department
                int mobileDeviceId = getMobileDeviceIdFromResultSet(rs);
                // Building and department IDs are gathered per device ID and applied in one pass
                // after the result set is closed. If the query fails partway, only the rows read
                // so far are returned.
                shellBuildingIds.put(mobileDeviceId, getBuildingIdFromResultSet(rs));
                shellDepartmentIds.put(mobileDeviceId, getDepartmentIdFromResultSet(rs));
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error looking up mobile devices by serial numbers", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        populateBuildingAndDepartment(output.values(), shellBuildingIds, shellDepartmentIds);

        return output;

    }

    public List<Integer> getMobileDeviceIdsForExtensionAttributeValue(String value, Integer extAttrId)
    {
        final List<Integer> devices = new ArrayList<>();

        // An empty or null value returns an empty list without querying the database. Results are
        // gathered into the outer list, which the method returns whether or not the select
        // succeeds.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(value))
        {
            DataSource.runSelect("SELECT mdd.mobile_device_id FROM " +
                            "mobile_devices_denormalized mdd " +
                            "JOIN mobile_device_extension_attribute_values mdeav ON mdeav.report_id = mdd.last_report_id " +
                            "WHERE mdeav.value_on_client = ? AND mdeav.mobile_device_extension_attribute_id = ?",
                    jamfLog,
                    new RsFunction<List<Integer>>()
                    {
                        @Override
                        public List<Integer> apply(ResultSet rs) throws SQLException
                        {
                            // The null check lets a failed select hand over no result set and
                            // still return the empty list.
                            if(rs != null)
                            {
                                while(rs.next())
                                {
                                    devices.add(rs.getInt("mobile_device_id"));
                                }
                            }
                            return devices;
                        }
                    },
                    value,
                    extAttrId);

        }

        return devices;
    }

    /**
     * Returns the IDs of mobile devices whose value in the given location column matches the value
     */
    public List<Integer> getMobileDeviceIdForGeneralLocation(UserAndLocationColumn column, String value)
    {
        final List<Integer> devices = new ArrayList<>();

        if(org.apache.commons.lang3.StringUtils.isNotEmpty(value))
        {
            // The column name is joined into the SQL text and only the value is bound. The column
            // must therefore come from UserAndLocationColumn, never from user input.
            DataSource.runSelect("SELECT mobile_device_id FROM mobile_devices_denormalized WHERE " + column.getColumn() + " = ?",
                    jamfLog,
                    new RsFunction<List<Integer>>()
                    {
                        @Override
                        public List<Integer> apply(ResultSet rs) throws SQLException
                        {
                            if(rs != null)
                            {
                                while(rs.next())
                                {
                                    devices.add(rs.getInt("mobile_device_id"));
                                }
                            }
                            return devices;
                        }
                    },
                    value);
        }

        return devices;
    }

    /**
     * Finds the mobile device with the given Wi-Fi MAC address, or failing that the given Bluetooth MAC address.
     * Null is returned if the address is invalid or no device matches.
     */
    public MobileDeviceShell getMobileDeviceByMACAddress(final String macAddress)
    {
        // Catch no MAC address
        if (StringUtils.isNotBlank(macAddress))
        {
            // A blank address and a malformed one both return null. Only a valid address reaches
            // the cache lookup and the database.
            if (!StringUtils.isValidMACAddress(macAddress))
                return null;

            // The database is searched for three spellings of the address: the normalised form,
            // the raw input, and the URL-decoded normalised form. This matches rows stored in any
            // of these shapes.
            final String unformattedMacAddress = macAddress;
            final String formattedMacAddress = StringUtils.formatMACAddress(macAddress);

            final String urlDecodedMacAddress = getURLDecodedMacAddress(macAddress);
            CRUDObjectSelector<MobileDevice> selectWIFIMac = new CRUDObjectSelector<MobileDevice>()
            {
                @Override
                public boolean matches(MobileDevice mobileDevice)
                {
                    // The cache matches only the formatted spelling. A device stored under another
                    // spelling is found by the query, but it is not matched in the cache by this
                    // selector.
                    return mobileDevice.getWifiMacAddress().equals(formattedMacAddress);
                }

                @Override
                public CRUDObjectHashCriteria<MobileDevice> getHashCriteria()
                {
                    return MobileDeviceHashCriteria.HASH_BY_WIFI_MAC;
                }

                @Override
                public int getHashKey()
                {
                    return formattedMacAddress.hashCode();
                }
            };
            CRUDObjectRequest<MobileDevice> requestWIFIMac = new CRUDObjectRequest<MobileDevice>()
            {
                @Override
                public MobileDevice requestObject()
                {
                    PreparedStatement ps = null;
                    ResultSet rs = null;
                    MobileDevice shell = null;
                    int buildingId = -1;
                    int departmentId = -1;
                    try
                    {
                        String sqlString = getMobileDeviceJoinedQuery()
                                + " WHERE mobile_devices.wifi_mac_address = ? OR mobile_devices.wifi_mac_address = ? OR mobile_devices.wifi_mac_address = ?";
                        ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                        ps.setString(1, formattedMacAddress);
                        ps.setString(2, unformattedMacAddress);
                        ps.setString(3, urlDecodedMacAddress);

                        rs = DataSource.executeQuery(ps);
                        if (rs.next())
                        {
                            shell = createDevice(rs);
                            shell.addDetails(rs);
                            buildingId = getBuildingIdFromResultSet(rs);
                            departmentId = getDepartmentIdFromResultSet(rs);
                        }
                    }
                    catch (Exception e)
                    {
                        jamfLog.error("Error looking up mobile device by mac address \"" + formattedMacAddress + "\"", e);
                    }
                    finally
                    {
                        DataSource.closeResultSet(ps, rs);
                    }
                    populateBuildingAndDepartment(shell, buildingId, departmentId);
                    return shell;
                }
            };

            // The Wi-Fi MAC is tried first. The Bluetooth MAC is searched only if no device has
            // this address as its Wi-Fi MAC, so a Wi-Fi match always wins.
            MobileDevice device = objectManager.getItem(selectWIFIMac, requestWIFIMac);
            if (device == null)
            {
                CRUDObjectSelector<MobileDevice> selectBluetoothMac = new CRUDObjectSelector<MobileDevice>()
                {
                    @Override
                    public boolean matches(MobileDevice mobileDevice)
                    {
                        return mobileDevice.getBluetoothMacAddress().equals(formattedMacAddress);
                    }

                    @Override
                    public CRUDObjectHashCriteria<MobileDevice> getHashCriteria()
                    {
                        return MobileDeviceHashCriteria.HASH_BY_BLUETOOTH_MAC;
                    }

                    @Override
                    public int getHashKey()
                    {
                        return formattedMacAddress.hashCode();
                    }
                };
                CRUDObjectRequest<MobileDevice> requestBluetoothMac = new CRUDObjectRequest<MobileDevice>()
                {
                    @Override
                    public MobileDevice requestObject()
                    {
                        PreparedStatement ps = null;
                        ResultSet rs = null;
                        MobileDevice shell = null;
                        int buildingId = -1;
                        int departmentId = -1;
                        try
                        {
                            String sqlString = getMobileDeviceJoinedQuery()
                                    + " WHERE mobile_devices.bluetooth_mac_address = ? OR mobile_devices.bluetooth_mac_address = ? OR mobile_devices.bluetooth_mac_address = ?";
                            ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                            ps.setString(1, formattedMacAddress);
                            ps.setString(2, unformattedMacAddress);
                            ps.setString(3, urlDecodedMacAddress);
                            rs = DataSource.executeQuery(ps);
                            if (rs.next())
                            {
                                shell = createDevice(rs);
                                shell.addDetails(rs);
                                buildingId = getBuildingIdFromResultSet(rs);
                                departmentId = getDepartmentIdFromResultSet(rs);
                            }
                        }
                        catch (Exception e)
                        {
                            jamfLog.error("Error looking up mobile device by mac address \"" + formattedMacAddress + "\"", e);
                        }
                        finally
                        {
                            DataSource.closeResultSet(ps, rs);
                        }
                        populateBuildingAndDepartment(shell, buildingId, departmentId);
                        return shell;
                    }
                };

                device = objectManager.getItem(selectBluetoothMac, requestBluetoothMac);
            }

            return device;
        }
        return null;
    }

    private String getURLDecodedMacAddress(final String origMacAddress)
    {
        String macAddress = "";

        // If the mac address comes in as something other than xx:xx:xx:xx:xx:xx
        // it might be escaped and we might have a match.
        try
        {
            // A percent-escaped address, such as one with %3A in place of each colon, decodes to a
            // colon-separated form and is then normalised. If decoding or formatting throws, the
            // empty string is returned and only logged at debug level, so the third query
            // parameter matches nothing useful.
            macAddress = StringUtils.formatMACAddress(URLDecoder.decode(origMacAddress, "UTF-8").trim());
        }
        catch (Exception e)
        {
            jamfLog.debug(e, e);
        }

        return macAddress;

    }

    public MobileDevice getMobileDeviceByUDID(String UUID)
    {
        // Catch no UDID
        if (StringUtils.isNotBlank(UUID))
        {
            final String finalUUID = UUID;

            CRUDObjectSelector<MobileDevice> selectUDID = new CRUDObjectSelector<MobileDevice>()
            {
                public boolean matches(MobileDevice object)
                {
                    // The cache compares the UDID without regard to case, but the hash key below
                    // uses the case-sensitive hashCode. A cached device can therefore be found
                    // only when the case matches as well.
                    return object.getUDID().equalsIgnoreCase(finalUUID);
                }

                @Override
                public CRUDObjectHashCriteria<MobileDevice> getHashCriteria()
                {
                    return MobileDeviceHashCriteria.HASH_BY_UUID;
                }

                @Override
                public int getHashKey()
                {
                    return finalUUID.hashCode();
                }
            };
            CRUDObjectRequest<MobileDevice> lookupUDID = new CRUDObjectRequest<MobileDevice>()
            {
                @Override
                public MobileDevice requestObject()
                {
                    PreparedStatement ps = null;
                    ResultSet rs = null;
                    MobileDevice shell = null;
                    int buildingId = -1;
                    int departmentId = -1;
                    try
                    {
                        // The SQL comparison follows the database collation, which may treat case
                        // differently from the cache matcher above.
                        String sqlString = getMobileDeviceJoinedQuery() + " WHERE mobile_devices.udid = ?";
                        ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                        ps.setString(1, finalUUID);
                        rs = DataSource.executeQuery(ps);
                        if (rs.next())
                        {
                            shell = createDevice(rs);
                            shell.addDetails(rs);
                            buildingId = getBuildingIdFromResultSet(rs);
                            departmentId = getDepartmentIdFromResultSet(rs);

                        }
                    }
                    catch (Exception e)
                    {
                        jamfLog.error("Error looking up mobile device by udid \"" + finalUUID + "\"", e);
                    }
                    finally
                    {
                        DataSource.closeResultSet(ps, rs);
                    }
                    populateBuildingAndDepartment(shell, buildingId, departmentId);
                    return shell;
                }
            };
            return objectManager.getItem(selectUDID, lookupUDID);
        }
        return null;
    }

    /**
     * Find a mobile device's ID based on its APNS token.
     */
    public int getIDByAPNSToken(final String token)
    {
        // Catch no token
        if (StringUtils.isNotBlank(token))
        {
            CRUDObjectSelector<MobileDevice> selectAPN = new CRUDObjectSelector<MobileDevice>()
            {
                public boolean matches(MobileDevice object)
                {
                    return object.getPushToken().equals(token);
                }

                @Override
                public CRUDObjectHashCriteria<MobileDevice> getHashCriteria()
                {
                    return MobileDeviceHashCriteria.HASH_BY_APNS_TOKEN;
                }

                @Override
                public int getHashKey()
                {
                    return token.hashCode();
                }
            };

            CRUDObjectRequest<MobileDevice> lookupAPN = new CRUDObjectRequest<MobileDevice>()
            {
                @Override
                public MobileDevice requestObject()
                {
                    int id = -1;
                    PreparedStatement ps = null;
                    ResultSet rs = null;
                    try
                    {
                        // Only the ID is read here. The full device is then loaded through
                        // getMobileDeviceByID, so the returned object comes from that lookup and
                        // its own caching.
                        String sqlString = "SELECT mobile_device_id FROM mobile_devices WHERE apn_token = ?";
                        ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                        ps.setString(1, token);
                        rs = DataSource.executeQuery(ps);
                        if (rs.next())
                        {
                            id = rs.getInt("mobile_device_id");
                        }
                    }
                    catch (Exception e)
                    {
                        jamfLog.error("Exception: getIDByAPNSToken:", e);
                    }
                    finally
                    {
                        DataSource.closeResultSet(ps, rs);
                    }
                    if (id != -1)
                    {
                        return getMobileDeviceByID(id);
                    }
                    else
                    {
                        return null;
                    }
                }
            };
            // Returns the device's ID, or -1 for a blank token, an unknown token, or a failed
            // query.
            MobileDevice item = objectManager.getItem(selectAPN, lookupAPN);
            if (item != null)
            {
                return item.getID();
            }
        }
        return -1;
    }

    /**
     * Returns computer object that this device was synced with.
     */
    public static ComputerShell getSyncedToComputer(MobileDevice device)
    {
        return ComputerHelper.getComputerByID(device.getComputerID());
    }

    public static List<MobileDeviceExtensionAttribute> getExtensionAttributeValues(final MobileDeviceShell mobileDevice)
    {
        return getExtensionAttributeValues(mobileDevice, -1);
    }

    public static List<MobileDeviceExtensionAttribute> getExtensionAttributeValues(final MobileDeviceShell mobileDevice, int type)
    {
        List<MobileDeviceExtensionAttribute> attributes;
        // A type of -1 means all extension attributes; any other value keeps only attributes of
        // that type.
        if (type == -1)
        {
            // The list is copied so that setting values on it does not add to or reorder the
            // collection the helper returns. Attributes with no stored value keep whatever value
            // they already had.
            attributes = new ArrayList<MobileDeviceExtensionAttribute>(MobileDeviceExtensionAttributeHelper.getMobileDeviceExtensionAttributes());
        }
        else
        {
            attributes = new ArrayList<MobileDeviceExtensionAttribute>(MobileDeviceExtensionAttributeHelper.getMobileDeviceExtensionAttributes(type));
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String sql = "SELECT * FROM mobile_device_extension_attribute_values " + "WHERE report_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, mobileDevice.getReportID());
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                int attributeID = rs.getInt("mobile_device_extension_attribute_id");
                // Several attributes can share one ID, and each is updated. A row whose attribute
                // is not in the list, for instance one of another type, is ignored.
                for (MobileDeviceExtensionAttribute attribute : attributes)
                {
                    if (attribute.getID() == attributeID)
                    {
                        attribute.setValueOnClient(rs.getString("value_on_client"));
                    }
                }
            }
        }
        catch (SQLException e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return attributes;
    }

    /**
     * Lookup all of the extension attribute values for the given mobile devices.
     */
    public static void lookupExtensionAttributesForMobileDevices(List<MobileDevice> mobileDevices)
    {
        Map<Integer, MobileDevice> mobileDevicesByReportID = getMobileDevicesByReportID(mobileDevices);

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // Report IDs are integers built into the IN list, so no encoding is needed. An empty
            // device list becomes (-1), which keeps the SQL valid and matches no reports.
            final String STATEMENT_SELECT_ALL = "SELECT * FROM mobile_device_extension_attribute_values WHERE report_id IN " + getReportIDsForInQuery(mobileDevices);
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                int id = rs.getInt("report_id");
                if (mobileDevicesByReportID.containsKey(id))
                {
                    mobileDevicesByReportID.get(id).setExtensionAttributeValueOnClient(rs);
                }
            }
            // The result set is closed here and again in the finally block. This relies on
            // closeResultSet tolerating a second close.
            DataSource.closeResultSet(ps, rs);
        }
        catch (Exception e)
        {
            jamfLog.error("Error looking up mobile device extension attributes record - " + e.toString(), e);
            jamfLog.debug("Exception", e);
        }
        finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    public static Map<Integer, MobileDevice> getMobileDevicesByReportID(List<MobileDevice> mobileDevices)
    {
        Map<Integer, MobileDevice> mobileDevicesByReportID = new HashMap<Integer, MobileDevice>();
        for (MobileDevice md : mobileDevices)
        {
            // If two devices share a report ID, the later one in the list replaces the earlier,
            // and only it receives the attribute values.
            mobileDevicesByReportID.put(md.getReportID(), md);
        }
        return mobileDevicesByReportID;
    }

    public static String getReportIDsForInQuery(List<MobileDevice> mobileDevices)
    {
        if (mobileDevices.isEmpty())
        {
            return "(-1)";
        }
        else
        {
            // Uses List.toString, so IDs 3, 7 and 12 become "[3, 7, 12]", and with the brackets
            // swapped "(3, 7, 12)".
            return getReportIDs(mobileDevices).toString().replace('[', '(').replace(']', ')');
        }
    }

    public static List<Integer> getReportIDs(List<MobileDevice> mobileDevices)
    {
        List<Integer> ids = new ArrayList<Integer>();
        for (MobileDevice o : mobileDevices)
        {
            ids.add(o.getReportID());
        }
        return ids;
    }


    /*
     * Returns true if another mobile device with the same name already exists.
     */
    public static boolean nameExists(MobileDevice mobileDevice)
    {
        MobileDeviceHelper helper = getInstance(mobileDevice);
        MobileDeviceShell existing = helper.getMobileDeviceByName(mobileDevice.getName());
        // A device found with the same name does not count when it is this device, so renaming a
        // device to its own name passes. A new device's ID must differ from every stored ID for
        // this check to hold.
        return (existing != null && existing.getID() != mobileDevice.getID());
    }

    public enum CellularTechnologyOptions
    {
        NONE("None", 0),
        GSM("GSM", 1),
        CDMA("CDMA", 2);

        private String key;
        private int value;

        CellularTechnologyOptions(String key, int value)
        {
            this.key = key;
            this.value = value;
        }


        @Override
        public String toString()
        {
            return this.key;
        }

        public int toValue()
        {
            return this.value;
        }

        /**
         * Returns select options
         *
         * @return SelectOptions
         */
        public static InputField.SelectOptions getOptions()
        {
            InputField.SelectOptions options = new InputField.SelectOptions();

            for (CellularTechnologyOptions o : CellularTechnologyOptions.values())
            {
                // The numeric value is the option's stored value and the label is its key, in
                // declaration order.
                options.addOption(o.toValue(), o.toString());
            }

            return options;
        }

        /**
         * Returns the value of the option whose key matches, or -1 if none does
         *
         * @param compareTo The value to compare against
         * @return int
         */
        public static int getCellularTechnologyValue(final String compareTo)
        {
            int ctv = -1;
            CellularTechnologyOptions[] options = CellularTechnologyOptions.values();
            for (int i = 0; i < options.length; i++)
            {
                // The key is compared without regard to case, so "gsm" gives 1. A null compareTo
                // throws NullPointerException, and an unknown key gives -1.
                if (compareTo.equalsIgnoreCase(options[i].toString()))
                {
                    ctv = options[i].value;
                    break;
                }
            }
            return ctv;
        }
    }
}
