/*
 * Static helpers that read the source table behind a pivot entity over JDBC and shape its values
 * into pivot column groups and row groups. A pivot definition names original fields by id:
 * getOriginalEntity and getOriginalFields resolve those ids through the schema, and getColumnNames
 * turns them into database column names. getPivotColumns builds one column group per value
 * definition from the distinct combinations of the column fields. createMappingOfIds and
 * countDistinctRows query the row fields, and both use the same WHERE clause from getWhereClause.
 * Spring data access failures are logged at INFO level and not rethrown; getPivotColumns then
 * returns an empty list and countDistinctRows returns zero.
 */
package com.beldetia.dif.pivot.impl;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.pivot.api.dto.PivotEntityDefinition;
import com.beldetia.dif.pivot.api.dto.PivotFieldDefinition;
import com.beldetia.dif.pivot.api.dto.PivotFieldType;
import com.beldetia.dif.pivot.impl.entity.DBEntityPivotImpl;
import com.beldetia.dif.pivot.impl.field.PivotField;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.util.AdaptiveFetchSizeComputation;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFDataConvertor;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
public final class Pivoting {

    private static final Logger LOG = Logger.getLogger(Pivoting.class.getName());

    private Pivoting() {
    }

    /** Retrieves the original entity. */
    public static DBEntityAbstractImpl getOriginalEntity(DBEntityPivotImpl entity) {
        DFSchema schema = entity.getSchema();
        PivotEntityDefinition entityDefinition = entity.getEntityDefinition();
        // The pivot definition keeps only the original entity's id, so the entity is looked up
        // through the pivot entity's own schema on every call.
        return schema.findItemById(entityDefinition.getOriginalEntityId(), DBEntityAbstractImpl.class);
    }

    /** Returns an ordered list of original fields based on their field definitions. */
    public static List<DFField> getOriginalFields(DFSchema schema, List<PivotFieldDefinition> fieldDefinitions) {
        List<DFField> origFields = Lists.newArrayListWithCapacity(fieldDefinitions.size());
        for (PivotFieldDefinition fieldDefinition : fieldDefinitions) {
            // Each definition adds exactly one entry, so the result has the same size and order as
            // fieldDefinitions.
            DFField origField = schema.findItemById(fieldDefinition.getOriginalFieldId(), DFField.class);
            origFields.add(origField);
        }
        return origFields;
    }

    /**
     * Matches the stored type string of a pivot entity; the overload below checks the runtime
     * class instead.
     */
    public static boolean isPivotEntity(String type) {
        return "IJC_Default_Implementation_v1_DBEntityPivot".equals(type);
    }

    public static boolean isPivotEntity(DFEntity entity) {
        return entity instanceof DBEntityPivotImpl;
    }

    /**
     * Matches the stored type string of a pivot field; the overload below checks the runtime class
     * instead.
     */
    public static boolean isPivotField(String type) {
        return "IJC_Default_Implementation_v1_PivotField".equals(type);
    }

    public static boolean isPivotField(DFField field) {
        return field instanceof PivotField;
    }

    /** Converts a column group based on the type of the original column field. */
    public static List<Comparable<?>> convertColumnGroup(List<DFField> origColumnFields,
            List<Comparable<?>> columnGroup) {
        int size = origColumnFields.size();
        List<Comparable<?>> result = Lists.newArrayListWithCapacity(size);
        for (int i = 0; i < size; ++i) {
            DFField field = origColumnFields.get(i);
            // A column group shorter than the field list is padded with null, e.g. two fields and
            // group ["A"] convert "A" and null; group entries beyond the field count are ignored.
            Comparable<?> value = i < columnGroup.size() ? columnGroup.get(i) : null;
            Object converted = field.getConvertor().convert(value, null);
            // A converted value that is not Comparable is stored as null, so the result always has
            // one entry per field.
            result.add(converted instanceof Comparable<?> ? (Comparable<?>) converted : null);
        }
        return result;
    }

