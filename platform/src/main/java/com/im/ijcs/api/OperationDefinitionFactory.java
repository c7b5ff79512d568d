/*
 * Packs each DDL request into an OperationDefinition whose arguments are an ordered map from name
 * to value, all built through the private op helper. Each public method passes op its Kind and
 * alternating names and values; primitives are boxed, while lists, arrays and info objects are
 * stored as the caller's references, and only promoteField copies a map argument. Operations of
 * one batch refer to each other by passing the getID() of an earlier definition as a string
 * argument such as columnCreationOperationId. Several methods store a parameter under another key,
 * such as parentId or index, and the runner must read them by those keys.
 */
package com.im.ijcs.api;

import com.im.commons.Pair;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.sharing.DFSharing;
import com.im.ijcs.api.OperationDefinition.Kind;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.DataTreeInfo;
import com.im.ijcs.api.ddl.dto.ExportTemplateInfo;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.ListInfo;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.PropInfo;
import com.im.ijcs.api.ddl.dto.PythonScriptInfo;
import com.im.ijcs.api.ddl.dto.QueryInfo;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;
import com.im.ijcs.api.ddl.dto.SchemaInfo;
import com.im.ijcs.api.ddl.dto.ScriptInfo;
import com.im.ijcs.api.ddl.dto.ViewConfigInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the {@link OperationDefinition}s that the DDL service runs; the argument names are the
 * parameter names below.
 */
public final class OperationDefinitionFactory {

    /**
     * No instances; every member is static.
     */
    private OperationDefinitionFactory() {
    }

    /**
     * namesAndValues alternates a String name and its value; an odd count throws
     * ArrayIndexOutOfBoundsException on the last name, and a non-String name throws
     * ClassCastException.
     */
    private static OperationDefinition op(Kind kind, Object... namesAndValues) {
        Map<String, Object> args = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // LinkedHashMap keeps the argument order; a repeated name keeps its first position but
            // takes the later value.
            args.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        // OperationDefinition copies this map and assigns a fresh random id, so two identical
        // calls still give operations with different ids.
        return new OperationDefinition(kind, args);
    }

    // ---- database catalogue ----

    /** Creates a standard table with an id column; extraColumns is SQL for further columns, or null. */
    public static OperationDefinition addTableSetStd(String schemaId, String dbSchema, String table,
            String idColumn, String extraColumns) {
        // All five values are strings stored as given, and a null extraColumns is stored under its
        // key as null.
        return op(Kind.ADD_TABLE_SET_STD, "schemaId", schemaId, "dbSchema", dbSchema, "table", table,
                "idColumn", idColumn, "extraColumns", extraColumns);
    }

    /**
     * Adds a column to table tableIndex of the set; defaultValue is the SQL literal of its default,
     * or null for none.
     */
    public static OperationDefinition addColumn(TableSetInfo tableSet, int tableIndex, String columnName,
            String definition, String defaultValue, boolean notNull) {
        // tableIndex and notNull are boxed, so the runner reads them back as Integer and Boolean.
        return op(Kind.ADD_COLUMN, "tableSet", tableSet, "tableIndex", tableIndex, "columnName", columnName,
                "definition", definition, "defaultValue", defaultValue, "notNull", notNull);
    }

    /**
     * The whole set of tables is the single argument.
     */
    public static OperationDefinition dropTableSet(TableSetInfo tableSet) {
        return op(Kind.DROP_TABLE_SET, "tableSet", tableSet);
    }

    /**
     * The column is named by its catalogue info, and tableIndex picks the table of the set as in
     * addColumn.
     */
    public static OperationDefinition dropColumn(TableSetInfo tableSet, int tableIndex, DBColInfo column) {
        return op(Kind.DROP_COLUMN, "tableSet", tableSet, "tableIndex", tableIndex, "column", column);
    }

