package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

/**
 * One MAC address reported by a device, as the text of its element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MacAddress
{
    /**
     * The whole text of the element is bound to this field and read as it stands.
     */
    @XmlValue
    protected String value;

    public String getValue()
    {
        return value;
    }
}