    /** Retrieves the column values for the resulting entity.
     * Values are ordered based on the column definitions.
     * Each column group is repeated once per value definition. */
    public static List<List<Comparable<?>>> getPivotColumns(JdbcTemplate jdbcTemplate, EntityInfo originalEntityInfo,
            PivotEntityDefinition entityDefinition) {
        // Stays empty when there is no entity info or when column or value definitions are missing
        // or empty.
        List<List<Comparable<?>>> columns = Collections.emptyList();
        List<PivotFieldDefinition> columnFieldDefs = entityDefinition.getFieldDefinitions(PivotFieldType.COLUMN);
        List<PivotFieldDefinition> valueFieldDefs = entityDefinition.getFieldDefinitions(PivotFieldType.VALUE);
        if ((originalEntityInfo == null) || (columnFieldDefs == null) || columnFieldDefs.isEmpty()
                || (valueFieldDefs == null) || valueFieldDefs.isEmpty()) {
            return columns;
        }
        List<String> columnNames = new ArrayList<String>();
        List<String> columnNamesOrder = new ArrayList<String>();
        for (PivotFieldDefinition columnFieldDef : columnFieldDefs) {
            FieldInfo fi = originalEntityInfo.findField(columnFieldDef.getOriginalFieldId());
            // Only the first database column of each original field is used as its SQL name.
            FieldInfo.ColumnInfo ci = fi.getDbcolumns().get(0);
            String colName = ci.getName();
            columnNames.add(colName);
            PivotFieldDefinition.Order order = columnFieldDef.getOrder();
            // The ORDER BY entry appends the definition's order as text after the column name, so
            // groups are sorted as each column definition asks.
            columnNamesOrder.add(colName + " " + order.toString());
        }
        try {
            // The fetch size is a property of the template itself, so it stays set for later
            // queries through the same template.
            jdbcTemplate.setFetchSize(10000);
            final Joiner comma = Joiner.on(", ");
            final int columnCount = columnNames.size();
            final int valueCount = valueFieldDefs.size();
            String originalEntityTableName = SchemaQualifiedName.schemaPlusTable(originalEntityInfo.getSchemaName(),
                    originalEntityInfo.getTableName());
            // With empty fields allowed, every distinct combination of column values becomes a
            // group, whether or not any value field has data for it.
            if (entityDefinition.isAllowEmptyFields()) {
                columns = jdbcTemplate.query(
                        "SELECT DISTINCT "
                        + comma.join(columnNames)
                        + " FROM " + originalEntityTableName
                        + " ORDER BY " + comma.join(columnNamesOrder),
                        new ResultSetExtractor<List<List<Comparable<?>>>>() {
                            public List<List<Comparable<?>>> extractData(ResultSet rs) throws SQLException {
                                List<List<Comparable<?>>> columns = Lists.newArrayList();
                                while (rs.next()) {
                                    // The same list instance is added valueCount times, e.g.
                                    // groups (A), (B) with two value fields give [A, A, B, B]: one
                                    // pivot column per value field per group.
                                    List<Comparable<?>> columnValues = retrieveColumnValues(rs, columnCount);
                                    for (int i = 0; i < valueCount; ++i) {
                                        columns.add(columnValues);
                                    }
                                }
                                return columns;
                            }
                        });
            } else {
                // Otherwise groups come from GROUP BY with one COUNT per value field; COUNT skips
                // nulls, so it shows whether that value field has any data in the group.
                List<String> countValues = new ArrayList<String>();
                for (PivotFieldDefinition valueFieldDef : valueFieldDefs) {
                    FieldInfo fi = originalEntityInfo.findField(valueFieldDef.getOriginalFieldId());
                    FieldInfo.ColumnInfo ci = fi.getDbcolumns().get(0);
                    countValues.add("COUNT(" + ci.getName() + ")");
                }
                columns = jdbcTemplate.query(
                        "SELECT " + comma.join(columnNames) + ", " + comma.join(countValues)
                        + " FROM " + originalEntityTableName
                        + " GROUP BY " + comma.join(columnNames)
                        + " ORDER BY " + comma.join(columnNamesOrder),
                        new ResultSetExtractor<List<List<Comparable<?>>>>() {
                            public List<List<Comparable<?>>> extractData(ResultSet rs) throws SQLException {
                                List<List<Comparable<?>>> columns = Lists.newArrayList();
                                List<Comparable<?>> empty = Lists.newArrayList();
                                while (rs.next()) {
                                    List<Comparable<?>> columnValues = retrieveColumnValues(rs, columnCount);
                                    // Count columns follow the columnCount group columns, hence
                                    // JDBC's 1-based indices columnCount+1 through
                                    // columnCount+valueCount.
                                    for (int i = columnCount + 1; i <= columnCount + valueCount; ++i) {
                                        int count = rs.getInt(i);
                                        // A value field with no data gets the shared empty list
                                        // instead of the group, keeping its slot so position k
                                        // still belongs to group k/valueCount and value field
                                        // k%valueCount.
                                        columns.add(count > 0 ? columnValues : empty);
                                    }
                                }
                                return columns;
                            }
                        });
            }
        } catch (DataAccessException dae) {
            // Query errors are logged and swallowed; the caller then gets an empty list.
            LOG.log(Level.INFO, null, dae);
            columns = Collections.emptyList();
        }
        // Only the outer list is wrapped read-only; the inner lists are not wrapped, and several
        // positions may share one instance.
        return Collections.unmodifiableList(columns);
    }

