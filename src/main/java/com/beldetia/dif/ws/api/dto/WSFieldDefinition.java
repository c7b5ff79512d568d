/*
 * JAXB-mapped description of one field: its name, its type and whether it is the ID field.
 * Equality and hashing both cover all three fields, so equal instances behave as the same key in
 * sets and maps.
 */
package com.beldetia.dif.ws.api.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.Objects;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "fieldDefinition")
public final class WSFieldDefinition implements Serializable {

    /**
     * The type field below is a plain String, so nothing in this class ties its value to these
     * constants.
     */
    public enum FIELD_TYPE {

        INTEGER,
        TEXT,
        FLOAT,
        BOOLEAN,
        DATE,
        DATETIME,
        BINARY;
    }

    @XmlElement
    private String name;

    @XmlElement
    private String type;
    
    @XmlElement
    private boolean isID;

    /**
     * JAXB needs a no-argument constructor to unmarshal, and the fields stay null or false until
     * it fills them.
     */
    public WSFieldDefinition() {
    }
    
    public WSFieldDefinition(String name, String type, boolean isID) {
        this.name = name;
        this.type = type;
        this.isID = isID;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isID() {
        return isID;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type, isID);
    }

    /**
     * This compares with getClass rather than instanceof, and because the class is final both give
     * the same result.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final WSFieldDefinition other = (WSFieldDefinition) obj;
        return Objects.equals(this.name, other.name)
                && Objects.equals(this.type, other.type)
                && this.isID == other.isID;
    }
}
