/*
 * A single constant, which JAXB binds to the XML text given in its XmlEnumValue annotation.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlEnumValue;

/**
 * The command an answer names.
 */
public enum CommandType
{
    @XmlEnumValue("com.pelreren.jamf.selfservicevppinvitationsresponse")
    COM_PELREREN_JAMF_SELFSERVICEVPPINVITATIONSRESPONSE
}