    /** Retrieves the current values in the result set as a list.
     * Only null and comparable values are returned. */
    private static List<Comparable<?>> retrieveColumnValues(ResultSet rs, int columnCount)
            throws SQLException {
        List<Comparable<?>> columnValues = Lists.newArrayList();
        for (int i = 1; i <= columnCount; ++i) {
            Object value = rs.getObject(i);
            // A non-null value that is not Comparable is skipped rather than replaced, so the list
            // can be shorter than columnCount.
            if (value == null || value instanceof Comparable<?>) {
                @SuppressWarnings("unchecked")
                Comparable cmp = (Comparable) value;
                columnValues.add(cmp);
            }
        }
        return columnValues;
    }

    /**
     * Fills mapping so that each row group index, counting from 0, maps to the ids of the original
     * records whose row-field values form that group, in the query's sort order.
     */
    public static void createMappingOfIds(final Map<Integer, List<? extends Comparable<?>>> mapping,
            final DBEntityPivotImpl entity) {
        DBSchemaImpl schemaImpl = entity.getSchemaImpl();
        PivotEntityDefinition entityDefinition = entity.getEntityDefinition();
        final DBEntityAbstractImpl originalEntity = getOriginalEntity(entity);
        final DFField idField = originalEntity.getIdField();
        DBFieldCapability.DBColumn idFieldColumn = ((DBFieldCapability) idField).getColumns().get(0);
        final String idName = idFieldColumn.getColumnName();
        // ROWID ids are detected by column type or by name; they are read as strings instead of
        // going through the id convertor.
        final boolean hasROWID = (idFieldColumn.getColumnType() == DBDatabaseInfo.ColumnSQLType.ROWID)
                || "ROWID".equals(idName);
        @SuppressWarnings("unchecked")
        final DFDataConvertor idConvertor = idField.getConvertor();
        final String table = originalEntity.getSchemaQualifiedName().toString();
        List<PivotFieldDefinition> rowFieldDefs = entityDefinition.getFieldDefinitions(PivotFieldType.ROW);
        final List<String> rowNames = getColumnNames(schemaImpl, rowFieldDefs);
        List<String> rowNamesOrder = Lists.newLinkedList();
        for (int i = 0; i < rowNames.size(); ++i) {
            PivotFieldDefinition.Order order = rowFieldDefs.get(i).getOrder();
            // Order entries are qualified with the table name, while the selected row names are
            // not.
            rowNamesOrder.add(table + "." + rowNames.get(i) + " " + order.toString());
        }
        // Uses the same filter as countDistinctRows, so both work on the same set of records.
        String whereClause = getWhereClause(entity);
        try {
            JdbcTemplate jdbcTemplate = schemaImpl.getDatabasePlatform().getJdbcTemplate();
            jdbcTemplate.setFetchSize(10000);
            jdbcTemplate.query(
                    "SELECT " + idName + ", " + Joiner.on(", ").join(rowNames) + " FROM " + table
                    + whereClause
                    + " ORDER BY " + Joiner.on(", ").join(rowNamesOrder),
                    new ResultSetExtractor<Void>() {
                        public Void extractData(ResultSet rs) throws SQLException {
                            // Rows are advanced through AdaptiveFetchSizeComputation, while the
                            // values are still read from rs directly.
                            AdaptiveFetchSizeComputation afsc = new AdaptiveFetchSizeComputation(rs);
                            final int rowCount = rowNames.size();
                            List<Object> lastRowValues = null;
                            ArrayList<Comparable<?>> idsRow = null;
                            // Starts at -1 so the first group, opened on the first row, gets index
                            // 0.
                            int currentRowCount = -1;
                            while (afsc.next()) {
                                List<Object> rowValues = Lists.newArrayListWithCapacity(rowCount);
                                // Row fields occupy JDBC columns 2 through rowCount+1 because
                                // column 1 holds the id.
                                for (int i = 2; i <= rowCount + 1; ++i) {
                                    rowValues.add(rs.getObject(i));
                                }
                                // Results are sorted by the row fields, so equal combinations
                                // arrive one after another; a change closes the current group and
                                // opens the next. For example, row values A, A, B with ids 1, 2, 3
                                // give 0→[1, 2] and 1→[3].
                                if (!rowValues.equals(lastRowValues)) {
                                    lastRowValues = rowValues;
                                    if (idsRow != null) {
                                        // Drops spare capacity because the lists stay in the
                                        // mapping.
                                        idsRow.trimToSize();
                                        mapping.put(currentRowCount, idsRow);
                                    }
                                    idsRow = Lists.newArrayList();
                                    currentRowCount++;
                                }
                                if (hasROWID) {
                                    String id = rs.getString(1);
                                    idsRow.add(id);
                                } else {
                                    Object id = idConvertor.convert(rs.getObject(1), null);
                                    @SuppressWarnings("unchecked")
                                    Comparable<Object> idComparable = (Comparable<Object>) id;
                                    idsRow.add(idComparable);
                                }
                            }
                            // The last group has no later change of values to close it, so it is
                            // stored after the loop; with no rows, nothing is put.
                            if (idsRow != null) {
                                idsRow.trimToSize();
                                mapping.put(currentRowCount, idsRow);
                            }
                            return null;
                        }
                    });
        } catch (DataAccessException dae) {
            // A failure is logged and not rethrown; groups stored before it stay in the mapping.
            LOG.log(Level.INFO, null, dae);
        }
    }

