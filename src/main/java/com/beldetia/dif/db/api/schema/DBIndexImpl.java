/*
 * Manages indexes for a database-backed schema, turning each request into one operation applied
 * through DBSchemaImpl. Drop, rebuild and create first check the caller's lock against the
 * schema's global lockable. Drop and rebuild then consult canBeDropped or canBeRebuilded and throw
 * IllegalStateException with a bundle message when refused. findIndex only reads a table's index
 * list.
 */
package com.beldetia.dif.db.api.schema;

import com.google.common.base.Preconditions;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeAbstractTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBIndexCapability;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

/** Implementation of the DB index capability for a database managed schema. */
final class DBIndexImpl implements DBIndexCapability {

	private final DBSchemaImpl schemaImpl;

	DBIndexImpl(final DBSchemaImpl schemaImpl) {
		this.schemaImpl = Preconditions.checkNotNull(schemaImpl, "schemaImpl");
	}

	public void dropIndex(final DBIndexInfo index, final DFEnvironmentRW env) {
		schemaImpl.getGlobalLockable().checkLock(env.getLock());
		if (!canBeDropped(index))
			throw new IllegalStateException(NbBundle.getMessage(DBIndexImpl.class, "MSG_CantDropIndex"));
		schemaImpl.applyOperation(OperationDefinitionFactory.dropIndex(index), env);
	}

	/**
	 * Refused while the schema is locked forever, and always for indexes whose type name is
	 * JC_IDXTYPE.
	 */
	public boolean canBeDropped(final DBIndexInfo index) {
		if (schemaImpl.getGlobalLockable().isLockedForever())
			return false;
		if ("JC_IDXTYPE".equals(index.getIndexTypeName()))
			return false;
		return true;
	}

	public boolean canBeRebuilded(final DBIndexInfo index) {
		if (schemaImpl.getGlobalLockable().isLockedForever())
			return false;
		// Whether an index can be rebuilt depends on the database, not the index: the rebuild is
		// refused when the database lists REBUILD_INDEX among its unsupported operations.
		return !schemaImpl.getDBInfo().getUnsupportedDatabaseOperations().contains(DBDatabaseInfo.DatabaseOperation.REBUILD_INDEX);
	}

	public void rebuildIndex(final DBIndexInfo index, final DFEnvironmentRW env) {
		schemaImpl.getGlobalLockable().checkLock(env.getLock());
		if (!canBeRebuilded(index))
			throw new IllegalStateException(NbBundle.getMessage(DBIndexImpl.class, "MSG_CantRebuildIndex"));

		// The table name is schema-qualified, with the schema's default database schema filled in
		// when missing, and then used as the key for the table set lookup in the items cache.
		String schemaPlusTable = SchemaQualifiedName.schemaPlusTable(index.getSchemaName(), index.getTableName());
		schemaPlusTable = SchemaQualifiedName.addSchemaToTableIfMissing(schemaImpl.getDefaultDBSchemaName(), schemaPlusTable);
		OperationDefinition op = null;
		TableSetInfo tsi = schemaImpl.getDBItemsCache().getTableSetInfo(schemaPlusTable);
		// A cartridge rebuild is used only when the table belongs to a JChem cartridge table set
		// and this index is that table set's own index, compared by schema-qualified name. Every
		// other index gets a plain rebuild.
		if (tsi != null && tsi instanceof JChemCartridgeAbstractTableSetInfo) {
			JChemCartridgeAbstractTableSetInfo jtsi = (JChemCartridgeAbstractTableSetInfo) tsi;
			String schemaPlusIndex = SchemaQualifiedName.schemaPlusTable(index.getIndexSchema(), index.getIndexName());
			if (schemaPlusIndex.equals(jtsi.getIndexName()))
				op = OperationDefinitionFactory.rebuildCartridgeIndex(index, false);
		}
		if (op == null)
			op = OperationDefinitionFactory.rebuildIndex(index);

		schemaImpl.applyOperation(op, env);
	}

	public void createIndex(final String indexName, final String indexType, final DBTableInfo table, final List<String> columns, final List<Boolean> order, final DFEnvironmentRW env) {
		schemaImpl.getGlobalLockable().checkLock(env.getLock());
		// Column names are upper-cased before the index is added, while the order list is passed
		// unchanged; the index name is qualified with the table's schema.
		final List<String> upColumns = new ArrayList<String>();
		for (String s : columns)
			upColumns.add(s.toUpperCase());
		String schemaPlusIndexName = SchemaQualifiedName.schemaPlusTable(table.getSchema(), indexName);
		String schemaPlusTableName = new SchemaQualifiedName(table).toString();
		schemaImpl.applyOperation(OperationDefinitionFactory.addIndex(
			schemaPlusIndexName, indexType, table.getSchema(),
			schemaPlusTableName, upColumns, order), env);
	}

	/**
	 * Returns the first index whose columns match cols in count and in order, comparing names
	 * without case. For example, cols [a, b] matches an index on (A, B) but not one on (B, A). A
	 * null table or no match gives null.
	 */
	public DBIndexInfo findIndex(final DBTableInfo ti, final List<String> cols) {
		if (ti != null) {
			final List<DBIndexInfo> infos = ti.getIndexInfo();
			for (DBIndexInfo ii : infos) {
				final DBIndexInfo.Column[] icols = ii.getColumns();
				if (icols.length != cols.size())
					continue;
				boolean found = true;
				for (int i = 0; i < cols.size(); i++) {
					if (cols.get(i).compareToIgnoreCase(icols[i].getColumnName()) != 0) {
						found = false;
						break;
					}
				}
				if (found)
					return ii;
			}
		}
		return null;
	}
}
