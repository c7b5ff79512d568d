/*
 * Builds a schema provider on a Derby data source created on demand, then reuses the first stored
 * schema or creates one. Reads that use the read-only DEV_NULL environment need no lock. Every
 * write (entity, fields, rows, attribute, description) runs in a read-write environment built
 * around a lock, which is released before the rows are printed. The schema is closed in a finally
 * block, and only after that is the Derby database shut down. The run count lives in a schema
 * extended attribute, so it survives from run to run.
 */
package example;

import com.beldetia.dif.db.api.XAttributeCapabilityImpl;
import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.entity.DBEntityImpl;
import com.beldetia.dif.db.api.entity.newtype.DBNewEntityNT;
import com.beldetia.dif.db.api.field.DBFieldImpl;
import com.beldetia.dif.db.api.field.newtype.DBNewFieldNTO;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.api.schema.DBSchemaPersistence;
import com.beldetia.dif.db.api.schema.DBSchemaProviderImpl;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDto;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.SortDirective;
import com.im.df.api.support.DFDao;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The host's part, as the README shows it: opens (or creates) a Derby database and a schema in
 * the folder given, on the first run creates an entity with a text and a number field and a few
 * rows, counts this run in an extended attribute, prints the schema and the rows, runs one query
 * and prints the ids it finds, and closes.
 */
public final class SchemaExample {

    /** An entity on a new table, ids from the first value generator offered, with a text and a number field and three rows. */
    private static void createCompounds(DBSchemaImpl schema, DFEnvironmentRW env) {
        // As in the tests, false picks the new type that makes a new table; true gives the options
        // over an existing table.
        DFNewType<DFEntity> entityType = DIFUtilities.findAppropriateNewType(schema.getEntities().getNewTypes(), false,
                DBEntityImpl.TYPE);
        ((DBNewEntityNT.Options) entityType.getOptions()).setNewDFItemName("Compounds");
        // create returns a collection; its first element is the new entity.
        DFEntity compounds = entityType.create(env).iterator().next();
        // The data type names are appended to DBFieldImpl.TYPE_PREFIX in createField to form the
        // field type id.
        DFField name = createField(compounds, "Name", "IJC_Default_Implementation_v1_DBTextImpl", env);
        DFField mass = createField(compounds, "Mass", "IJC_Default_Implementation_v1_DBFloatField", env);
        DFDao dao = ((DBEntityAbstractImpl) compounds).getDao();
        // Row maps are keyed by field id, not by field name, and give no id, so the entity's id
        // generator supplies one.
        dao.insert(Map.<String, Object>of(name.getId(), "Water", mass.getId(), 18.015), null, env);
        dao.insert(Map.<String, Object>of(name.getId(), "Ethanol", mass.getId(), 46.07), null, env);
        dao.insert(Map.<String, Object>of(name.getId(), "Benzene", mass.getId(), 78.11), null, env);
    }

    private static DFField createField(DFEntity entity, String name, String dataType, DFEnvironmentRW env) {
        // The field type id is the prefix plus the data type name, for example the prefix followed
        // by IJC_Default_Implementation_v1_DBTextImpl.
        DFNewType<DFField> fieldType = DIFUtilities.findAppropriateNewType(entity.getFields().getNewTypes(), false,
                DBFieldImpl.TYPE_PREFIX + dataType);
        ((DBNewFieldNTO) fieldType.getOptions()).setNewDFItemName(name);
        return fieldType.create(env).iterator().next();
    }

    private static void printRows(DBSchemaImpl schema, DFEntity entity) {
        DFEntityDataProvider rows = schema.getDataProvider().getEntityDataProvider(entity);
        // The ids of all rows, in no requested order.
        List<? extends Comparable<?>> ids = rows.queryForIds(DFTermExpression.ALL_DATA, SortDirective.EMPTY,
                DFEnvironmentRO.DEV_NULL);
        // A single getData call fetches every field of every row, as a map from row id to a map
        // from field id to value.
        Map<Comparable<?>, Map<String, Object>> data = rows.getData(ids, new HashSet<>(entity.getFields().getItems()),
                DFEnvironmentRO.DEV_NULL);
        for (Comparable<?> id : ids) {
            StringBuilder line = new StringBuilder("  row");
            for (DFField field : entity.getFields().getItems()) {
                // A missing value prints as null.
                line.append("  ").append(field.getName()).append('=').append(data.get(id).get(field.getId()));
            }
            System.out.println(line);
        }
    }

