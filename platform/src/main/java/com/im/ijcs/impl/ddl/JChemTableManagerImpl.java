package com.im.ijcs.impl.ddl;

import com.google.common.base.Preconditions;
import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.DBTableInfoImpl;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfoFactory;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The table manager of a database: table sets read from its catalogue, and JChem property tables.
 */
public final class JChemTableManagerImpl implements JChemTableManager {

    private static final Logger LOG = Logger.getLogger(JChemTableManagerImpl.class.getName());
    /** Table manager type of a plain table or view. */
    private static final String STANDARD_TABLE_TYPE = "std";

    private final DatabasePlatformX platform;

    private JChemTableManagerImpl(DatabasePlatformX platform) {
        this.platform = Preconditions.checkNotNull(platform, "platform");
    }

    public static JChemTableManagerImpl create(DatabasePlatformX platform) {
        return new JChemTableManagerImpl(platform);
    }

    /**
     * Creates a JChem property table (a name/value store) and stores the properties in it.
     *
     * @param schema the database schema, null for the default one
     */
    public void createJChemPropertyTable(String schema, String table, Map<String, String> properties,
            DFFeedback feedback) {
        String name = SchemaQualifiedName.schemaPlusTable(schema, table);
        if (feedback != null) {
            feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, "Creating JChem property table " + name, null);
        }
        String sql = "CREATE TABLE " + name + " (" + DatabasePlatformX.JCHEM_PROPERTY_NAME_COLUMN
                + " VARCHAR(200) NOT NULL PRIMARY KEY, " + DatabasePlatformX.JCHEM_PROPERTY_VALUE_COLUMN + " VARCHAR(4000))";
        LOG.log(Level.FINE, sql);
        JdbcTemplate template = platform.getJdbcTemplate();
        template.execute(sql);
        for (Map.Entry<String, String> p : properties.entrySet()) {
            template.update("INSERT INTO " + name + " (" + DatabasePlatformX.JCHEM_PROPERTY_NAME_COLUMN + ", "
                    + DatabasePlatformX.JCHEM_PROPERTY_VALUE_COLUMN + ") VALUES (?, ?)", p.getKey(), p.getValue());
        }
    }

    /** A standard table set ("std") over the table or view as the database holds it now; null for other types. */
    @Override
    public TableSetInfo getTableSetInfo(String dbSchema, String table, String tableType) {
        if (!STANDARD_TABLE_TYPE.equals(tableType)) {
            return null;
        }
        DBTableInfo ti = DBTableInfoImpl.read(platform, dbSchema == null ? platform.getDefaultSchemaName() : dbSchema, table);
        return ti == null ? null : TableSetInfoFactory.createStandardTableSetInfo(ti);
    }
}
