/*
 * Runs a parameterised SQL query once and returns its mapped rows, with cancel, timeout and error
 * handling around the run. The query text first passes through the context's subquery replacer.
 * Named parameters are then expanded into positional values and bound by every injected
 * QueryParameterProcessor through a caching PreparedStatementCreator that the JDBC template also
 * uses. A listener registered on the feedback object closes the statement when a "cancel" property
 * change arrives and, for cartridge queries, kills the matching server tasks on a background
 * processor. The executor must receive a context through initContext before run or execute is
 * called, and it refuses a second execution.
 */
package com.beldetia.dif.query.impl.executor;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TaskInfo;
import beldetia.jchem.cartridge.util.TaskUtil;

import com.beldetia.dif.query.api.QueryExecutionException;
import com.beldetia.dif.query.api.QueryParameter;
import com.beldetia.dif.query.api.SQLParamQueryDefinition;
import com.beldetia.dif.query.spi.executor.ExecutorContext;
import com.beldetia.dif.query.spi.executor.QueryExecutor;
import com.beldetia.dif.query.spi.executor.QueryExecutorProvider;
import com.beldetia.dif.query.spi.executor.QueryParameterProcessor;
import com.beldetia.dif.query.spi.executor.SubqueryReplacer;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.util.CommonsDbcpNativeJdbcExtractor;
import com.im.commons.db.util.DBUtils;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.dml.EarlyResultsConsumer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.jdbc.core.ParameterDisposer;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.jdbc.core.SqlProvider;
import org.springframework.jdbc.core.namedparam.AbstractSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcDaoSupport;
import org.springframework.jdbc.core.namedparam.NamedParameterUtils;
import org.springframework.jdbc.core.namedparam.ParsedSql;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.util.Assert;
import org.openide.util.lookup.ServiceProvider;

/**
 * Single-use executor; all per-run settings (feedback, fetch size, timeout, consumer, subquery
 * replacer) are read from the ExecutorContext rather than kept in fields.
 */
class SqlExecutor extends NamedParameterJdbcDaoSupport implements QueryExecutor {

    private static final Logger LOG = Logger.getLogger(SqlExecutor.class.getName());

    /**
     * Version passed to isCartridgeQueryOfVersion to decide whether retrieveJCCErrors runs after a
     * successful query.
     */
    private static final String JCC_V5100 = "5.10.0";

    /**
     * Error codes that executeQuery turns into a feedback warning plus a thrown
     * QueryExecutionException instead of an empty result.
     */
    private static final List<Integer> JCC_ODCIINDEXSTART_ROUTINE_ERROR_CODES = Arrays.asList(29902, 29904);
    /**
     * Error code that, together with a marker in the message text, makes executeQuery return an
     * empty list instead of throwing.
     */
    private static final int ORACLE_TEXT_INDEX_FETCH_ERROR = 29903;

    /**
     * Created lazily by getCancelRequestProcessor; stays null if no cancellation ever needs
     * server-side task killing.
     */
    private RequestProcessor requestProcessor;
    /**
     * Every processor in this list binds parameters in setValues, and together they must bind
     * every value.
     */
    @Autowired
    private List<QueryParameterProcessor<?>> paramProcessors;

    /**
     * Supplies the database type, used for the default fetch size, and the cartridge server
     * version, used for the cartridge-query checks.
     */
    private final DBDatabaseInfo dbInfo;

    /**
     * Set on the first executeQuery call and never reset, so a second call fails its precondition.
     */
    private boolean executed = false;
    /**
     * Null until initContext; every context-backed getter below dereferences it.
     */
    private ExecutorContext context;

    /**
     * Takes both the schema info and the data source from the platform, so the queries and the
     * version checks refer to the same database.
     */
    SqlExecutor(DatabasePlatform databasePlatform) {
        this.dbInfo = databasePlatform.getDBInfo();
        setDataSource(databasePlatform.getDataSource());
    }