    /** Runs one query on the compounds, Mass &gt; 40 sorted by Name, and prints the ids it finds. */
    private static void printHeavyCompounds(DBSchemaImpl schema, DFEntity compounds) {
        // get() throws NoSuchElementException when the field is absent; main calls this only for
        // the entity named Compounds.
        DFField name = compounds.getFields().getItems().stream().filter(f -> f.getName().equals("Name")).findFirst().get();
        DFField mass = compounds.getFields().getItems().stream().filter(f -> f.getName().equals("Mass")).findFirst().get();
        // With the rows from createCompounds, this matches Ethanol (46.07) and Benzene (78.11) but
        // not Water (18.015).
        DFTermExpression heavy = DFTermsFactory.createFieldOperatorValueExpr(Operators.GREATER_THAN, mass, null, 40);
        List<? extends Comparable<?>> ids = schema.getDataProvider().getEntityDataProvider(compounds).queryForIds(heavy,
                new SortDirective(List.of(new SortDirective.Item(name, true))), DFEnvironmentRO.DEV_NULL);
        System.out.println("Query:       Mass > 40, sorted by Name: ids " + ids);
    }

    public static void main(String[] args) throws SQLException {
        // Without an argument the data goes to example-data under the working directory.
        File folder = new File(args.length > 0 ? args[0] : "example-data");
        String url = "jdbc:derby:" + new File(folder, "db").getAbsolutePath();
        // create=true lets Derby make the database on the first run, and the schema user is the
        // operating system user.
        DBSchemaProviderImpl provider = new DBSchemaProviderImpl(
                new DriverManagerDataSource(url + ";create=true"), System.getProperty("user.name"));
        DBSchemaPersistence persistence = provider.getPersistence();
        Collection<IjcSchemaDto> schemas = persistence.getAllSchemas(DFEnvironmentRO.DEV_NULL);
        // When schemas exist, the first one in the collection's iteration order is reused and no
        // new schema is created.
        String id = schemas.isEmpty()
                ? persistence.createEmptySchema(null, "Example", "A schema made by the example", "JCHEMPROPERTIES",
                        DFEnvironmentRO.DEV_NULL)
                : schemas.iterator().next().getId();

        DBSchemaImpl schema = provider.open(id);
        try {
            // The capability is used through its implementation class for reading and writing the
            // attribute.
            XAttributeCapabilityImpl xattrs = (XAttributeCapabilityImpl) DIFUtilities.findCapability(schema,
                    XAttributeCapability.class);
            // Null on the first run, when the attribute has not yet been written.
            String runs = xattrs.getXAttribute("EXAMPLE_RUNS");
            System.out.println("Schema:      " + schema.getName() + " (" + schema.getId() + ")");
            System.out.println("Description: " + schema.getDescription());
            System.out.println("Runs before: " + (runs == null ? 0 : runs));
            // The lock is needed for the read-write environment below and is released in the
            // finally block, even when a write fails.
            DFLock lock = schema.getLockable().obtainLock("Example");
            try {
                DFEnvironmentRW env = EnvUtils.createRWFromRO(EnvUtils.createDefaultEnvironmentRO("Example", false), lock);
                // The entity and rows are made only while the schema has no entities; a schema
                // that already has other entities never gets Compounds.
                if (schema.getEntities().getItems().isEmpty()) {
                    createCompounds(schema, env);
                }
                // A stored "2" gives 3; a stored value that is not a number makes parseInt throw.
                int count = runs == null ? 1 : Integer.parseInt(runs) + 1;
                xattrs.putXAttribute("EXAMPLE_RUNS", String.valueOf(count), env);
                schema.setDescription("A schema made by the example, opened " + count + " time(s)", env);
            } finally {
                lock.release();
            }
            // Printing happens after the lock is released, since reading uses only read-only
            // environments.
            for (DFEntity entity : schema.getEntities().getItems()) {
                System.out.println("Entity:      " + entity.getName());
                printRows(schema, entity);
                if (entity.getName().equals("Compounds")) {
                    printHeavyCompounds(schema, entity);
                }
            }
        } finally {
            schema.close();
        }
        try {
            DriverManager.getConnection(url + ";shutdown=true");
        } catch (SQLException expected) {
            // Derby reports a clean shutdown of a database as an exception.
        }
    }
}