    /**
     * The foreign key info is the single argument, under the key foreignKey.
     */
    public static OperationDefinition dropForeignKey(DBForeignKeyInfo foreignKey) {
        return op(Kind.DROP_FOREIGN_KEY, "foreignKey", foreignKey);
    }

    /**
     * The column is given by its current info; newName is the only new value.
     */
    public static OperationDefinition updateColumnName(TableSetInfo tableSet, int tableIndex, DBColInfo column,
            String newName) {
        return op(Kind.UPDATE_COLUMN_NAME, "tableSet", tableSet, "tableIndex", tableIndex, "column", column,
                "newName", newName);
    }

    /**
     * definition is stored as the given string, under the same key addColumn uses.
     */
    public static OperationDefinition updateColumnDefinition(TableSetInfo tableSet, int tableIndex,
            DBColInfo column, String definition) {
        return op(Kind.UPDATE_COLUMN_DEFINITION, "tableSet", tableSet, "tableIndex", tableIndex, "column", column,
                "definition", definition);
    }

    /**
     * notNull is boxed to Boolean, as in addColumn.
     */
    public static OperationDefinition updateColumnNotNull(TableSetInfo tableSet, int tableIndex, DBColInfo column,
            boolean notNull) {
        return op(Kind.UPDATE_COLUMN_NOT_NULL, "tableSet", tableSet, "tableIndex", tableIndex, "column", column,
                "notNull", notNull);
    }

    /** defaultValue is the SQL literal of the new default, or null to drop it. */
    public static OperationDefinition updateColumnDefault(TableSetInfo tableSet, int tableIndex, DBColInfo column,
            String defaultValue) {
        // A null defaultValue stays in the map under its key, so the runner sees the key with a
        // null value.
        return op(Kind.UPDATE_COLUMN_DEFAULT, "tableSet", tableSet, "tableIndex", tableIndex, "column", column,
                "defaultValue", defaultValue);
    }

    /** ascending holds one flag per column. */
    public static OperationDefinition addIndex(String schemaPlusIndex, String indexType, String dbSchema,
            String schemaPlusTable, List<String> columns, List<Boolean> ascending) {
        // Stored under the keys index and table, not under the parameter names schemaPlusIndex and
        // schemaPlusTable; columns and ascending are the caller's lists.
        return op(Kind.ADD_INDEX, "index", schemaPlusIndex, "indexType", indexType, "dbSchema", dbSchema,
                "table", schemaPlusTable, "columns", columns, "ascending", ascending);
    }

    /** Drops a database sequence, such as the one generating an entity's ids. */
    public static OperationDefinition dropSequence(SchemaQualifiedName sequence) {
        // The qualified sequence name is the single argument, under the key sequence.
        return op(Kind.DROP_SEQUENCE, "sequence", sequence);
    }

    /**
     * Shares the key index with addIndex, but here it holds index info rather than a name string.
     */
    public static OperationDefinition dropIndex(DBIndexInfo index) {
        return op(Kind.DROP_INDEX, "index", index);
    }

    /**
     * Same single argument as dropIndex.
     */
    public static OperationDefinition rebuildIndex(DBIndexInfo index) {
        return op(Kind.REBUILD_INDEX, "index", index);
    }

    /**
     * online is boxed to Boolean beside the index info.
     */
    public static OperationDefinition rebuildCartridgeIndex(DBIndexInfo index, boolean online) {
        return op(Kind.REBUILD_CARTRIDGE_INDEX, "index", index, "online", online);
    }

    // ---- schema items ----

    public static OperationDefinition updateSchema(String schemaId, SchemaInfo oldInfo, SchemaInfo newInfo) {
        // The old and the new info travel together, as in each update operation below.
        return op(Kind.UPDATE_SCHEMA, "schemaId", schemaId, "oldInfo", oldInfo, "newInfo", newInfo);
    }

    /** Stores a new entity over a table of the catalogue, or one that an earlier operation of the batch creates. */
    public static OperationDefinition addEntity(String schemaId, AbstractEntityInfo<?, ?> info) {
        // info is stored by reference, without a copy.
        return op(Kind.ADD_ENTITY, "schemaId", schemaId, "info", info);
    }

