/*
 * JAXB-mapped DTO for a web service entity, stored as the webServiceEntity element. It adds one
 * config string to the entity data held by AbstractEntityInfo, and the config is written through
 * CDataXmlAdapter. It can marshal itself to XML through InfoUtils. Cloning passes every
 * constructor value, config included, into a new instance.
 */
package com.beldetia.dif.ws.impl.entity.dto;

import com.google.common.base.MoreObjects;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.CDataXml;
import com.im.ijcs.api.ddl.dto.CDataXmlAdapter;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.ListInfo;
import com.im.ijcs.api.ddl.dto.PropInfo;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.List;

@XmlRootElement(name = "webServiceEntity")
@XmlAccessorType(XmlAccessType.FIELD)
public class WSEntityInfo extends AbstractEntityInfo<WSEntityInfo, WSFieldInfo> implements CDataXml {

    /**
     * With field access, JAXB reads and writes this private field directly, and the adapter
     * controls how the config text appears in the XML.
     */
    @XmlJavaTypeAdapter(value = CDataXmlAdapter.class)
    private String config;

    /**
     * JAXB needs this no-argument constructor to create instances while unmarshalling.
     */
    public WSEntityInfo() {
    }

    public WSEntityInfo(
            String id,
            String name,
            String type,
            String description,
            PrimaryKeyColumnDTO primaryKeyColumn,
            List<PropInfo> props,
            List<WSFieldInfo> fields,
            List<ListInfo> lists,
            String config
    ) {
        super(id, name, type, description, primaryKeyColumn, props, fields, lists);
        this.config = config;
    }

    @Override
    protected WSEntityInfo getClone() {
        // Any field added to this class must also be passed here, or clones lose it.
        return new WSEntityInfo(id, name, type, description, primaryKeyColumn, props, fields, lists, config);
    }

    public String getConfig() {
        return config;
    }

    public String getAsXml() {
        return InfoUtils.marshall(this);
    }

    @Override
    public String toString() {
        // Fields and lists are left out of the text, and props goes through PropInfo's own helper.
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("name", name)
                .add("type", type)
                .add("description", description)
                .add("primaryKeyColumn", primaryKeyColumn)
                .add("props", PropInfo.toStringHelper(props))
                .add("config", config)
                .toString();
    }

}
