/*
 * JAXB-mapped DTO for a web service field, stored as the webServiceField element, that adds a
 * WSFieldDefinition to the common field data. The copy constructor and getClone both produce a new
 * instance holding the same definition object. getAsXml marshals the DTO through InfoUtils.
 */
package com.beldetia.dif.ws.impl.entity.dto;

import com.beldetia.dif.ws.api.dto.WSFieldDefinition;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.PropInfo;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "webServiceField")
@XmlAccessorType(XmlAccessType.FIELD)
public final class WSFieldInfo extends AbstractFieldInfo<WSFieldInfo> {

    /**
     * Written as a nested fieldDefinition element; it stays null after the no-argument constructor
     * until JAXB fills it from XML.
     */
    @XmlElement(name = "fieldDefinition")
    private WSFieldDefinition fieldDefinition;

    public WSFieldInfo() {
    }

    public WSFieldInfo(String id, String name, String type, Required r, String desc, List<PropInfo> props, String owner, int sharing, WSFieldDefinition def) {
        super(id, name, type, r, desc, props, owner, sharing);
        this.fieldDefinition = def;
    }

    public WSFieldInfo(WSFieldInfo orig) {
        // The definition object is shared with the original, not copied.
        this(orig.id, orig.name, orig.type, orig.required, orig.description, orig.props, orig.owner, orig.sharing, orig.fieldDefinition);
    }

    public WSFieldDefinition getFieldDefinition() {
        return this.fieldDefinition;
    }

    @Override
    public WSFieldInfo getClone() {
        return new WSFieldInfo(this);
    }

    public String getAsXml() {
        return InfoUtils.marshall(this);
    }

}