    public static OperationDefinition updateEntity(String schemaId, AbstractEntityInfo<?, ?> oldInfo,
            AbstractEntityInfo<?, ?> newInfo) {
        return op(Kind.UPDATE_ENTITY, "schemaId", schemaId, "oldInfo", oldInfo, "newInfo", newInfo);
    }

    public static OperationDefinition deleteEntity(String schemaId, AbstractEntityInfo<?, ?> info) {
        // Takes the same two arguments as addEntity.
        return op(Kind.DELETE_ENTITY, "schemaId", schemaId, "info", info);
    }

    /**
     * Adds a field over existing columns, or over columns that the operations with the given ids
     * create in the same batch.
     */
    public static OperationDefinition promoteField(String schemaId, String entityId, String fieldId,
            List<String> columnNames, List<Integer> columnJdbcTypes, List<String> columnDefaults,
            String columnCreationOperationId, String tableCreationOperationId, String fieldName, String fieldType,
            int tableIndex, AbstractFieldInfo.Required required, List<Boolean> oracleTextIndexes,
            Map<String, String> xAttributes) {
        // xAttributes is copied into a new LinkedHashMap, so later changes to the caller's map do
        // not reach the operation, and a null map throws NullPointerException here; the lists are
        // stored as the caller's references, and tableIndex is boxed to Integer.
        return op(Kind.PROMOTE_FIELD, "schemaId", schemaId, "entityId", entityId, "fieldId", fieldId,
                "columnNames", columnNames, "columnJdbcTypes", columnJdbcTypes, "columnDefaults", columnDefaults,
                "columnCreationOperationId", columnCreationOperationId,
                "tableCreationOperationId", tableCreationOperationId, "fieldName", fieldName,
                "fieldType", fieldType, "tableIndex", tableIndex, "required", required,
                "oracleTextIndexes", oracleTextIndexes, "xAttributes", new LinkedHashMap<>(xAttributes));
    }

    /** columnOperationIds name the column operations of the same batch that this update follows. */
    public static OperationDefinition updateField(String schemaId, String entityId, AbstractFieldInfo<?> oldInfo,
            AbstractFieldInfo<?> newInfo, String... columnOperationIds) {
        // The varargs arrive as a String array, empty when no ids are given, and are stored as
        // that array, so the runner must cast the argument to String[].
        return op(Kind.UPDATE_FIELD, "schemaId", schemaId, "entityId", entityId, "oldInfo", oldInfo,
                "newInfo", newInfo, "columnOperationIds", columnOperationIds);
    }

    public static OperationDefinition deleteField(String schemaId, String entityId, AbstractFieldInfo<?> info) {
        // The entity id sits beside the field info, as in updateField.
        return op(Kind.DELETE_FIELD, "schemaId", schemaId, "entityId", entityId, "info", info);
    }

    public static OperationDefinition addRelationship(String schemaId, String relationshipId, String name,
            String description, String implType, RelationshipInfo.RelationshipType relationshipType,
            String srcEntityId, String srcFieldId, String dstEntityId, String dstFieldId, String fkSchema,
            String fkName, RelationshipInfo.JoinTableDTO joinTable, List<PropInfo> xAttributes,
            String onDeleteAction) {
        // The parts are wrapped in a new RelationshipInfo whose constructor takes name before
        // relationshipId and description after joinTable; swapping two of these string arguments
        // would compile and store the wrong values. onDeleteAction stays a separate argument
        // beside info.
        return op(Kind.ADD_RELATIONSHIP, "schemaId", schemaId, "info", new RelationshipInfo(implType, name,
                relationshipId, relationshipType, srcEntityId, srcFieldId, dstEntityId, dstFieldId, fkSchema,
                fkName, joinTable, description, xAttributes), "onDeleteAction", onDeleteAction);
    }

