/*
 * Builds an OperationDefinition that promotes one or more existing columns of an entity into a
 * field, handing the gathered values to OperationDefinitionFactory.promoteField. Public static
 * factories create the builder. The multi-column factory resolves each column's name, JDBC type
 * and default value against a TableSetInfo when it has the column, and otherwise keeps the
 * caller's values; the single-column factories take the column name as given. Optional setters
 * then change the field ID, operation IDs, required mode, per-column oTexts flags and extra
 * attributes, each returning the builder for chaining. build() reads the state gathered so far and
 * can be called repeatedly.
 */
package com.beldetia.dif.db.support.field;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.util.Utils;
import com.im.df.api.ddl.DFSchema;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Builder class for ijcs-api PromoteField operation instances.
 *
 */
public final class PromoteFieldBuilder {
	private final String schemaID;
	private final String entityID;
	private final List<String> colNames;
	private final List<Integer> colJdbcTypes;
	private final List<String> colDefaultValues;
	private final String fieldName;
	private final String fieldType;
	private final int tableIndex;
	/**
	 * Owned by the builder: setExtraAttributes copies entries in, so later changes to the caller's
	 * map do not reach the built operation.
	 */
	private final Map<String, String> xAttributes = Maps.newHashMap();
	
	/**
	 * Left null unless set; build() then generates a fresh GUID.
	 */
	private String fieldID = null;
	private String columnCreationOperationId = null;
	private String tableCreationOperationId = null;
	/**
	 * AUTO unless setRequired is called.
	 */
	private AbstractFieldInfo.Required required = AbstractFieldInfo.Required.AUTO;
	/**
	 * One flag per column in colNames order; the constructor fills it with FALSE and
	 * setOracleTextIndexes can replace it.
	 */
	private List<Boolean> oTexts;
	
	/**
	 * Package-private, so the static factories below are the public way in; rejects null IDs and
	 * names, empty column lists and colNames/colJdbcTypes of different lengths.
	 */
	PromoteFieldBuilder(String schemaID, String entityID, List<String> colNames, List<Integer> colJdbcTypes, List<String> colDefaultValues,
			String fieldName, String fieldType, int tableIndex) {
		this.schemaID = checkNotNull(schemaID, "The schema ID cannot be null.");
		this.entityID = checkNotNull(entityID, "The entity ID cannot be null.");
		this.colNames = checkNotNull(colNames, "The colNames cannnot be null.");
		Preconditions.checkArgument(! colNames.isEmpty(), "The colNames cannot be empty.");
		this.colJdbcTypes = checkNotNull(colJdbcTypes, "The colJdbcTypes cannnot be null.");
		this.colDefaultValues = checkNotNull(colDefaultValues, "The colDefaultValues cannnot be null.");
		Preconditions.checkArgument(! colJdbcTypes.isEmpty(), "The colJdbcTypes cannot be empty.");
		Preconditions.checkArgument(colJdbcTypes.size() == colNames.size(), "The colNames and colJdbcTypes must have the same size.");
		this.fieldName = checkNotNull(fieldName, "The fieldName cannot be null.");
		this.fieldType = checkNotNull(fieldType, "The fieldType cannot be null.");
		this.tableIndex = tableIndex;
		// Gives every column a FALSE flag so the list length matches colNames, e.g. three columns
		// give [false, false, false].
		this.oTexts = Lists.newArrayListWithCapacity(colNames.size());
		for (int i = 0; i < colNames.size(); i++) {
			this.oTexts.add(Boolean.FALSE);
		}
	}
	
	public PromoteFieldBuilder setFieldID(String fieldID) {
		this.fieldID = fieldID;
		return this;
	}
	
	public PromoteFieldBuilder setColumnCreationOperationId(String columnCreationOperationId) {
		this.columnCreationOperationId = columnCreationOperationId;
		return this;
	}
	
	public PromoteFieldBuilder setTableCreationOperationId(String tableCreationOperationId) {
		this.tableCreationOperationId = tableCreationOperationId;
		return this;
	}
	
	public PromoteFieldBuilder setRequired(AbstractFieldInfo.Required required) {
		this.required = required;
		return this;
	}
	
