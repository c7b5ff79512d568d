package com.im.ijcs.api.ddl.dto;

import com.google.common.base.MoreObjects;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * The stored form of a standard field: a field over database columns, or a column-less one.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "field")
public final class FieldInfo extends AbstractFieldInfo<FieldInfo> {

    private static final long serialVersionUID = 1L;

    /** One database column of a field. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static final class ColumnInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private String name;
        private int jdbcType;
        private String defaultValue;
        private boolean oracleTextIndex;

        /**
         * Used for JAXB reading.
         */
        private ColumnInfo() {
        }

        public ColumnInfo(String name, int jdbcType, String defaultValue, boolean oracleTextIndex) {
            this.name = name;
            this.jdbcType = jdbcType;
            this.defaultValue = defaultValue;
            this.oracleTextIndex = oracleTextIndex;
        }

        public String getName() {
            return name;
        }

        /** A copy named after the renamed column. */
        public ColumnInfo rename(String newName) {
            // Only the name changes; the JDBC type, default value and text-index flag carry over.
            return new ColumnInfo(newName, jdbcType, defaultValue, oracleTextIndex);
        }

        @Override
        public String toString() {
            // For example, a column "ID" of type 4 prints as "ID(4)".
            return name + "(" + jdbcType + ")";
        }
    }

    /**
     * Each column is a repeated column element with no wrapper.
     */
    @XmlElement(name = "column")
    private List<ColumnInfo> dbcolumns;
    private String pickList;
    private Integer tableIndex;

    private FieldInfo() {
    }

    /**
     * pickList (the stored pick list setting) and sharing are optional, null sharing meaning 0;
     * tableIndex is null for the entity's first table.
     */
    public FieldInfo(String id, String name, String type, Required required, List<ColumnInfo> dbcolumns,
            String pickList, List<PropInfo> props, String description, Integer sharing, Integer tableIndex,
            String owner) {
        // Null sharing becomes 0 before the superclass sees it.
        super(id, name, type, required, description, props, owner, sharing == null ? 0 : sharing);
        this.dbcolumns = dbcolumns;
        this.pickList = pickList;
        // Kept as given. Null and 0 both mean the first table, and null leaves the element out of
        // the XML.
        this.tableIndex = tableIndex;
    }

    public FieldInfo(FieldInfo orig) {
        // The copy shares the column and property lists with orig.
        this(orig.id, orig.name, orig.type, orig.required, orig.dbcolumns, orig.pickList, orig.props,
                orig.description, orig.sharing, orig.tableIndex, orig.owner);
    }

    @Override
    public FieldInfo getClone() {
        return new FieldInfo(this);
    }

    /** The columns of the field; empty for a column-less field. */
    public List<ColumnInfo> getDbcolumns() {
        return dbcolumns == null ? Collections.<ColumnInfo>emptyList() : dbcolumns;
    }

    /** The index of the field's table in its entity's table set, 0 for the first table. */
    public int getTableIndex() {
        return tableIndex == null ? 0 : tableIndex;
    }

    /** A copy with the given columns. */
    public FieldInfo updateColumns(List<ColumnInfo> newColumns) {
        FieldInfo copy = getClone();
        // Always makes a copy, even for the same columns. The list is kept as given.
        copy.dbcolumns = newColumns;
        return copy;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("id", id).add("name", name).add("type", type)
                .add("required", required).add("columns", dbcolumns).add("tableIndex", tableIndex)
                .add("props", PropInfo.toStringHelper(props)).toString();
    }
}
