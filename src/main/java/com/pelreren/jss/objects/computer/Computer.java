package com.pelreren.jss.objects.computer;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

/**
 * A managed computer, known here by its ID and name; attachments and FileVault keys point at it.
 */
public class Computer extends CRUDObject implements ManagementShell
{
    /**
     * Validation state of a FileVault 2 individual recovery key, stored by its ID.
     */
    public enum FileVault2ValidStatus
    {
        /**
         * These IDs are what is stored, so keep each constant's ID when adding or reordering.
         * Ordinal order does not matter.
         */
        UNKNOWN(0), VALID(1), INVALID(2), NOT_VERIFIED(3), NOT_APPLICABLE(4);

        private final int id;

        FileVault2ValidStatus(int id)
        {
            this.id = id;
        }

        public int getId()
        {
            return id;
        }

        /**
         * An ID no constant has gives UNKNOWN.
         */
        public static FileVault2ValidStatus findById(int id)
        {
            for (FileVault2ValidStatus status : values())
            {
                if (status.id == id)
                {
                    return status;
                }
            }
            // Stale or unexpected IDs fall back to UNKNOWN, so this method never throws.
            return UNKNOWN;
        }
    }

    /**
     * The ID starts at -1 until set. The string fields start empty, not null.
     */
    private int id = -1;
    private String name = "";
    private String udid = "";
    private String serialNumber = "";
    private String macAddress = "";

    public Computer()
    {
        super();
        // init fills the inherited privilege names and display names.
        init();
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create Computers";
        privilegeRead = "Read Computers";
        privilegeUpdate = "Update Computers";
        privilegeDelete = "Delete Computers";
        humanReadableName = "Computer";
        humanReadableNamePlural = "Computers";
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
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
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

    /** The MAC address of the primary network interface. */
    public String getMacAddress()
    {
        return macAddress;
    }

    public void setMacAddress(String macAddress)
    {
        this.macAddress = macAddress;
    }

    @Override
    public boolean create(Account user)
    {
        return ComputerHelper.getInstance().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        // This returns an object read by ID and leaves this instance unchanged.
        return ComputerHelper.getInstance().read(id, user);
    }

    @Override
    public boolean update(Account user)
    {
        return ComputerHelper.getInstance().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return ComputerHelper.getInstance().delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        // This fixed value is per type. ComputerExtensionAttribute returns a different one.
        return 1;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        // Only the name is described. The serial number, UDID and MAC address are left out.
        desc.addAttribute("Name", name, false);
        return desc.toString();
    }
}
