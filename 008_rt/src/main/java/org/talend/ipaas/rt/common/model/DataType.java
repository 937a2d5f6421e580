/*
 * Enum of two data kinds; the JAXB annotations write each constant as a string equal to its Java
 * name.
 */
package org.talend.ipaas.rt.common.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DataType")
@XmlEnum(value = String.class)
public enum DataType {
    @XmlEnumValue(value = "REJECTED_ROWS") REJECTED_ROWS,
    @XmlEnumValue(value = "LOG_DATA") LOG_DATA;
}
