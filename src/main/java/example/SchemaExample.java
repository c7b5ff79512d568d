package example;

import com.beldetia.dif.db.api.XAttributeCapabilityImpl;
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
import com.im.df.api.util.DIFUtilities;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collection;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The host's part, as the README shows it: opens (or creates) a Derby database and a schema in
 * the folder given, prints the schema, counts this run in an extended attribute, and closes.
 */
public final class SchemaExample {

    public static void main(String[] args) throws SQLException {
        File folder = new File(args.length > 0 ? args[0] : "example-data");
        String url = "jdbc:derby:" + new File(folder, "db").getAbsolutePath();
        DBSchemaProviderImpl provider = new DBSchemaProviderImpl(
                new DriverManagerDataSource(url + ";create=true"), System.getProperty("user.name"));
        DBSchemaPersistence persistence = provider.getPersistence();
        Collection<IjcSchemaDto> schemas = persistence.getAllSchemas(DFEnvironmentRO.DEV_NULL);
        String id = schemas.isEmpty()
                ? persistence.createEmptySchema(null, "Example", "A schema made by the example", "JCHEMPROPERTIES",
                        DFEnvironmentRO.DEV_NULL)
                : schemas.iterator().next().getId();

        DBSchemaImpl schema = provider.open(id);
        try {
            XAttributeCapabilityImpl xattrs = (XAttributeCapabilityImpl) DIFUtilities.findCapability(schema,
                    XAttributeCapability.class);
            String runs = xattrs.getXAttribute("EXAMPLE_RUNS");
            System.out.println("Schema:      " + schema.getName() + " (" + schema.getId() + ")");
            System.out.println("Description: " + schema.getDescription());
            System.out.println("Runs before: " + (runs == null ? 0 : runs));
            for (DFEntity entity : schema.getEntities().getItems()) {
                System.out.println("Entity:      " + entity.getName());
            }
            DFLock lock = schema.getLockable().obtainLock("Example");
            try {
                DFEnvironmentRW env = EnvUtils.createRWFromRO(EnvUtils.createDefaultEnvironmentRO("Example", false), lock);
                int count = runs == null ? 1 : Integer.parseInt(runs) + 1;
                xattrs.putXAttribute("EXAMPLE_RUNS", String.valueOf(count), env);
                schema.setDescription("A schema made by the example, opened " + count + " time(s)", env);
            } finally {
                lock.release();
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