    /** How many row groups are in the result. */
    public static int countDistinctRows(DBEntityPivotImpl entity) {
        DBSchemaImpl schemaImpl = entity.getSchemaImpl();
        PivotEntityDefinition entityDefinition = entity.getEntityDefinition();
        List<String> rowNames = getColumnNames(schemaImpl,
                entityDefinition.getFieldDefinitions(PivotFieldType.ROW));
        DBEntityAbstractImpl originalEntity = getOriginalEntity(entity);
        String whereClause = getWhereClause(entity);
        try {
            JdbcTemplate jdbcTemplate = schemaImpl.getDatabasePlatform().getJdbcTemplate();
            // Counts distinct row-field combinations through a derived table named tmp, filtered
            // the same way as createMappingOfIds.
            return jdbcTemplate.query(
                    "SELECT COUNT(*) FROM (SELECT DISTINCT " + Joiner.on(", ").join(rowNames)
                    + " FROM " + originalEntity.getSchemaQualifiedName().toString()
                    + whereClause + ") tmp",
                    new ResultSetExtractor<Integer>() {
                        public Integer extractData(ResultSet rs) throws SQLException {
                            return rs.next() ? rs.getInt(1) : 0;
                        }
                    });
        } catch (DataAccessException dae) {
            LOG.log(Level.INFO, null, dae);
        }

        // Reached only after a logged query failure.
        return 0;
    }

