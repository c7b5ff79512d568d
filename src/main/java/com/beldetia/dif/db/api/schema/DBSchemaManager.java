package com.beldetia.dif.db.api.schema;

import com.beldetia.dif.query.api.QueryService;
import com.im.commons.db.DatabasePlatform;
import com.im.ijcs.api.ddl.JChemTableManager;

import javax.sql.DataSource;

import org.springframework.security.authentication.ProviderManager;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * An interface managing all the related services in runtime.
 * 
 */
public interface DBSchemaManager {

    /**
     * Gets the {@link JChemTableManager} instance related to this {@link DBSchemaManager}.
     * 
     * @return the {@link JChemTableManager} instance
     */
    JChemTableManager getTableManager();

    /**
     * Gets the query service of the attached database.
     * 
     * @return {@link QueryService} instance
     */
    QueryService getQueryService();

    /**
     * Gets the {@link ProviderManager} instance associated with this {@link DBSchemaManager}.
     * 
     * @return {@link ProviderManager} instance
     */
    ProviderManager getProviderManger();

    /**
     * Gets the DIF id of the wrapped schema.
     * 
     * @return the DF id
     */
    String getSchemaId();

    /**
     * Gets the username of the authenticated user.
     * 
     * @return the username
     */
    String getAuthenticatedUsername();

    /**
     * Gets the platform information of this {@link DBSchemaManager}.
     * 
     * @return the {@link DatabasePlatform} instance
     */
    DatabasePlatform getDatabasePlatform();

    /**
     * Gets the data source for this schema manager.
     * 
     * @return the {@link DataSource} instance
     */
    DataSource getDataSource();

    /**
     * Gets the {@link PlatformTransactionManager} instance on this {@link DBSchemaManager}.
     * 
     * @return the related {@link PlatformTransactionManager}
     */
    PlatformTransactionManager getPlatformTransactionManager();

    /**
     * Closes this {@link DBSchemaManager} and frees all the underlying implementation dependent objects.
     * 
     */
    void close();

    /**
     * Gets the schema name of this {@link DBSchemaManager}.
     * 
     * @return schema name
     */
    String getDatabaseSchemaName();

}