	/**
	 * Keeps the given list itself rather than a copy, after checking it has one entry per column.
	 */
	public PromoteFieldBuilder setOracleTextIndexes(List<Boolean> oTexts) {
		checkNotNull(oTexts, "The oTexts cannot be null.");
		Preconditions.checkArgument(oTexts.size() == colNames.size(), "The oTexts must to have the same size as colNames.");
		this.oTexts = oTexts;
		return this;
	}
	
	public PromoteFieldBuilder setExtraAttributes(Map<String, String> xAttributes) {
		// Clearing first makes this a replacement of earlier attributes rather than a merge.
		this.xAttributes.clear();
		this.xAttributes.putAll(xAttributes);
		return this;
	}
	
	/**
	 * When no field ID was set, each call generates a new GUID, so two builds from one builder
	 * yield different field IDs.
	 */
	public OperationDefinition build() {
		return OperationDefinitionFactory.promoteField(
			schemaID,
			entityID,
			fieldID == null ? Utils.createGuid() : fieldID,
			colNames,
			colJdbcTypes,
			colDefaultValues, 
			columnCreationOperationId,
			tableCreationOperationId,
			fieldName,
			fieldType,
			tableIndex,
			required,
			oTexts,
			xAttributes
		);
	}
		
	/**
	 * Resolves each column against the table set before constructing; the three lists are read
	 * index by index, so position i describes the same column in each.
	 */
	public static PromoteFieldBuilder promoteFieldBuilder(
		DFSchema schema, 
		TableSetInfo tsi, 
		String entityID, 
		List<String> colNames, 
		List<Integer> colJdbcTypes, 
		List<String> colDefaultValues, 
		String fieldName, 
		String fieldType, 
		int tableIndex
	) {
		// Checked here as well as in the constructor because the loops below index into these
		// lists before the constructor runs.
		Preconditions.checkNotNull(colNames, "The colNames cannnot be null.");
		Preconditions.checkArgument(! colNames.isEmpty(), "The colNames cannot be empty.");
		Preconditions.checkNotNull(colJdbcTypes, "The colJdbcTypes cannnot be null.");
		Preconditions.checkArgument(! colJdbcTypes.isEmpty(), "The colJdbcTypes cannot be empty.");
		Preconditions.checkArgument(colJdbcTypes.size() == colNames.size(), "The colNames and colJdbcTypes must have the same size.");
				
		// Each name is replaced by the name the table set reports for that column, or kept as
		// passed when the lookup fails.
		List<String> dbColNames = Lists.newArrayList();
		for (String cn : colNames) {
			dbColNames.add(getColumnNameFromDb(tsi, tableIndex, cn));
		}
				
		List<Integer> dbColJdbcTypes = Lists.newArrayList();
		for (int i = 0; i < colNames.size(); i++) {
			// Pairs colNames.get(i) with colJdbcTypes.get(i), so the caller's type only survives
			// when the table set lacks that column.
			dbColJdbcTypes.add(getColumnJdbcType(tsi, tableIndex, colNames.get(i), colJdbcTypes.get(i)));
		}
		
		List<String> dbColDefaultValues = Lists.newArrayList();
		for (int i = 0; i < colNames.size(); i++) {
			dbColDefaultValues.add(getColumnDefaultValue(tsi, tableIndex, colNames.get(i), colDefaultValues.get(i)));
		}
		
		// schema is dereferenced here, so a null schema fails with a NullPointerException.
		return new PromoteFieldBuilder(schema.getId(), entityID, dbColNames, dbColJdbcTypes, dbColDefaultValues, fieldName, fieldType, tableIndex);
	}

	/**
	 * Falls back to the given name when tsi is null, when tableIndex is not below the number of
	 * table infos (e.g. index 2 with two tables), or when the table has no such column.
	 */
	private static String getColumnNameFromDb(TableSetInfo tsi, int tableIndex, String columnName) {
		if (tsi != null) {
			if (tsi.getTableInfos().length > tableIndex) {
				final DBColInfo dbColInfo = tsi.getTableInfos()[tableIndex].getColumn(columnName);
				if (dbColInfo != null) {
					return dbColInfo.getColumnName();
				}
			}
		}
		return columnName;
	}

