/**
 * The XML beans of client communication: every bean is read and written through its fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
