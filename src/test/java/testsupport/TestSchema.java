package testsupport;

import com.beldetia.dif.db.api.entity.DBEntityImpl;
import com.beldetia.dif.db.api.entity.newtype.DBNewEntityNT;
import com.beldetia.dif.db.api.field.DBFieldImpl;
import com.beldetia.dif.db.api.field.newtype.DBNewFieldNTO;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.api.schema.DBSchemaProviderImpl;
import com.beldetia.ijc.db.dao.data.generators.DFValueGenerator;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;

import java.util.Properties;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/** A schema in a new in-memory Derby database, opened as the README's example opens it, with a lock held. */
public final class TestSchema {

    public final DBSchemaProviderImpl provider;
    private final DriverManagerDataSource dataSource;
    public final JdbcTemplate jdbc;
    private final String id;
    public DBSchemaImpl schema;
    public DFEnvironmentRW env;
    private DFLock lock;

    public TestSchema(String database, String user) {
        // Derby keeps an in-memory database for as long as the JVM runs, so the same name again
        // opens the same data; callers pass a new name to get a fresh schema.
        dataSource = new DriverManagerDataSource("jdbc:derby:memory:" + database + ";create=true");
        provider = new DBSchemaProviderImpl(dataSource, user);
        jdbc = new JdbcTemplate(dataSource);
        // The returned id is what open and openAs use to find this schema again; progress is
        // discarded.
        id = provider.getPersistence().createEmptySchema(null, "Test", null, "JCHEMPROPERTIES", DFEnvironmentRO.DEV_NULL);
        open();
    }

    private void open() {
        schema = provider.open(id);
        // The "test" lock is held until reopen releases it, and env writes under it.
        lock = schema.getLockable().obtainLock("test");
        env = EnvUtils.createRWFromRO(EnvUtils.createDefaultEnvironmentRO("test", false), lock);
    }

    /** The schema opened again, by another user. */
    public DBSchemaImpl openAs(String user) {
        // This uses a new provider over the same data source, so the caller gets a second schema
        // object on the same stored schema.
        return new DBSchemaProviderImpl(dataSource, user).open(id);
    }

    /** An environment holding the schema's lock for user items (views, lists, queries, scripts). */
    public DFEnvironmentRW userEnv(DBSchemaImpl of) {
        // The user lockable is separate from the schema lock that env holds.
        return EnvUtils.createRWFromRO(EnvUtils.createDefaultEnvironmentRO("user items", false),
                of.getUserLockable().obtainLock("user items"));
    }

    /** Closes the schema and opens it again from what is stored. */
    public void reopen() {
        // The lock is released before close. open then replaces schema and env, so a caller that
        // kept the old ones must read t.schema and t.env again.
        lock.release();
        schema.close();
        open();
    }

    /** A new entity on a new table, its ids made by the schema's value generator of the type. */
    public DFEntity newEntity(String name, String generatorType) {
        return newEntity(schema, env, name, generatorType);
    }

    public static DFEntity newEntity(DBSchemaImpl schema, DFEnvironmentRW env, String name, String generatorType) {
        DFNewType<DFEntity> nt = DIFUtilities.findAppropriateNewType(schema.getEntities().getNewTypes(), false,
                DBEntityImpl.TYPE);
        DBNewEntityNT.Options options = (DBNewEntityNT.Options) nt.getOptions();
        options.setNewDFItemName(name);
        Properties props = new Properties();
        // The value generator is given the schema of the entity's new table.
        props.put("SCHEMA_NAME_OPTION", options.getTableName().getSchema());
        DFValueGenerator.Options generator = schema.getValueGeneratorFactory(generatorType).createOptions(props);
        generator.setCreateNew(true);
        options.setValueGeneratorOptions(generator);
        return nt.create(env).iterator().next();
    }

    /** A new field on a new column, of the standard data type (e.g. "DBTextImpl"). */
    public DFField newField(DFEntity entity, String name, String dataType) {
        // For example, "DBIntegerImpl" gives TYPE_PREFIX +
        // "IJC_Default_Implementation_v1_DBIntegerImpl".
        DFNewType<DFField> nt = DIFUtilities.findAppropriateNewType(entity.getFields().getNewTypes(), false,
                DBFieldImpl.TYPE_PREFIX + "IJC_Default_Implementation_v1_" + dataType);
        ((DBNewFieldNTO) nt.getOptions()).setNewDFItemName(name);
        return nt.create(env).iterator().next();
    }
}