    public static OperationDefinition updateRelationship(String schemaId, RelationshipInfo oldInfo,
            RelationshipInfo newInfo) {
        // Unlike addRelationship, this takes ready-made infos for the old and new state.
        return op(Kind.UPDATE_RELATIONSHIP, "schemaId", schemaId, "oldInfo", oldInfo, "newInfo", newInfo);
    }

    public static OperationDefinition deleteRelationship(String schemaId, RelationshipInfo info) {
        // The relationship is given by its info alone, under the key info.
        return op(Kind.DELETE_RELATIONSHIP, "schemaId", schemaId, "info", info);
    }

    public static OperationDefinition updateDataTree(String schemaId, DataTreeInfo oldInfo, DataTreeInfo newInfo) {
        // The data tree is given by its old and new info, keyed by schemaId like the other schema
        // items.
        return op(Kind.UPDATE_DATA_TREE, "schemaId", schemaId, "oldInfo", oldInfo, "newInfo", newInfo);
    }

    public static OperationDefinition deleteDataTree(String schemaId, DataTreeInfo info) {
        // The data tree is given by its info alone.
        return op(Kind.DELETE_DATA_TREE, "schemaId", schemaId, "info", info);
    }

    /** Adds to the data tree the edge to entityId along the relationship. */
    public static OperationDefinition addEdge(String dataTreeId, String entityId, String relationshipId) {
        // Edge operations carry no schemaId argument; their three keys are dataTreeId, entityId
        // and relationshipId.
        return op(Kind.ADD_EDGE, "dataTreeId", dataTreeId, "entityId", entityId, "relationshipId", relationshipId);
    }

    /** Removes the edge from entityId along the relationship, with the edges under it. */
    public static OperationDefinition removeEdge(String dataTreeId, String entityId, String relationshipId) {
        // Uses the same three keys as addEdge, so adding and removing one edge differ only in
        // kind.
        return op(Kind.REMOVE_EDGE, "dataTreeId", dataTreeId, "entityId", entityId,
                "relationshipId", relationshipId);
    }

    // ---- user items ----

    public static OperationDefinition updateView(String schemaId, String dataTreeId, ViewConfigInfo oldInfo,
            ViewConfigInfo newInfo) {
        // dataTreeId is stored under parentId, the key the other user-item operations use for
        // their parent.
        return op(Kind.UPDATE_VIEW, "schemaId", schemaId, "parentId", dataTreeId, "oldInfo", oldInfo,
                "newInfo", newInfo);
    }

    public static OperationDefinition deleteView(String schemaId, String dataTreeId, ViewConfigInfo info) {
        // The data tree id again goes under parentId, so deleteView and updateView share their
        // keys but for the infos.
        return op(Kind.DELETE_VIEW, "schemaId", schemaId, "parentId", dataTreeId, "info", info);
    }

    public static OperationDefinition updateQuery(String schemaId, String dataTreeId, QueryInfo oldInfo,
            QueryInfo newInfo) {
        // As for views, the data tree id is stored under parentId.
        return op(Kind.UPDATE_QUERY, "schemaId", schemaId, "parentId", dataTreeId, "oldInfo", oldInfo,
                "newInfo", newInfo);
    }

    public static OperationDefinition deleteQuery(String schemaId, String dataTreeId, QueryInfo info) {
        // The data tree id is stored under parentId beside the query info.
        return op(Kind.DELETE_QUERY, "schemaId", schemaId, "parentId", dataTreeId, "info", info);
    }

    public static OperationDefinition updateList(String schemaId, String entityId, ListInfo oldInfo,
            ListInfo newInfo) {
        // For lists the entity id is stored under parentId, since a list belongs to an entity.
        return op(Kind.UPDATE_LIST, "schemaId", schemaId, "parentId", entityId, "oldInfo", oldInfo,
                "newInfo", newInfo);
    }

