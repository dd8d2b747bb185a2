/*
 * A mutable holder for one listener's settings: the manager it belongs to, its network binding
 * (port, single IPs and IP ranges), the ADT commands it acts on, the inventory field it matches,
 * and its last reported status. Each field has a plain getter and setter. The boxed numeric fields
 * use null for "not set", while id uses -1.
 */
package com.pelreren.jss.core.objects;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Healthcare Listener settings of one infrastructure manager, as the services hand them out. An id
 * of -1 marks settings that have not been stored.
 */
public class HclSettings
{
    private int id = -1;
    /**
     * Boxed, so null means no infrastructure manager id is set. The id field uses -1 for that
     * instead.
     */
    private Integer jsamId;
    private boolean enabled;
    private String name;
    private Integer version;
    /**
     * Boxed like version, so null stands for a port that is not set rather than 0.
     */
    private Integer port;
    /**
     * The three lists start empty rather than null. Their setters accept any list, including null,
     * which then replaces the empty default.
     */
    private List<String> singleIps = new ArrayList<>();
    /**
     * Each Pair holds two address strings for one range, read through the getLeft and getRight
     * methods of commons-lang3.
     */
    private List<Pair<String, String>> rangeIps = new ArrayList<>();
    /**
     * The ADT events the listener acts on. Nothing here prevents the same command from appearing
     * twice.
     */
    private List<HclCommand> hclCommands = new ArrayList<>();
    /**
     * Read together with hclFieldType, which says which kind of inventory field this number refers
     * to.
     */
    private Integer deviceInventoryField;
    private HclFieldType hclFieldType;
    private String bundleVersion;
    /**
     * The last status the listener reported; null until one is set.
     */
    private HclStatus hclStatus;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public Integer getJsamId()
    {
        return jsamId;
    }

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

    public Integer getPort()
    {
        return port;
    }

    public void setPort(Integer port)
    {
        this.port = port;
    }

    public List<String> getSingleIps()
    {
        return singleIps;
    }

    public void setSingleIps(List<String> singleIps)
    {
        this.singleIps = singleIps;
    }

    public List<Pair<String, String>> getRangeIps()
    {
        return rangeIps;
    }

    public void setRangeIps(List<Pair<String, String>> rangeIps)
    {
        this.rangeIps = rangeIps;
    }

    public List<HclCommand> getHclCommands()
    {
        return hclCommands;
    }

    public void setHclCommands(List<HclCommand> hclCommands)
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

    public HclFieldType getHclFieldType()
    {
        return hclFieldType;
    }

    public void setHclFieldType(HclFieldType hclFieldType)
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
