/*
 * Represents a pivot entity as an entity description. The common id, name, type, primary key,
 * properties, fields and lists live in AbstractEntityInfo, and this class adds the
 * PivotEntityDefinition, marshalled under pivotInfo. Cloning and XML output build on the parent's
 * protected state.
 */
package com.beldetia.dif.pivot.api.dto;

import com.google.common.base.MoreObjects;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.ListInfo;
import com.im.ijcs.api.ddl.dto.PropInfo;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "pivotEntity")
public final class PivotEntityInfo extends AbstractEntityInfo<PivotEntityInfo, PivotFieldInfo> {

    @XmlElement(name = "pivotInfo")
    private PivotEntityDefinition entityDefinition;

    /**
     * No-argument constructor for JAXB unmarshalling. It is private, so code builds instances only
     * through the full constructor.
     */
    private PivotEntityInfo() {
    }

    public PivotEntityInfo(
            final String id,
            final String name,
            final String type,
            final String description,
            final PrimaryKeyColumnDTO primaryKeyColumn,
            final List<PropInfo> props,
            final List<PivotFieldInfo> fields,
            final List<ListInfo> lists,
            final PivotEntityDefinition entityDefinition) {
        super(id, name, type, description, primaryKeyColumn, props, fields, lists);
        this.entityDefinition = entityDefinition;
    }

    /**
     * Passes the same references back into the constructor, so the clone shares this instance's
     * PivotEntityDefinition rather than a copy. A change made to it through one instance is seen
     * by the other.
     */
    @Override
    protected PivotEntityInfo getClone() {
        return new PivotEntityInfo(id, name, type, description, primaryKeyColumn, props, fields, lists, entityDefinition);
    }

    public PivotEntityDefinition getEntityDefinition() {
        return entityDefinition;
    }

    public String getAsXml() {
        return InfoUtils.marshall(this);
    }

    /**
     * Fields and lists are left out of the text; only the properties and the definition are
     * expanded.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("name", name)
                .add("type", type)
                .add("description", description)

                .add("primaryKeyColumn", primaryKeyColumn)
                .add("props", PropInfo.toStringHelper(props))
                .add("entityDefinition", entityDefinition)
                .toString();
    }

}