    private static String getWhereClause(DBEntityPivotImpl entity) {
        PivotEntityDefinition entityDefinition = entity.getEntityDefinition();
        // When empty rows are shown there is no filter and an empty string is returned, so callers
        // can append the result directly; otherwise the clause starts with a leading space.
        if (!entityDefinition.isShowEmptyRows()) {
            List<String> valueNames = Lists.newLinkedList();
            DFSchema schema = entity.getSchema();
            valueNames.addAll(getColumnNames(schema, entityDefinition.getFieldDefinitions(PivotFieldType.VALUE)));
            valueNames.addAll(getColumnNames(schema,
                    entityDefinition.getFieldDefinitions(PivotFieldType.EXTRA_VALUE)));
            List<String> valueNamesNotNull = Lists.newLinkedList();
            for (String valueName : valueNames) {
                valueNamesNotNull.add(valueName + " IS NOT NULL");
            }
            StringBuilder whereClause = new StringBuilder(" WHERE ");
            // Keeps records where at least one value or extra-value column is non-null.
            whereClause.append(sqlCombine(" OR ", valueNamesNotNull));
            // When empty fields are not allowed, records must also match one of the column groups
            // present among the pivot entity's fields.
            if (!entityDefinition.isAllowEmptyFields()) {
                List<PivotFieldDefinition> columnFieldDefs = entityDefinition.getFieldDefinitions(
                        PivotFieldType.COLUMN);
                List<String> columnNames = getColumnNames(schema, columnFieldDefs);
                int size = columnFieldDefs.size();
                List<DFField> fields = entity.getFields().getItems();
                List<PivotField> columnFields = filterFields(fields, PivotFieldType.COLUMN);
                // A set, so pivot fields with equal column groups add only one condition.
                Set<List<Comparable<?>>> columnGroups = Sets.newHashSet();
                for (PivotField columnField : columnFields) {
                    List<Comparable<?>> columnGroup = columnField.getPivotFieldInfo().getColumnGroup();
                    columnGroups.add(columnGroup);
                }
                List<String> ors = Lists.newArrayList();
                for (List<Comparable<?>> columnGroup : columnGroups) {
                    List<String> ands = Lists.newArrayList();
                    for (int i = 0; i < size; ++i) {
                        Comparable<?> value = columnGroup.get(i);
                        // For example, group ["A", null] on columns c1, c2 gives (c1 = 'A' AND c2
                        // IS NULL).
                        ands.add(columnNames.get(i) + sqlEqualsValue(value));
                    }
                    ors.add(sqlCombine(" AND ", ands));
                }
                whereClause.append(" AND ");
                // With value columns v1, v2 and one column field c with groups A and B, this gives
                // " WHERE (v1 IS NOT NULL OR v2 IS NOT NULL) AND (c = 'A' OR c = 'B')".
                whereClause.append(sqlCombine(" OR ", ors));
            }
            return whereClause.toString();
        } else {
            return "";
        }
    }

    /** Checks the size of the values.
     * Returns a valid combination if there is more than one. */
    private static String sqlCombine(String operator, List<String> operands) {
        // Zero operands give an empty string and a single operand is returned bare, so parentheses
        // appear only around two or more.
        switch (operands.size()) {
            case 0:
                return "";
            case 1:
                return operands.get(0);
            default:
                return "(" + Joiner.on(operator).join(operands) + ")";
        }
    }

    /** Returns a SQL-valid expression with equality of the comparing column value. */
    private static String sqlEqualsValue(Comparable<?> value) {
        // Null needs IS NULL because = NULL never matches in SQL.
        if (value == null) {
            return " IS NULL";
        }
        StringBuilder ret = new StringBuilder(" = ");
        if (String.class.equals(value.getClass()) || value instanceof Date) {
            ret.append("'");
            // Texts and dates (a date read from the database prints in its JDBC form) are quoted;
            // single quotes are doubled to keep the literal intact
            ret.append(value.toString().replace("'", "''"));
            ret.append("'");
        } else {
            // Other values are written in their toString form with no quoting.
            ret.append(value);
        }
        return ret.toString();
    }

    private static List<String> getColumnNames(DFSchema schema, List<PivotFieldDefinition> fieldDefinitions) {
        List<DFField> originalFields = getOriginalFields(schema, fieldDefinitions);
        List<String> colNames = Lists.newLinkedList();
        for (DFField originalField : originalFields) {
            // Fields without the database column capability are skipped, so the result can be
            // shorter than the definitions; only the first column of each field is used.
            if (originalField instanceof DBFieldCapability) {
                DBFieldCapability dbField = (DBFieldCapability) originalField;
                DBFieldCapability.DBColumn dbCol = dbField.getColumns().get(0);
                colNames.add(dbCol.getColumnName());
            }
        }
        return colNames;
    }

    /**
     * Keeps only PivotField instances whose pivot type equals type, in their original order.
     */
    public static List<PivotField> filterFields(List<DFField> fields, PivotFieldType type) {
        List<PivotField> result = new ArrayList<PivotField>();
        for (DFField field : fields) {
            if (field instanceof PivotField) {
                PivotField pivotField = (PivotField) field;
                if (pivotField.getPivotFieldInfo().getPivotFieldType() == type) {
                    result.add(pivotField);
                }
            }
        }
        return result;
    }

}
