/*
 * Builds and owns one schema's Spring context. The constructor makes a transaction manager over
 * the platform's data source and registers it as a named singleton, together with the platform,
 * database info, DDL service, user name and schema id. It then loads the query context definitions
 * from the classpath and refreshes the context. The getters hand out these pieces, the query
 * service is looked up from the context on each call, and close shuts the context down.
 */
package com.beldetia.dif.db.api.schema;

import com.beldetia.dif.query.api.QueryService;
import com.google.common.base.Preconditions;
import com.im.commons.db.DatabasePlatform;
import com.im.ijcs.api.ddl.DDLService;
import com.im.ijcs.api.ddl.JChemTableManager;

import javax.sql.DataSource;

import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.transaction.PlatformTransactionManager;

import stubs.signin.SignInStandIn;

/**
 * The services of one open schema: its database platform, transaction manager, table manager
 * and the query service, wired in the schema's Spring context.
 */
final class DBSchemaManagerImpl implements DBSchemaManager {

    private final DatabasePlatform platform;
    private final JChemTableManager tableManager;
    private final String schemaId;
    private final String userName;
    private final DataSourceTransactionManager transactionManager;
    private final ProviderManager providerManager;
    private final GenericApplicationContext context = new GenericApplicationContext();

    DBSchemaManagerImpl(DatabasePlatform platform, JChemTableManager tableManager, DDLService ddlService,
            String schemaId, String userName) {
        // Only the platform is null-checked; the data source and database info are read from it at
        // once. A null platform throws NullPointerException with the message "platform".
        this.platform = Preconditions.checkNotNull(platform, "platform");
        this.tableManager = tableManager;
        this.schemaId = schemaId;
        this.userName = userName;
        this.transactionManager = new DataSourceTransactionManager(platform.getDataSource());
        this.providerManager = new ProviderManager(new SignInStandIn(userName));
        // The singletons must be in the bean factory before refresh, when the context creates the
        // beans defined in the XML resource. A GenericApplicationContext can be refreshed only
        // once, so this happens in the constructor alone.
        context.getBeanFactory().registerSingleton("platform", platform);
        context.getBeanFactory().registerSingleton("dbInfo", platform.getDBInfo());
        context.getBeanFactory().registerSingleton("transactionManager", transactionManager);
        context.getBeanFactory().registerSingleton("ddlService", ddlService);
        context.getBeanFactory().registerSingleton("userName", userName);
        context.getBeanFactory().registerSingleton("schemaId", schemaId);
        new XmlBeanDefinitionReader(context).loadBeanDefinitions(
                new ClassPathResource("com/beldetia/dif/query/impl/executor/query-context.xml"));
        context.refresh();
    }

    GenericApplicationContext getContext() {
        return context;
    }

    @Override
    public JChemTableManager getTableManager() {
        return tableManager;
    }

    @Override
    public QueryService getQueryService() {
        // Looked up by type on each call; Spring throws if the context is closed or holds no
        // single QueryService bean.
        return context.getBean(QueryService.class);
    }

    @Override
    public ProviderManager getProviderManger() {
        return providerManager;
    }

    @Override
    public String getSchemaId() {
        return schemaId;
    }

    @Override
    public String getAuthenticatedUsername() {
        return userName;
    }

    @Override
    public DatabasePlatform getDatabasePlatform() {
        return platform;
    }

    @Override
    public DataSource getDataSource() {
        return platform.getDataSource();
    }

    @Override
    public PlatformTransactionManager getPlatformTransactionManager() {
        return transactionManager;
    }

    @Override
    public void close() {
        // Closes the Spring context; after this getQueryService fails, while the other getters
        // still return their fields.
        context.close();
    }

    @Override
    public String getDatabaseSchemaName() {
        return platform.getDefaultSchemaName();
    }
}