    public static OperationDefinition deleteList(String schemaId, String entityId, ListInfo info) {
        // The entity id goes under parentId, as in updateList.
        return op(Kind.DELETE_LIST, "schemaId", schemaId, "parentId", entityId, "info", info);
    }

    /** parentId is the schema or the data tree that holds the script. */
    public static OperationDefinition updateScript(String schemaId, String parentId, ScriptInfo oldInfo,
            ScriptInfo newInfo) {
        // parentId is passed through under the same key, whichever kind of parent it names.
        return op(Kind.UPDATE_SCRIPT, "schemaId", schemaId, "parentId", parentId, "oldInfo", oldInfo,
                "newInfo", newInfo);
    }

    public static OperationDefinition deleteScript(String schemaId, String parentId, ScriptInfo info) {
        // parentId keeps the same meaning as in updateScript.
        return op(Kind.DELETE_SCRIPT, "schemaId", schemaId, "parentId", parentId, "info", info);
    }

    public static OperationDefinition updatePythonScript(String schemaId, String dataTreeId,
            PythonScriptInfo oldInfo, PythonScriptInfo newInfo) {
        // The data tree id is stored under parentId, as for the other user items.
        return op(Kind.UPDATE_PYTHON_SCRIPT, "schemaId", schemaId, "parentId", dataTreeId, "oldInfo", oldInfo,
                "newInfo", newInfo);
    }

    public static OperationDefinition deletePythonScript(String schemaId, String dataTreeId,
            PythonScriptInfo info) {
        // The data tree id goes under parentId beside the python script info.
        return op(Kind.DELETE_PYTHON_SCRIPT, "schemaId", schemaId, "parentId", dataTreeId, "info", info);
    }

    public static OperationDefinition updateExportTemplate(String schemaId, String dataTreeId,
            ExportTemplateInfo oldInfo, ExportTemplateInfo newInfo) {
        // The data tree id is stored under parentId; export templates have no delete operation
        // among these methods.
        return op(Kind.UPDATE_EXPORT_TEMPLATE, "schemaId", schemaId, "parentId", dataTreeId, "oldInfo", oldInfo,
                "newInfo", newInfo);
    }

    /** newIndexes pairs the id of each moved item with its new position in the parent's container. */
    public static OperationDefinition updateItemsOrder(String schemaId, String parentId,
            List<Pair<String, Integer>> newIndexes) {
        // newIndexes is stored as the caller's list of pairs, under its own name.
        return op(Kind.UPDATE_ITEMS_ORDER, "schemaId", schemaId, "parentId", parentId, "newIndexes", newIndexes);
    }

    /**
     * Stores a new item of the schema (a data tree, view, query, list, script, python script or
     * export template) under its parent: the schema, a data tree, or for lists the entity.
     */
    public static OperationDefinition addItem(String schemaId, String parentId, ModelChangeDescription.PhysicalType type,
            ItemPersistentInfo info) {
        // type is stored as the given enum constant and info by reference; parentId names the
        // schema, a data tree or an entity.
        return op(Kind.ADD_ITEM, "schemaId", schemaId, "parentId", parentId, "type", type, "info", info);
    }

    public static OperationDefinition setSharing(String schemaId, String itemId, DFSharing sharing) {
        // itemId names the item whose sharing is set; sharing is stored as given.
        return op(Kind.SET_SHARING, "schemaId", schemaId, "itemId", itemId, "sharing", sharing);
    }

    /**
     * Creates a structure table registered in the JChem property table (see
     * JChemTableManagerImpl#createJChemTable); tableType 0 for molecules, 1 for reactions.
     */
    public static OperationDefinition addTableSetJChem(String schemaId, String dbSchema, String table,
            SchemaQualifiedName propertyTable, int tableType) {
        // tableType is boxed to Integer, and propertyTable is stored as the given qualified name.
        return op(Kind.ADD_TABLE_SET_JCHEM, "schemaId", schemaId, "dbSchema", dbSchema, "table", table,
                "propertyTable", propertyTable, "tableType", tableType);
    }
}