	/**
	 * Same lookup as getColumnNameFromDb; for example, a column absent from the table set returns
	 * the caller's defaultJdbcType unchanged.
	 */
	private static int getColumnJdbcType(TableSetInfo tsi, int tableIndex, String columnName, int defaultJdbcType) {
		if (tsi != null) {
			if (tsi.getTableInfos().length > tableIndex) {
				final DBColInfo dbColInfo = tsi.getTableInfos()[tableIndex].getColumn(columnName);
				if (dbColInfo != null) {
					return dbColInfo.getJdbcType();
				}
			}
		}
		return defaultJdbcType;
	}

	/**
	 * Once the column is found, its stored default value is returned even if it is null, so the
	 * caller's defaultValue applies only when the lookup fails.
	 */
	private static String getColumnDefaultValue(TableSetInfo tsi, int tableIndex, String columnName, String defaultValue) {
		if (tsi != null) {
			if (tsi.getTableInfos().length > tableIndex) {
				final DBColInfo dbColInfo = tsi.getTableInfos()[tableIndex].getColumn(columnName);
				if (dbColInfo != null) {
					return dbColInfo.getDefaultValue();
				}
			}
		}
		return defaultValue;
	}
		
	/**
	 * Builds a one-column operation without consulting any table set, passing -1 as the JDBC type
	 * and null as the default value.
	 */
	public static PromoteFieldBuilder promoteFieldBuilder(DFSchema schema, String entityID, String colName, String fieldName, String fieldType, int tableIndex) {
		final List<String> colNames = Collections.singletonList(colName);
		final List<Integer> dbColJdbcTypes = Collections.singletonList(-1);
		final List<String> dbColDefaultValues = Collections.singletonList(null);		
		return new PromoteFieldBuilder(schema.getId(), entityID, colNames, dbColJdbcTypes, dbColDefaultValues, fieldName, fieldType, tableIndex);
	}

	/**
	 * Each of the helpers below calls the single-column factory with a fixed fieldType string and
	 * changes nothing else.
	 */
	public static PromoteFieldBuilder promoteIntegerFieldBuilder(DFSchema schema, String entityID, String colName, String fieldName, int tableIndex) {
		return promoteFieldBuilder(schema, entityID, colName, fieldName, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBIntegerImpl", tableIndex);
	}
	
	public static PromoteFieldBuilder promoteTextFieldBuilder(DFSchema schema, String entityID, String colName, String fieldName, int tableIndex) {
		return promoteFieldBuilder(schema, entityID, colName, fieldName, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBTextImpl", tableIndex);
	}
	
	public static PromoteFieldBuilder promoteFloatFieldBuilder(DFSchema schema, String entityID, String colName, String fieldName, int tableIndex) {
		return promoteFieldBuilder(schema, entityID, colName, fieldName, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBFloatField", tableIndex);
	}
	
	public static PromoteFieldBuilder promoteBooleanFieldBuilder(DFSchema schema, String entityID, String colName, String fieldName, int tableIndex) {
		return promoteFieldBuilder(schema, entityID, colName, fieldName, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBBooleanImpl", tableIndex);
	}
	
	public static PromoteFieldBuilder promoteDateFieldBuilder(DFSchema schema, String entityID, String colName, String fieldName, int tableIndex) {
		return promoteFieldBuilder(schema, entityID, colName, fieldName, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBDateImpl", tableIndex);
	}
	
	public static PromoteFieldBuilder promoteBinaryFieldBuilder(DFSchema schema, String entityID, String colName, String fieldName, int tableIndex) {
		return promoteFieldBuilder(schema, entityID, colName, fieldName, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBBinaryImpl", tableIndex);
	}
	
	public static PromoteFieldBuilder promoteURLFieldBuilder(DFSchema schema, String entityID, String colName, String fieldName, int tableIndex) {
		return promoteFieldBuilder(schema, entityID, colName, fieldName, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBURLImpl", tableIndex);
	}
	
	public static PromoteFieldBuilder promoteDynamicURLFieldBuilder(DFSchema schema, String entityID, String colName, String fieldName, int tableIndex) {
		return promoteFieldBuilder(schema, entityID, colName, fieldName, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBDynamicURLField", tableIndex);
	}
	
	public static PromoteFieldBuilder promoteStructureFieldBuilder(DFSchema schema, String entityID, String colName, String fieldName, int tableIndex) {
		return promoteFieldBuilder(schema, entityID, colName, fieldName, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBJChemStructureImpl", tableIndex);
	}
	
}