    /**
     * Rewrites the query through the subquery replacer, then delegates to executeQuery with a
     * parameter source over the definition and a list extractor that feeds the early-results
     * consumer and feedback.
     */
    public List<?> execute(SQLParamQueryDefinition sqlQuery) {
        LOG.log(Level.FINER, "{0} executing query: {1}", new Object[]{this, sqlQuery.getSqlQuery()});

        String selectString = getSubqueryReplacer().replaceSQLQuery(sqlQuery.getSqlQuery(),
                sqlQuery.getNonSqlSearches());
        RowMapper<?> mapper = sqlQuery.getRowMapper();
        // The same lock object goes to the list extractor and to the cancel listener, where
        // cancelQuery runs while holding it.
        Object extractDataLock = new Object();
        return executeQuery(selectString,
            new QueryParameterSource(sqlQuery),
            new DFFeedbackListExtractor(mapper, getConsumer(), getFeedback(), extractDataLock),
            extractDataLock);
    }

    /**
     * Returns the extracted rows. It returns an empty list when the query was cancelled, timed out
     * or its task was killed, and throws QueryExecutionException for other failures. The
     * connection is released in every case.
     */
    private List<?> executeQuery(String sql, SqlParameterSource paramSource,
            ResultSetExtractor<List<?>> extractor, final Object extractDataLock) {
        // Checked before feedback and fetch size, so even a call that then fails a precondition
        // counts as the single allowed execution.
        Preconditions.checkState(!executed, "The executor is intended to be used only once");
        executed = true;

        Preconditions.checkState(getFeedback() != null, "Feedback must be set.");
        // setValues reads the fetch size, and a null here would fail when it is unboxed there.
        Preconditions.checkState(getFetchSize() != null, "FetchSize must be set.");

        // buildValueArray yields one entry per placeholder occurrence, in order. getValue throws
        // IllegalArgumentException for a name the definition lacks.
        ParsedSql parsedSql = NamedParameterUtils.parseSqlStatement(sql);
        final Object[] params = NamedParameterUtils.buildValueArray(parsedSql, paramSource, null);
        PreparedStatementCreator psCreator = createPreparedStatementCreator(parsedSql, paramSource, params);

        // Set by the cancel listener. The error handlers read it to tell a user cancellation from
        // a genuine failure.
        final AtomicBoolean cancelled = new AtomicBoolean(false);

        Connection connection = null;
        try {
            connection = getConnection();
            // The creator caches the statement it builds here, and the JDBC template later
            // receives that same instance. The timeout set below and the statement closed by the
            // cancel listener therefore belong to the running query.
            PreparedStatement ps = psCreator.createPreparedStatement(connection);

            // Zero or negative leaves the driver's default timeout in place.
            int queryTimeout = context.getQueryTimeout();
            if (queryTimeout > 0) {
                LOG.log(Level.INFO, "Running query with timeout {0} seconds", queryTimeout);
                ps.setQueryTimeout(queryTimeout);
            }

            // Null unless this is a cartridge query on a newer server version. A null ID makes
            // cancelQuery skip the server-side task kill.
            String jccSessionId = getJccSessionId(connection, sql);
            PropertyChangeListener pcl = createCancelPCL(cancelled, extractDataLock, jccSessionId, ps, params);

            getFeedback().addPropertyChangeListener(pcl);

            // The template uses the already-prepared statement. Because the creator is a
            // ParameterDisposer, the template calls cleanupParameters on it after the query.
            List<?> query = getJdbcTemplate().query(psCreator, extractor);

            // Runs only after a successful extraction, so cartridge row errors reach the feedback
            // as warnings alongside the result.
            if (isCartridgeQueryOfVersion(sql, JCC_V5100)) {
                retrieveJCCErrors();
            }

            return query;

        } catch (UncategorizedSQLException ex) {
            // Checks run in order: two message-marker cases that return empty, then the interrupt
            // codes that throw, then cancellation. Anything else falls through to the generic
            // throw below.
            Throwable cause = ex.getCause();
            if (cause instanceof SQLException) {
                SQLException sqle = (SQLException) cause;

                int errorCode = sqle.getErrorCode();
                String errorMessage = sqle.getMessage();

                if ((errorCode == ORACLE_TEXT_INDEX_FETCH_ERROR) && errorMessage.contains("ORA-20107")) {
                    String message = "JCC task killed.";
                    LOG.log(Level.INFO, message, cause);
                    return ImmutableList.of();
                }
                if ((errorCode == ORACLE_TEXT_INDEX_FETCH_ERROR) && errorMessage.contains("ORA-01013")) {
                    String message = "Query timed out.";
                    LOG.log(Level.WARNING, message, new QueryExecutionException(message, cause));
                    return ImmutableList.of();
                }
                if (JCC_ODCIINDEXSTART_ROUTINE_ERROR_CODES.contains(errorCode)) {
                    String message = "Query interrupted.";

                    // The driver's own message goes to the user as a warning before the exception
                    // propagates.
                    getFeedback().addMessage(DFFeedback.Type.WARNING, errorMessage, null);

                    QueryExecutionException queryException = new QueryExecutionException(message, cause);
                    LOG.log(Level.SEVERE, message, queryException);
                    throw queryException;
                }
                // Cancellation is checked only after the specific codes, so an interrupt code
                // still throws even if cancel was requested.
                if (cancelled.get()) {
                    String message = "Query cancelled.";
                    LOG.log(Level.INFO, message, cause);
                    return ImmutableList.of();
                }
            }

            String message = "Query interrupted.";
            QueryExecutionException queryException = new QueryExecutionException(message, cause);
            LOG.log(Level.SEVERE, message, queryException);
            throw queryException;
        } catch (DataAccessException ex) {
            Throwable cause = ex.getCause();
            // Cancellation takes precedence over a timeout here, the reverse of the order in the
            // branch above.
            if (cancelled.get()) {
                String message = "Query was cancelled.";
                LOG.log(Level.INFO, message, cause);
                return ImmutableList.of();
            }
            if (cause instanceof SQLTimeoutException) {
                String message = "Query timed out.";
                LOG.log(Level.WARNING, message, new QueryExecutionException(message, cause));
                return ImmutableList.of();
            }

            // Any other data access failure is reported with the localised network-error message.
            String message = NbBundle.getMessage(Executor.class, "MSG_networkError");
            QueryExecutionException queryException = new QueryExecutionException(message, cause);
            LOG.log(Level.SEVERE, message, queryException);
            throw queryException;
        } catch (SQLException sqle) {
            // Reached when preparing the statement or setting its timeout fails directly. The
            // exception is translated only to give the log a consistent DataAccessException form.
            DataAccessException dae = DBUtils.translate(getExceptionTranslator(), sqle.getMessage(), null, sqle);
            String message = "SQL Exception during query exec. Malformed SQL or closed connection.";

            LOG.log(Level.SEVERE, message, dae);
            throw new QueryExecutionException(message, dae);
        } finally {
            // Runs on every exit path, including the empty-list returns.
            releaseConnection(connection);
        }
    }

