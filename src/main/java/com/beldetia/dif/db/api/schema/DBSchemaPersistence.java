/*
 * Lists the schemas recorded in the IJC metadata and creates new, empty database-backed schemas.
 * Creation first makes sure the named JChem property table exists on the platform, creating it
 * when absent. Only then does it create the metadata artefacts and record the new schema item,
 * returning its id. Both steps use the metadata DAO built for the platform in the constructor.
 */
package com.beldetia.dif.db.api.schema;

import com.beldetia.ijc.db.dao.schema.api.IjcMetadataDao;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDto;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.commons.util.Utils;
import com.im.df.api.ddl.DFCapability;
import com.im.ijcs.api.ddl.dto.SchemaInfo;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Lookup;

/**
 * Capability for listing and creating database backed schemas.
 * 
 */
public final class DBSchemaPersistence implements DFCapability {

    private static final Logger LOG = Logger.getLogger(DBSchemaPersistence.class.getName());
    private final DatabasePlatform databasePlatform;
    private final IjcMetadataDao ijcSchemaDao;

    public DBSchemaPersistence(DatabasePlatform platform) {
        this.databasePlatform = Preconditions.checkNotNull(platform, "platform");
        this.ijcSchemaDao = IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform);
    }

	/**
	 * Returns the values of the DAO's schema map; the environment argument is not used.
	 */
	public Collection<IjcSchemaDto> getAllSchemas(DFEnvironmentRO env) {
		Map<String, IjcSchemaDto> schemaMap = ijcSchemaDao.getAllSchemas();
		return schemaMap.values();
	}

	public String createEmptySchema(final String id, final String name, final String description, String jchemPropTableName, final DFEnvironmentRO env) {
		Preconditions.checkNotNull(name, "name");

		// A property table name without a schema part is qualified with the platform's default
		// schema, so it can be compared with the qualified names the platform reports.
		SchemaQualifiedName sqn = SchemaQualifiedName.valueOf(jchemPropTableName);
		if (Strings.isNullOrEmpty(sqn.getSchema())) {
			sqn = new SchemaQualifiedName(databasePlatform.getDefaultSchemaName(), jchemPropTableName);
		}

		Set<String> jchemPropTables = databasePlatform.buildJChemPropertyTableNames();
		// An exact match is tried first and then a case-insensitive one, so a table reported in
		// different case is not created again.
		boolean jchemPropTableExists = jchemPropTables.contains(sqn.toString());
		if (!jchemPropTableExists) {
			// lets try looking that up ignoring case
			for (String n : jchemPropTables) {
				if (n.equalsIgnoreCase(sqn.toString())) {
					jchemPropTableExists = true;
					break;
				}
			}
		}
		if (!jchemPropTableExists) {
			//need to create an empty table
			try {
				// The table manager is loaded by name through the lookup class loader and called
				// by reflection; any failure stops schema creation.
				ClassLoader cl = Lookup.getDefault().lookup(ClassLoader.class);
				Class<?> clazz = cl.loadClass("com.im.ijcs.impl.ddl.JChemTableManagerImpl");
				Method create = clazz.getDeclaredMethod("create", DatabasePlatformX.class);
				Method createJChemPropertyTable = clazz.getDeclaredMethod("createJChemPropertyTable", String.class, String.class, Map.class, DFFeedback.class);
				Object jctmi = create.invoke(null, databasePlatform);
				// The table is created with an empty property map, and progress is reported to the
				// environment's feedback.
				createJChemPropertyTable.invoke(jctmi, sqn.getSchema(), sqn.getTable(), Collections.emptyMap(), env.getFeedback());
			} catch (Exception e) {
				throw new IllegalStateException("Cannot create JChem property table " + sqn, e);
			}
		}

		// A null or empty id is replaced by a newly generated GUID, and that schema id is what the
		// method returns.
		final SchemaInfo info = new SchemaInfo(Strings.isNullOrEmpty(id) ? Utils.createGuid() : id, name, "IJC_Default_Implementation_v1_DBSchema", description);
		ijcSchemaDao.createDatabaseArtifacts();
		// The schema item is stored with type SCHEMA, the implementation type and the XML form of
		// the schema info, with the schema id passed for both id arguments.
		ijcSchemaDao.addIJCSchemaItem(info.getId(), null, info.getId(),
			"SCHEMA", info.getImplType(), info.getAsXml());
		return info.getId();
	}
}
