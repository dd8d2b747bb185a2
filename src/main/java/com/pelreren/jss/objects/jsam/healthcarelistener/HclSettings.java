/*
 * Holds one JSAM's healthcare listener configuration as a CRUDObject: enabled flag, name, port,
 * version, allowed single IPs and IP ranges, ADT commands, a device inventory field with its type,
 * bundle version and last reported status. The create, read, update and delete overrides hand the
 * object to HclSettingsHelper, which maps it to core and entity forms and persists it. The helper
 * is looked up lazily through SpringBridge. The list setters copy their input and the list getters
 * return read-only views, so callers change a list only by building a new one and setting it, as
 * HclSettingsHTMLResponse does for ADT commands.
 */
package com.pelreren.jss.objects.jsam.healthcarelistener;

import com.pelreren.jss.core.objects.HclCommand;
import com.pelreren.jss.core.objects.HclFieldType;
import com.pelreren.jss.core.objects.HclStatus;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.jsam.Jsam;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceExtensionAttribute;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * HclSettings class to persist in database.
 */
public class HclSettings extends CRUDObject implements Cloneable {

	protected static final org.apache.log4j.Logger jamfLog = org.apache.log4j.Logger.getLogger(HclSettings.class);

    /**
     * Null until the first CRUD call; filled by getHclSettingsHelper and then reused.
     */
    private HclSettingsHelper hclSettingsHelper  = null;

    private int id;
    private Integer jsamId;

    private boolean enabled;
    private String name;
    /**
     * Set to 1 when HclSettingsHelper creates the record and raised by one on each update.
     * HclJsamCommandGenerator pushes the settings whenever the remote instance reports a different
     * value.
     */
    private Integer version;
    private Integer port;
    private List<String> singleIps = new ArrayList<>();
    private List<Pair<String, String>> rangeIps = new ArrayList<>();
    private List<HclCommand> hclCommands = new ArrayList<>();
    /**
     * Holds either a UserAndLocationColumn value or a MobileDeviceExtensionAttribute ID;
     * hclFieldType tells which of the two it is.
     */
    private Integer deviceInventoryField;
    private HclFieldType hclFieldType;
    private String bundleVersion;
    private HclStatus hclStatus;


    public HclSettings() {
        init();
    }

    /**
     * Runs from the constructor, so every instance carries the JSAM privileges and display names.
     * This includes the prototype that HclSettingsHelper passes to its super constructor.
     */
    @Override
    protected void init() {
        setInheritPrivilegesFromObject(new Jsam());
        humanReadableName = "Healthcare Setting";
        humanReadableNamePlural = "Healthcare Settings";
        apiResourceName = "Healthcare Settings";
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setID(int ID) {
        id = ID;
    }

    @Override
    public void setName(String Name) {
        this.name = Name;
    }

    @Override
    public boolean create(Account Account) {
        return getHclSettingsHelper().create(this,Account);
    }

    @Override
    public CRUDObject read(Account Account) {
        return getHclSettingsHelper().read(this.getID(), Account);
    }

    @Override
    public boolean update(Account Account) {
       return getHclSettingsHelper().update(this,Account);

    }

    @Override
    public boolean delete(Account Account) {
        return getHclSettingsHelper().delete(this,Account);
    }

    /**
     * Fixed object type ID. HclSettingsHelper passes it together with the record ID when clearing
     * and saving HCL_ERROR notifications for this record.
     */
    @Override
    public int getObjectID() {
        return 401;
    }

    @Override
    public String getObjectDescription(boolean verbose) {
        return null;
    }


    /**
     * Reads and writes the same field as getID and setID, under the bean-style name.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getJsamId() {
        return jsamId;
    }

    public void setJsamId(Integer jsamId) {
        this.jsamId = jsamId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public List<String> getSingleIps() {
        return Collections.unmodifiableList(singleIps);
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach this object. A
     * null argument throws NullPointerException from the ArrayList constructor.
     */
    public void setSingleIps(List<String> singleIps) {
        this.singleIps = new ArrayList<>(singleIps);
    }

    public List<Pair<String, String>> getRangeIps() {
        return Collections.unmodifiableList(rangeIps);
    }

    public void setRangeIps(List<Pair<String, String>> rangeIps) {
        this.rangeIps = new ArrayList<>(rangeIps);
    }

    public List<HclCommand> getHclCommands() {
        return Collections.unmodifiableList(hclCommands);
    }

    public void setHclCommands(List<HclCommand> hclCommands) {
        this.hclCommands = new ArrayList<>(hclCommands);
    }

    public Integer getDeviceInventoryField() {
        return deviceInventoryField;
    }

    public void setDeviceInventoryField(Integer deviceInventoryField) {
        this.deviceInventoryField = deviceInventoryField;
    }

    public HclFieldType getHclFieldType() {
        return hclFieldType;
    }

    public void setHclFieldType(HclFieldType hclFieldType) {
        this.hclFieldType = hclFieldType;
    }

    /**
     * Instances are made with new rather than by Spring, so the helper is fetched from the Spring
     * context on first use and cached in the field.
     */
    private HclSettingsHelper getHclSettingsHelper() {

        if(hclSettingsHelper == null)
        {
            hclSettingsHelper = SpringBridge.beans().getHclSettingsHelper();
        }

        return hclSettingsHelper;
    }

    public String getBundleVersion() {
        return bundleVersion;
    }

    public void setBundleVersion(String bundleVersion) {
        this.bundleVersion = bundleVersion;
    }

    public HclStatus getHclStatus() {
        return hclStatus;
    }

    public void setHclStatus(HclStatus hclStatus) {
        this.hclStatus = hclStatus;
    }

    /**
     * Stores the column's value and marks the field as Location. The extension-attribute variant
     * below stores the attribute ID instead, so both kinds share deviceInventoryField and differ
     * only by hclFieldType.
     */
    public void setLocationField(UserAndLocationColumn userField) {
        setDeviceInventoryField(userField.getValue());
        setHclFieldType(HclFieldType.Location);
    }

    public void setExtensionAttributeField(MobileDeviceExtensionAttribute attrib) {
        setDeviceInventoryField(attrib.getID());
        setHclFieldType(HclFieldType.ExtensionAttribute);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
