/*
 * Runs a query definition as the main query of an execution and optionally logs the invocation.
 * find wraps the definition as the main definition in a fresh ExecutorContextImpl. It passes along
 * the injected Spring context, consumer, feedback, fetch size and timeout, then runs the executor
 * that QueryExecutors returns, inside a transaction. A finally block runs whether the query
 * returns or throws. There, if the DDL service reports logging enabled, it records the query uuid,
 * elapsed milliseconds, start timestamp, target table, user and schema id. setDdlService must be
 * called before find.
 */
package com.beldetia.dif.query.impl.executor;

import com.beldetia.dif.query.api.QueryDefinition;
import com.beldetia.dif.query.api.QueryService;
import com.beldetia.ijc.db.dao.schema.api.IjcLoggingDao;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.dml.TableColumn;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.dml.EarlyResultsConsumer;
import com.im.ijcs.api.ddl.DDLService;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.annotation.Transactional;

final class DefaultQueryService implements QueryService {

    private static final Logger LOGGER = Logger.getLogger(DefaultQueryService.class.getName());
    
    private String username;
    private String schemaID;
    /**
     * Created once from the platform in the constructor and reused for every logged invocation.
     */
    private final IjcLoggingDao ijcLoggingDao;
    private DDLService ddlService;
    /**
     * Injected by Spring; the context builder rejects a null application context, so find works
     * only after injection.
     */
    @Autowired
    private ApplicationContext appCtx;
    
    public DefaultQueryService(final DatabasePlatform platform) {
        ijcLoggingDao = IjcSchemaDaoFactory.getInstance().createIjcLoggingDao(platform);
    }

    @Transactional
    public List<?> find(QueryDefinition query, int fetchSize, int queryTimeout, EarlyResultsConsumer consumer, DFFeedback feedback) {
        // dt supplies the logged start timestamp and startTime the duration. A query that starts
        // at t and ends 250 ms later is logged with start t and 250.
        Date dt = new Date();
        final ExecutorContextImpl context = ExecutorContextImpl.builder()
                .setApplicationContext(appCtx)
                .setEarlyResultsConsumer(consumer)
                .setFeedback(feedback)
                .setFetchSize(fetchSize)
                .setQueryTimeout(queryTimeout)
                .setMainQueryDefinition(query)
                .build();
        long startTime = System.currentTimeMillis();
        LOGGER.log(Level.FINE, "Query execution starting...");
        try {
            // setMainQueryDefinition above wraps the definition as MainQueryDefinition, the type
            // Executor.Provider accepts. Guava's Optional.get throws IllegalStateException if no
            // executor was found.
            return QueryExecutors.getExecutor(context).get().run();
        } finally {
            LOGGER.log(Level.FINE, "Query execution finished.");
            if (ddlService.isLoggingEnabled()) {
                TableColumn selectColumn = query.getSelectColumn();
                // A definition without a select column is recorded as "virtual table".
                String table = selectColumn == null ? "virtual table" : selectColumn.getTable().toString();
                ijcLoggingDao.logInvocation(query.getUuid().toString(), System.currentTimeMillis() - startTime,
                        new Timestamp(dt.getTime()), "Executing a Query on " + table, username, schemaID);
            }
        }
    }

    public void setDdlService(DDLService ddlService) {
        this.ddlService = ddlService;
    }

    public void setUsername(String username) {
        this.username = username;
        LOGGER.log(Level.INFO, "Current user set to: {0}", username);
    }

    public void setSchemaID(String schemaID) {
        this.schemaID = schemaID;
        LOGGER.log(Level.INFO, "Schema ID set to: {0}", schemaID);
    }    
    
}