    /**
     * Builds the creator from the SQL with named placeholders replaced by positional ones and from
     * one SqlParameterValue per placeholder.
     */
    private PreparedStatementCreator createPreparedStatementCreator(ParsedSql parsedSql, SqlParameterSource paramSource,
            final Object[] params) {
        String sqlToUse = NamedParameterUtils.substituteNamedParameters(parsedSql, paramSource);
        LOG.log(Level.FINE, "SQL to execute: {0}", sqlToUse);

        // The type array lines up index for index with params, since both come from the same
        // parsed SQL.
        int[] paramTypes = NamedParameterUtils.buildSqlTypeArray(parsedSql, paramSource);
        List<SqlParameterValue> values = Lists.newArrayList();
        for (int i = 0; i < params.length; i++) {
            Object param = params[i];
            SqlParameterValue value;
            // Values that already carry an SQL type keep it. Others are wrapped with the type
            // registered by QueryParameterSource.
            if (param instanceof SqlParameterValue) {
                value = (SqlParameterValue) param;
            } else {
                value = new SqlParameterValue(paramTypes[i], param);
            }
            values.add(value);
            LOG.log(Level.FINER, "Parameter: {0} = {1} [{2}]", new Object[]{value, value.getValue(),
                    value.getValue() == null ? null : value.getValue().getClass()});
        }

        return new PreparedStatementCreatorImpl(sqlToUse, values);
    }

