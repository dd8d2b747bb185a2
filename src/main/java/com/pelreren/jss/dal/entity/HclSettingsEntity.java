/*
 * Maps one row of the hcl_settings table, holding settings per jsamId: an enabled flag, name,
 * version, port, address lists as strings, commands, inventory field numbers, a bundle version and
 * an HclStatus stored through HclStatusConverterJson. equals and hashCode rest on jsamId alone, so
 * two rows with the same jsamId are equal whatever their other values or database ids. A fresh
 * instance starts with version set to UNASSIGNED_VERSION_NUMBER and every other field null or
 * false.
 */
package com.pelreren.jss.dal.entity;

import com.google.common.base.Preconditions;
import com.pelreren.jss.core.objects.HclStatus;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.lang3.builder.ToStringBuilder;

@Entity
@Table(name = "hcl_settings")
public class HclSettingsEntity extends AbstractEntity
{

    private static final long serialVersionUID = 410355868340694312L;

    /**
     * The marker value -1 is the initial version of every new instance until a caller sets a real
     * one.
     */
    public static final Integer UNASSIGNED_VERSION_NUMBER = -1;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "hcl_id")
    private Integer id;

    @Column(name = "jsam_id")
    private Integer jsamId;

    @Column(name = "enabled")
    private boolean enabled;

    @Column(name = "name")
    private String name;

    /**
     * Because version starts at UNASSIGNED_VERSION_NUMBER, getVersion returns -1 rather than null
     * on an entity that was never given a version, and loading a row overwrites it with the stored
     * value.
     */
    @Column(name = "version")
    private Integer version = UNASSIGNED_VERSION_NUMBER;

    @Column(name = "port")
    private Integer port;

    @Column(name = "single_ips")
    private String singleIps;

    @Column(name = "range_ips")
    private String rangeIps;

    @Column(name = "hcl_commands")
    private String hclCommands;

    @Column(name = "device_inventory_field")
    private Integer deviceInventoryField;

    @Column(name = "hcl_field_type")
    private Integer hclFieldType;

    @Column(name = "bundle_version")
    private String bundleVersion;

    /**
     * HclStatusConverterJson produces and parses the column text, binding AbstractConverterJson to
     * HclStatus.
     */
    @Column(name = "hcl_status")
    @Convert(converter = HclStatusConverterJson.class)
    private HclStatus hclStatus;

    public HclSettingsEntity()
    {
    }

    /**
     * Preconditions.checkNotNull throws NullPointerException for a null jsamId, so this
     * constructor always yields an entity with a key for equals, while the no-argument constructor
     * leaves jsamId null until it is set.
     */
    public HclSettingsEntity(Integer jsamId)
    {
        this.jsamId = Preconditions.checkNotNull(jsamId);
    }

    /**
     * Objects.hash wraps jsamId in a one-element array, giving 31 + jsamId.hashCode(), so jsamId 5
     * hashes to 36 and a null jsamId hashes to 31.
     */
    @Override
    public int hashCode()
    {
        // must agree with equals, which only compares jsamId
        return Objects.hash(jsamId);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;

        HclSettingsEntity other = (HclSettingsEntity) obj;

        // Objects.equals treats two nulls as equal, so two instances with a null jsamId, such as
        // ones from the no-argument constructor, are equal here.
        return Objects.equals(jsamId, other.jsamId);
    }

    @Override
    public String toString()
    {
        // The name field is printed under the label displayName.
        return new ToStringBuilder(this).append("id", id).append("jsamId", jsamId)
                .append("enabled", enabled).append("displayName", name)
                .append("version", version).append("singleIps", singleIps)
                .append("rangeIps", rangeIps).append("port", port)
                .append("hclCommands", hclCommands)
                .append("deviceInventoryField", deviceInventoryField)
                .append("hclFieldType", hclFieldType).append("bundleVersion", bundleVersion)
                .append("hclStatus", hclStatus).toString();
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public Integer getJsamId()
    {
        return jsamId;
    }

    /**
     * Changing jsamId changes equals and hashCode, so an instance held in a HashSet or used as a
     * HashMap key must be removed before the change and added back after it.
     */
    public void setJsamId(Integer jsamId)
    {
        this.jsamId = jsamId;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Integer getVersion()
    {
        return version;
    }

    public void setVersion(Integer version)
    {
        this.version = version;
    }

    public String getSingleIps()
    {
        return singleIps;
    }

    public void setSingleIps(String singleIps)
    {
        this.singleIps = singleIps;
    }

    public String getRangeIps()
    {
        return rangeIps;
    }

    public void setRangeIps(String rangeIps)
    {
        this.rangeIps = rangeIps;
    }

    public Integer getPort()
    {
        return port;
    }

    public void setPort(Integer port)
    {
        this.port = port;
    }

    public String getHclCommands()
    {
        return hclCommands;
    }

    public void setHclCommands(String hclCommands)
    {
        this.hclCommands = hclCommands;
    }

    public Integer getDeviceInventoryField()
    {
        return deviceInventoryField;
    }

    public void setDeviceInventoryField(Integer deviceInventoryField)
    {
        this.deviceInventoryField = deviceInventoryField;
    }

    public Integer getHclFieldType()
    {
        return hclFieldType;
    }

    public void setHclFieldType(Integer hclFieldType)
    {
        this.hclFieldType = hclFieldType;
    }

    public String getBundleVersion()
    {
        return bundleVersion;
    }

    public void setBundleVersion(String bundleVersion)
    {
        this.bundleVersion = bundleVersion;
    }

    public HclStatus getHclStatus()
    {
        return hclStatus;
    }

    public void setHclStatus(HclStatus hclStatus)
    {
        this.hclStatus = hclStatus;
    }
}
