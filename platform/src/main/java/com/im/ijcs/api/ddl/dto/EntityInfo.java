package com.im.ijcs.api.ddl.dto;

import com.google.common.base.MoreObjects;
import com.im.commons.db.ddl.tablesets.TableSetInfo;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.List;

/**
 * The stored form of a standard entity: one over a database table or view.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "entity")
public final class EntityInfo extends AbstractEntityInfo<EntityInfo, FieldInfo> {

    private static final long serialVersionUID = 1L;

    /** The value generator of an entity's ids: its type and parameters. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static final class ValueGeneratorDTO implements Serializable {

        private static final long serialVersionUID = 1L;

        @XmlElement(name = "param")
        private List<PropInfo> params;
        private String type;

        /**
         * Used for JAXB reading. Params and type stay null unless the XML has them.
         */
        private ValueGeneratorDTO() {
        }

        public ValueGeneratorDTO(List<PropInfo> params, String type) {
            this.params = params;
            this.type = type;
        }

        public List<PropInfo> getParams() {
            // May be null, unlike the list getters elsewhere in this package that return an empty
            // list.
            return params;
        }

        public String getType() {
            return type;
        }

        @Override
        public String toString() {
            return "ValueGenerator{" + type + ", " + PropInfo.toStringHelper(params) + "}";
        }
    }

    private String schemaName;
    private String tableName;
    private String tableType;
    private ValueGeneratorDTO valueGenerator;
    private Boolean caching;
    private String jchemPropertyTable;
    private String sql;
    /** The catalogue's table set; it is not stored, the catalogue gives it again on loading. */
    private transient TableSetInfo tableSet;

    private EntityInfo() {
    }

    /**
     * tableType is the table manager's type of the table set; tableType, caching, the
     * JChem property table and sql (the defining SELECT of a view) are optional.
     */
    public EntityInfo(String id, String name, String type, String schemaName, String tableName,
            PrimaryKeyColumnDTO primaryKeyColumn, ValueGeneratorDTO valueGenerator, List<PropInfo> props,
            String description, String tableType, Boolean caching, String jchemPropertyTable, String sql,
            List<FieldInfo> fields, List<ListInfo> lists, TableSetInfo tableSet) {
        super(id, name, type, description, primaryKeyColumn, props, fields, lists);
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.tableType = tableType;
        this.valueGenerator = valueGenerator;
        this.caching = caching;
        this.jchemPropertyTable = jchemPropertyTable;
        this.sql = sql;
        // Held only in memory. Transient keeps it out of Java serialization, and JAXB field access
        // skips transient fields, so an info read back has null here.
        this.tableSet = tableSet;
    }

    @Override
    protected EntityInfo getClone() {
        // Passes every field on, tableSet included. The lists and the value generator are shared
        // with this info, not copied.
        return new EntityInfo(id, name, type, schemaName, tableName, primaryKeyColumn, valueGenerator, props,
                description, tableType, caching, jchemPropertyTable, sql, fields, lists, tableSet);
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableType() {
        return tableType;
    }

    /** "SCHEMA.TABLE" of the JChem property table of a structure entity, else null. */
    public String getJChemPropertyTable() {
        return jchemPropertyTable;
    }

    /** The info with the given table manager type and JChem property table. */
    public EntityInfo updateJChemTable(String newTableType, String newJChemPropertyTable) {
        // Always makes a copy, even when both values are unchanged, unlike updateCaching.
        EntityInfo copy = getClone();
        copy.tableType = newTableType;
        copy.jchemPropertyTable = newJChemPropertyTable;
        return copy;
    }

    public ValueGeneratorDTO getValueGenerator() {
        return valueGenerator;
    }

    public TableSetInfo getTableSet() {
        return tableSet;
    }

    /** Turns caching of the entity's rows on or off; null counts as off. */
    public EntityInfo updateCaching(boolean newCaching) {
        // Null and false both count as off. With caching null, updateCaching(false) returns this
        // and caching stays null, while updateCaching(true) gives a copy holding TRUE.
        if (newCaching == Boolean.TRUE.equals(caching)) {
            return this;
        }
        EntityInfo copy = getClone();
        // Boxed from the primitive, so an updated copy never holds null.
        copy.caching = newCaching;
        return copy;
    }

    @Override
    public String toString() {
        // Leaves out sql, fields and lists.
        return MoreObjects.toStringHelper(this).add("id", id).add("name", name).add("type", type)
                .add("table", schemaName + "." + tableName).add("tableType", tableType)
                .add("primaryKeyColumn", primaryKeyColumn).add("valueGenerator", valueGenerator)
                .add("caching", caching).add("props", PropInfo.toStringHelper(props)).toString();
    }
}