    /**
     * The listener fires for every feedback property change but acts only on "cancel".
     */
    private PropertyChangeListener createCancelPCL(final AtomicBoolean cancelled, final Object extractDataLock,
            final String jccSessionId, final PreparedStatement ps, final Object[] params) {
        return new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if ("cancel".equals(evt.getPropertyName())) {
                    // compareAndSet makes repeated cancel events run cancelQuery just once.
                    if (cancelled.compareAndSet(false, true)) {
                        synchronized (extractDataLock) {
                            cancelQuery(jccSessionId, ps, params);
                        }
                    }
                }
            }
        };
    }

    /**
     * Closes the statement to stop the client-side fetch. For cartridge queries it also kills
     * server tasks asynchronously, so the event thread is not blocked.
     */
    private void cancelQuery(final String jccSessionId, final PreparedStatement ps, final Object[] params) {
        try {
            // A close failure is only logged, so the task-kill step still runs.
            ps.close();
        } catch (SQLException ex) {
            logCancelException(ex);
        }

        if (jccSessionId != null) {
            getCancelRequestProcessor().post(new Runnable() {
                @Override
                public void run() {
                    // Uses a new connection, separate from the one running the query. Errors on
                    // one UUID are logged and the loop goes on to the next UUID.
                    try (Connection connection = getConnection()) {
                        // The UUIDs found in the query parameters identify the server tasks this
                        // query started.
                        for (UUID uuid : DBUtils.getUUIDsFromParams(params)) {
                            try {
                                killTaskInJCC(connection, jccSessionId, uuid);
                            } catch (SQLException ex) {
                                logCancelException(ex);
                            }
                        }
                    } catch (SQLException ex) {
                        logCancelException(ex);
                    }
                }
            });
        }
    }

    /**
     * Created on first use and then reused for later cancellations by this executor.
     */
    private RequestProcessor getCancelRequestProcessor() {
        if (this.requestProcessor == null) {
            this.requestProcessor = new RequestProcessor(NbBundle.getMessage(Executor.class,
                    "CancelProcessorsImpl.lbl.name"));
        }
        return requestProcessor;
    }

    private String getJccSessionId(Connection connection, String sql) {
        // since JCHEM 5.12.2
        String jccSessionId = null;
        // Applies only when the query contains a jc_compare call and the server version compares
        // above the given version.
        if (isCartridgeQueryOfVersion(sql, "5.12.2")) {
            try {
                jccSessionId = TaskUtil.getJccSessionId(connection);
            } catch (SQLException | TaskUtil.TaskManagementException ex) {
                LOG.log(Level.WARNING, "Error while aquiring JCC Session ID.", ex.getMessage());
            }
        }
        return jccSessionId;
    }

    /**
     * True when the server version compares strictly above the given version and the SQL text
     * contains "jc_compare(".
     */
    private boolean isCartridgeQueryOfVersion(String sql, String version) {
        return ((DBUtils.compareTwoStringVersions(dbInfo.getJChemCartServerJChemVersion(), version) > 0)
                && sql.contains("jc_compare("));
        // FIXME: jc_compare function might be written in a different way in a similarity search!!!
    }

    /**
     * Collects the IDs of tasks whose session ID and user-assigned operation ID both match, then
     * kills each one and logs the outcome and elapsed time per task.
     */
    private void killTaskInJCC(Connection connection, String jccSessionId, UUID uuid) throws SQLException {
        List<Long> ids = Lists.newArrayList();
        List<TaskInfo> taskList = TaskUtil.getTaskInfoList(connection);
        for (TaskInfo taskInfo : taskList) {
            // Both conditions must hold, so tasks from other sessions that reuse the same UUID are
            // left running.
            if (taskInfo.jccSessionId.equals(jccSessionId) && taskInfo.userAssignedOpId.equals(uuid.toString())) {
                ids.add(taskInfo.id);
            }
        }

        if (ids.isEmpty()) {
            LOG.log(Level.INFO, "No JCC tasks {0} running and cancelled.", new Object[]{jccSessionId});
        } else {
            for (Long id : ids) {
                boolean killed = false;
                long time = System.currentTimeMillis();
                try {
                    // A kill failure is logged and the loop moves on to the next task.
                    killed = TaskUtil.killTask(connection, id);
                    time = System.currentTimeMillis() - time;
                } catch (TaskUtil.TaskManagementException ex) {
                    LOG.log(Level.INFO, "Error while killing JCC task", ex);
                }
                LOG.log(Level.INFO, "Cancelled JCC task {0}: {1}. Took: {2} ms.",
                        new Object[]{jccSessionId, killed, time});
            }
        }
    }

    /**
     * Cancel errors are logged at INFO, not rethrown, because the statement or connection may
     * already be closed.
     */
    private static void logCancelException(SQLException ex) {
        LOG.log(Level.INFO, "SQL Exception during cancel. Probably closed connection.", ex.getMessage());
    }

    /**
     * Reads the cartridge error cache after a query and turns any entries into one combined
     * warning for the log and the feedback.
     */
    private void retrieveJCCErrors() {
        final Map<String, String> row2Error = new HashMap<>();

        getJdbcTemplate().query("select scanid, rid, errormessage from table(error_cache.t_get_errors())",
            new ResultSetExtractor<Map<String, String>>() {
                @Override
                public Map<String, String> extractData(ResultSet rs) throws SQLException {
                    while (rs.next()) {
                        String rowId = rs.getString("rid");
                        String errorMessage = rs.getString("errorMessage");
                        // Keyed by row ID, so a later error for the same row replaces an earlier
                        // one.
                        row2Error.put(rowId, errorMessage);
                    }
                    return row2Error;
                }
            });

        // When the cache is empty, nothing is logged or shown.
        if (row2Error.size() > 0) {
            StringBuilder b = new StringBuilder();
            for (Map.Entry<String, String> e : row2Error.entrySet()) {
                b.append("Row ").append(e.getKey()).append(" : ").append(e.getValue());
            }
            String error = b.toString();
            LOG.log(Level.WARNING, error);
            getFeedback().addMessage(DFFeedback.Type.WARNING, error, null);
        }
    }

    /**
     * Must be called before run, since every context getter dereferences this field.
     */
    public void initContext(ExecutorContext context) {
        this.context = context;
    }

    public ExecutorContext getContext() {
        return context;
    }

    /**
     * Casts without checking. The provider hands out this executor only for
     * SQLParamQueryDefinition contexts.
     */
    @Override
    public List<?> run() {
        return execute((SQLParamQueryDefinition) context.getQueryDefinition());
    }

    private DFFeedback getFeedback() {
        return context.getFeedback();
    }

    /**
     * May return null; executeQuery checks it before setValues unboxes it.
     */
    private Integer getFetchSize() {
        return context.getFetchSize();
    }

    private EarlyResultsConsumer getConsumer() {
        return context.getEarlyResultsConsumer();
    }

    private SubqueryReplacer getSubqueryReplacer() {
        return context.getSubqueryReplacer();
    }

    /**
     * Creates the statement once and caches it, binds values through the parameter processors, and
     * later disposes each processor's binding state.
     */
    private class PreparedStatementCreatorImpl implements PreparedStatementCreator,
            PreparedStatementSetter, SqlProvider, ParameterDisposer {
        /**
         * SQL string to execute
         */
        private final String actualSql;
        /**
         * List of parameters: JDBC type Constant, value.
         */
        private final List<?> parameters;
        /**
         * Indicates the type of resultsets produced by PreparedStatement.
         */
        private final int resultSetType;
        /**
         * Indicates the concurrency of resultsets produced by PreparedStatement.
         */
        private final int resultSetConcurrency;
        /**
         * Stays null unless set, in which case setValues binds to the unwrapped native statement.
         */
        private CommonsDbcpNativeJdbcExtractor nativeJdbcExtractor;
        /**
         * Holds one binding context per processor, in binding order, for cleanupParameters to
         * dispose.
         */
        private final LinkedList<QPPContext<?>> contextStack = Lists.newLinkedList();
        /**
         * When this creator is used as a parameter setter, then this holds on the prepared statement.
         */
        private PreparedStatement preparedStatement;

        /**
         * Defaults to a forward-only, read-only result set.
         */
        PreparedStatementCreatorImpl(String actualSql, List<?> parameters) {
            this(actualSql, parameters, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        }

        PreparedStatementCreatorImpl(String actualSql, List<?> parameters, int resultSetType,
                int resultSetConcurrency) {

            this.actualSql = actualSql;
            Assert.notNull(parameters, "Parameters List must not be null");
            this.parameters = parameters;
            this.resultSetType = resultSetType;
            this.resultSetConcurrency = resultSetConcurrency;
        }

        public void setNativeJdbcExtractor(CommonsDbcpNativeJdbcExtractor nativeJdbcExtractor) {
            this.nativeJdbcExtractor = nativeJdbcExtractor;
        }

        @Override
        public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
            // Don't do sanity checks here. Delegate to setValues() where they
            // are performed only once
            if (preparedStatement == null) {
                // Values are bound only when the statement is first created, so later calls return
                // the cached, already-bound statement unchanged.
                preparedStatement = con.prepareStatement(actualSql, resultSetType, resultSetConcurrency);
                setValues(preparedStatement);
            }
            return preparedStatement;
        }

        private QueryParameter createParameter(SqlParameter p, Object v) {
            // TODO Workaround - can this be avoided ?
            return new QueryParameter(p.getName(), (Serializable) v, p.getSqlType());
        }

        /**
         * Flattens the positional values into QueryParameter objects, lets each processor bind
         * them, then requires that none are left unbound.
         */
        @Override
        public void setValues(PreparedStatement ps) throws SQLException {
            PreparedStatement psToUse = ps;
            if (nativeJdbcExtractor != null) {
                psToUse = nativeJdbcExtractor.getNativePreparedStatement(ps);
            }
            DBType dBType = dbInfo.getDBType();

            // A fetch size of 0 means use the database type's preferred fetch size.
            psToUse.setFetchSize(getFetchSize() == 0
                    ? dBType.getPreferedFetchSize() : getFetchSize());

            List<QueryParameter> values = new ArrayList<>();
            for (int i = 0; i < parameters.size(); i++) {

                Object in = parameters.get(i);
                SqlParameter declaredParameter = null;
                // createPreparedStatementCreator wraps every parameter, so any other object
                // indicates a different caller.
                if (!(in instanceof SqlParameterValue)) {
                    throw new IllegalArgumentException("SqlParameterValue expected. Got: " + in);
                }

                SqlParameterValue paramValue = (SqlParameterValue) in;
                in = paramValue.getValue();

                SqlParameterValue value = paramValue;
                
                // A collection bound to a non-ARRAY type was expanded into several placeholders by
                // the named-parameter substitution. Each element therefore becomes its own
                // parameter with the same name and type. For example, ids = [1, 2, 3] gives "?, ?,
                // ?" and three entries.
                if (in instanceof Collection<?> && value.getSqlType() != Types.ARRAY) {
                    // in is a Collection, so iterate
                    Collection<?> entries = (Collection<?>) in;
                    for (Object entry : entries) {
                        if (entry instanceof Object[]) {
                            // here we have an IN list expression with multiple
                            // columns:
                            // WHERE (.col1, .col2) IN ((1, 2), (3, 4) ....
                            Object[] valueArray = (Object[]) entry;
                            for (Object argValue : valueArray) {
                                values.add(createParameter(value, argValue));
                            }
                        } else {
                            values.add(createParameter(value, entry));
                        }
                    }
                } else {

                    // Scalars, and collections typed as ARRAY, stay a single parameter.
                    values.add(createParameter(value, in));
                }

            }

            // Every processor receives the same list, so together they must cover every entry.
            for (QueryParameterProcessor<?> p : paramProcessors) {// NOPMD
                QPPContext<?> ctx = QPPContext.create(p, psToUse, values);
                contextStack.add(ctx);
            }
            
            // A non-null slot means no processor claimed that value, and the statement is rejected
            // before it runs.
            for (int i = 0; i < values.size(); i++) {
                if (values.get(i) != null) {
                    throw new IllegalStateException("Parameter was not processed: " + values.get(i));
                }
            }
        }

        @Override
        public String getSql() {
            return actualSql;
        }

        /**
         * Disposes in reverse binding order. A failing dispose is logged and does not stop the
         * rest.
         */
        @Override
        public void cleanupParameters() {
            while (!contextStack.isEmpty()) {
                cleanupParametersImpl(contextStack.removeLast());
            }
        }

        private <T> void cleanupParametersImpl(QPPContext<T> ctx) {
            try {
                ctx.getProcessor().dispose(ctx.getContext());
            } catch (SQLException ex) {
                LOG.log(Level.SEVERE, "Exception caught during parameter cleanup", ex);
            }
        }
    }

    /**
     * Pairs a processor with the state it returned from bindParameters, so dispose later receives
     * the matching state with its type intact.
     */
    private static final class QPPContext<T> {
        private final QueryParameterProcessor<T> processor;
        private final T context;

        private QPPContext(QueryParameterProcessor<T> processor, T context) {
            this.processor = processor;
            this.context = context;
        }

        /**
         * The binding happens here, during creation. A failure throws before the context reaches
         * the cleanup stack.
         */
        public static <T> QPPContext<T> create(QueryParameterProcessor<T> processor,
                PreparedStatement pstmt, List<QueryParameter> parameters) throws SQLException {

            return new QPPContext<T>(processor, processor.bindParameters(pstmt, parameters));
        }

        public QueryParameterProcessor<T> getProcessor() {
            return processor;
        }

        public T getContext() {
            return context;
        }
    }

    /**
     * Exposes the definition's named parameters to the named-parameter utilities and registers
     * each declared SQL type for building the type array.
     */
    private static final class QueryParameterSource extends AbstractSqlParameterSource {

        private final SQLParamQueryDefinition paramSource;

        private QueryParameterSource(SQLParamQueryDefinition paramSource) {
            this.paramSource = Preconditions.checkNotNull(paramSource);

            for (QueryParameter p : paramSource.getParameters().values()) {
                registerSqlType(p.getName(), p.getSqlType());
            }
        }

        @Override
        public boolean hasValue(String paramName) {
            return paramSource.getParameter(paramName) != null;
        }

        @Override
        public Object getValue(String paramName) {
            // A missing name is an error rather than a null value, so a placeholder without a
            // definition fails before the statement is prepared.
            if (!hasValue(paramName)) {
                throw new IllegalArgumentException("No value registered for key '" + paramName + "'");
            }
            return paramSource.getParameter(paramName).getValue();
        }
    }

    @ServiceProvider(service = QueryExecutorProvider.class)
    public static final class Provider implements QueryExecutorProvider {

        @Override
        public QueryExecutor getExecutor(ExecutorContext context) {
            // Declines, by returning null, any query definition that is not a
            // SQLParamQueryDefinition.
            if (!(context.getQueryDefinition() instanceof SQLParamQueryDefinition)) {
                return null;
            }

            // The executor comes from the Spring application context, so its processor list is
            // injected before the context is attached.
            SqlExecutor executor = context.getApplicationContext().getBean(SqlExecutor.class);
            executor.initContext(context);
            return executor;
        }
    }
}
