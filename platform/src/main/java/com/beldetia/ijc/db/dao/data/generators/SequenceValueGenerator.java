/*
 * Reads ids from a named database sequence and picks the SQL for Oracle, Derby or any other
 * database on each call. Factory.createOptions turns stored parameters into SequenceOptions, which
 * stay invalid until a sequence name is set. create checks validity and builds the generator, and
 * createInstance can also run CREATE SEQUENCE. getDefinition stores the sequence name, and
 * addDropArtifactsOperations lets the sequence be dropped later.
 */
package com.beldetia.ijc.db.dao.data.generators;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Ids read from a database sequence.
 */
public final class SequenceValueGenerator extends AbstractValueGenerator {

    private static final Logger LOG = Logger.getLogger(SequenceValueGenerator.class.getName());
    /**
     * The type key stored with the entity. It is used for every database, not only Oracle.
     */
    static final String TYPE = "OracleSequence";
    /** Parameter: the sequence name, "SCHEMA.NAME" or "NAME". */
    static final String SEQUENCE_NAME = "SEQUENCE_NAME";
    /** Parameter: the schema of a sequence name given without one. */
    static final String SCHEMA_NAME_OPTION = "SCHEMA_NAME_OPTION";

    private final DatabasePlatform platform;
    /**
     * The schema part may be null, and quote then leaves the name unqualified.
     */
    private final SchemaQualifiedName sequence;

    private SequenceValueGenerator(DatabasePlatform platform, SchemaQualifiedName sequence) {
        super(TYPE);
        this.platform = platform;
        this.sequence = sequence;
    }

    @Override
    public Properties getDefinition() {
        Properties p = new Properties();
        // Only the name is stored, under the key that Factory.createOptions reads.
        p.setProperty(SEQUENCE_NAME, sequence.toString());
        return p;
    }

    @Override
    public void addDropArtifactsOperations(List<OperationDefinition> ops) {
        ops.add(OperationDefinitionFactory.dropSequence(sequence));
    }

    /** Reads the next value of the sequence. */
    @Override
    public Object nextValue() {
        // For example, schema APP and name ORDERS_SEQ give "APP"."ORDERS_SEQ", and on Derby the
        // query is VALUES NEXT VALUE FOR "APP"."ORDERS_SEQ".
        String name = quote(sequence);
        DBType dbType = platform.getDBInfo().getDBType();
        String sql = dbType == DBType.ORACLE ? "SELECT " + name + ".NEXTVAL FROM DUAL"
                : dbType == DBType.DERBY ? "VALUES NEXT VALUE FOR " + name
                : "SELECT NEXT VALUE FOR " + name;
        // One query per id, and the result is read as a Long.
        return platform.getJdbcTemplate().queryForObject(sql, Long.class);
    }

    @Override
    public String toString() {
        return TYPE + "[" + sequence + "]";
    }

    /**
     * Double quotes make the database match the names exactly, case included, both here and in
     * CREATE SEQUENCE.
     */
    private static String quote(SchemaQualifiedName name) {
        return (name.getSchema() == null ? "" : '"' + name.getSchema() + "\".") + '"' + name.getTable() + '"';
    }

    /** For integer id columns; creates the sequence when asked to. */
    public static final class Factory extends BaseFactory {

        private final DatabasePlatform platform;

        public Factory(DatabasePlatform platform) {
            super(TYPE, DBDatabaseInfo.PKType.INTEGER);
            this.platform = Preconditions.checkNotNull(platform, "platform");
        }

        @Override
        public DFValueGenerator.Options createOptions(Properties params) {
            // The schema option goes in first, so a schema written into the name overrides it.
            // "S1.ORDERS_SEQ" with the option S2 gives S1, and "ORDERS_SEQ" gives S2. With no
            // name, the options stay invalid.
            SequenceOptions o = new SequenceOptions(this);
            String name = params.getProperty(SEQUENCE_NAME);
            o.setSchemaName(params.getProperty(SCHEMA_NAME_OPTION));
            if (!Strings.isNullOrEmpty(name)) {
                SchemaQualifiedName sqn = SchemaQualifiedName.valueOf(name);
                if (sqn.getSchema() != null) {
                    o.setSchemaName(sqn.getSchema());
                }
                o.setSequenceName(sqn.getTable());
            }
            return o;
        }

        @Override
        DFValueGenerator create(DFValueGenerator.Options options) {
            SequenceOptions o = (SequenceOptions) options;
            // Invalid options fail here with an IllegalArgumentException that carries their error
            // message.
            Preconditions.checkArgument(o.isValid(), o.getErrorMessage());
            return new SequenceValueGenerator(platform, new SchemaQualifiedName(o.schemaName, o.sequenceName));
        }

        @Override
        public DFValueGenerator createInstance(DFValueGenerator.Options options, boolean createArtifacts,
                DFEnvironmentRW env) {
            // create runs first, so invalid options fail before any SQL is run.
            SequenceValueGenerator g = (SequenceValueGenerator) create(options);
            if (createArtifacts) {
                // Uses the same quoted name that nextValue reads from, so the first id is 1.
                String sql = "CREATE SEQUENCE " + quote(g.sequence) + " START WITH 1";
                LOG.log(Level.FINE, sql);
                platform.getJdbcTemplate().execute(sql);
            }
            return g;
        }
    }

    /** Options naming the sequence; by default after the table, as TABLE_SEQ. */
    private static final class SequenceOptions extends BaseOptions implements DFValueGenerator.Sequence {

        /**
         * Each of the two names is either null or non-empty, and Factory.create reads them
         * directly.
         */
        private String schemaName;
        private String sequenceName;

        SequenceOptions(Factory factory) {
            super(factory);
            // Leaves new options invalid until a name is set.
            setSequenceName(null);
        }

        @Override
        public void setSchemaName(String schemaName) {
            // An empty schema counts as none.
            this.schemaName = Strings.emptyToNull(schemaName);
        }

        void setSequenceName(String sequenceName) {
            this.sequenceName = Strings.emptyToNull(sequenceName);
            // Every name change resets the validity and fires "valid" when it flips.
            setErrorMessage(this.sequenceName == null ? "The sequence has no name." : null);
        }

        @Override
        public void setBaseName(SchemaQualifiedName tableName) {
            // A null table leaves the options unchanged.
            if (tableName != null) {
                if (tableName.getSchema() != null) {
                    setSchemaName(tableName.getSchema());
                }
                // For example, APP.ORDERS gives schema APP and name ORDERS_SEQ. A table without a
                // schema keeps the current schema, and an empty table name makes the options
                // invalid.
                setSequenceName(tableName.getTable().isEmpty() ? null : tableName.getTable() + "_SEQ");
            }
        }
    }
}
