package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The identity a device sends with a request: its UUID and the MAC addresses of its interfaces.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceInformation
{
    /**
     * With field access, JAXB fills the fields directly and does not use the lazy getters.
     */
    protected String uuid;
    @XmlElement(name = "mac_addresses")
    protected MacAddresses macAddresses;

    public String getUuid()
    {
        return uuid;
    }

    /**
     * @return the address list; an empty one when the device sent none
     */
    public MacAddresses getMacAddresses()
    {
        // Created on first read, so marshalling afterwards writes an empty mac_addresses element.
        if (macAddresses == null)
        {
            macAddresses = new MacAddresses();
        }
        return macAddresses;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class MacAddresses
    {
        /**
         * Each address is one mac_address element inside mac_addresses.
         */
        @XmlElement(name = "mac_address")
        protected List<MacAddress> macAddress;

        /**
         * @return the live list of addresses (never null)
         */
        public List<MacAddress> getMacAddress()
        {
            // Callers add addresses through this list.
            if (macAddress == null)
            {
                macAddress = new ArrayList<MacAddress>();
            }
            return macAddress;
        }
    }
}
