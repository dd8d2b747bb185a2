package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlValue;

/**
 * The action a healthcare listener names in its request, kept as the text it sent.
 */
public class HCLActionType
{
    @XmlValue
    private String value;

    @Override
    public String toString()
    {
        // Gives the sent text unchanged, so callers compare against it as sent.
        return value;
    }
}
