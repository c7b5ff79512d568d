package com.beldetia.dif.db.api.schema;

import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.google.common.base.Preconditions;
import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.ddl.DBItemsCache;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.friend.server.ApiKeyStore;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.SchemaInfo;
import com.im.ijcs.impl.ddl.DDLServiceImpl;
import com.im.ijcs.impl.ddl.JChemTableManagerImpl;

import javax.sql.DataSource;

/**
 * The schemas stored in one database, for one user: lists and creates them through
 * {@link #getPersistence()} and opens one; it is the parent of the open schemas' handles.
 */
public final class DBSchemaProviderImpl implements DFSchemaProvider {

    private final DatabasePlatformX platform;
    private final String userName;
    private final DBSchemaPersistence persistence;

    public DBSchemaProviderImpl(DataSource dataSource, String userName) {
        // One platform is shared by the persistence and by every schema this provider opens.
        this.platform = new DatabasePlatformX(Preconditions.checkNotNull(dataSource, "dataSource"));
        this.userName = Preconditions.checkNotNull(userName, "userName");
        this.persistence = new DBSchemaPersistence(platform);
    }

    public DBSchemaPersistence getPersistence() {
        return persistence;
    }

    /**
     * Opens the stored schema: builds it on the database catalogue, loads its stored items and
     * activates it. The caller closes it.
     */
    public DBSchemaImpl open(String schemaId) {
        // Each open gets its own DDL service, bound to this schema id and user.
        DDLServiceImpl ddlService = new DDLServiceImpl(platform, schemaId, userName);
        SchemaInfo info = ddlService.getSchemaInfo();
        // The cache covers the platform default schema plus the database schemas listed in the
        // stored schema info.
        DBItemsCache cache = DBItemsCache.create(platform, platform.getDefaultSchemaName(), info.getDbSchemas());
        DBSchemaImpl schema = new DBSchemaImpl(platform.getDBInfo(), IjcSchemaDaoFactory.SYSTEM_TABLES, cache,
                ddlService, info.getId(), info.getName(), info.getDescription()) {
            {
                // This runs during construction, so the API key capability is present before init
                // and before the items load.
                addCapability(new ApiKeyStore(platform));
            }
        };
        // The extra attributes are set from the stored info before init.
        schema.initXAttributes(InfoUtils.propsToMap(info.getXAttributes()));
        DBSchemaManagerImpl manager = new DBSchemaManagerImpl(platform, JChemTableManagerImpl.create(platform),
                ddlService, schemaId, userName);
        // The schema is initialised with the persistence and manager before the provider, the bean
        // factory and the roles are set.
        schema.init(persistence, manager);
        schema.setSchemaProvider(this);
        schema.setSchemaBeanFactory(manager.getContext());
        schema.setupDmlRole(true);
        schema.setupDdlRole(true);
        // Active before the load, so each loaded item is activated and found by those after it
        // (a pivot entity finds its source entity).
        schema.activate();
        // The lock is held for the whole load. The finally block releases it even if loading
        // throws.
        DFLock lock = schema.getLockable().obtainLock("Loading the schema");
        try {
            DFEnvironmentRW env = EnvUtils.createRWFromRO(
                    EnvUtils.createDefaultEnvironmentRO("Loading the schema", false), lock);
            schema.schemaChanged(ddlService.loadSchemaItems(
                    DIFUtilities.findCapability(schema, IJCUserLoginService.class).getMe()), env);
        } finally {
            lock.release();
        }
        return schema;
    }
}
