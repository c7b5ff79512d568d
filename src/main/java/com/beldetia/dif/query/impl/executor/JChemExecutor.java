/*
 * Runs a JChem structure search for a query definition and returns the matching integer row IDs. A
 * provider hands out an executor bean bound to one context. run() copies the definition's search
 * options, applies the chemical filter, and passes them with the query structure to execute(),
 * which opens a connection handler, restricts the search to IDs from a resolved filter query, and
 * releases the handler afterwards. executeJChemSearch() polls the running search, streams hits to
 * an early-results consumer when ordering allows, relays progress and cancellation, and turns
 * failures into unchecked exceptions.
 */
package com.beldetia.dif.query.impl.executor;

import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.MaxSearchFrequencyExceededException;
import beldetia.jchem.db.cache.CacheManager;
import beldetia.license.LicenseException;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import com.beldetia.dif.jchem.query.api.JChemQueryDefinition;
import com.beldetia.dif.query.api.SQLParamQueryDefinition;
import com.beldetia.dif.query.spi.executor.ExecutorContext;
import com.beldetia.dif.query.spi.executor.FilterQueryResolvers;
import com.beldetia.dif.query.spi.executor.QueryExecutor;
import com.beldetia.dif.query.spi.executor.QueryExecutorProvider;
import com.beldetia.dif.query.spi.executor.SubqueryReplacer;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.dml.TableDefinition;
import com.im.commons.db.util.ConnectionHandlerSupport;
import com.im.commons.db.util.DBUtils;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.dml.EarlyResultsConsumer;
import com.im.ijcs.api.DFConfiguration;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.MissingResourceException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.openide.util.lookup.ServiceProvider;
import org.springframework.dao.InvalidDataAccessResourceUsageException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Executor that runs JChem structure searches.
 *
 */
public class JChemExecutor extends JdbcDaoSupport implements QueryExecutor<Integer> {

    private static final Logger LOG = Logger.getLogger(JChemExecutor.class.getName());
    /**
     * Read once when the class loads; when true, execute() clears the JChem cache before every
     * search.
     */
    private static final boolean IS_CONNECT_BACKEND_MODE = DFConfiguration.isConnectBackendMode();
    /**
     * Set by initContext(); feedback, query definition, subquery replacer and consumer are all
     * read from it, so it must be set before run().
     */
    private ExecutorContext context;

    private boolean executed = false;//allow 1 execution per executor instance only

    /**
     * The platform's data source backs both the connection handler opened for each search and the
     * exception translator used for SQL failures.
     */
    public JChemExecutor(DatabasePlatform databasePlatform) {
        setDataSource(databasePlatform.getDataSource());
    }

    /**
     * Executes the JChem search.
     *
     * @param mol search molecule
     * @param jchemOpts search options
     * @return list of integer row IDs; never null
     */
    private List<Integer> execute(Molecule mol, JChemSearchOptions jchemOpts) {
        // The handler is prepared against the property table name and released in the finally
        // block, whether the search returns, is cancelled or throws.
        final ConnectionHandler connectionHandler = ConnectionHandlerSupport.prepareConnectionHandler(getDataSource(), getQueryDefinition().getPropertyTableName().toString());
        try {
            if (IS_CONNECT_BACKEND_MODE) {
                // In connect backend mode, clear the JChem cache before searching.
                CacheManager.INSTANCE.clearCache();
            }
            final JChemSearch jcs = createJChemSearch(connectionHandler);
            // Filter IDs are applied before executeJChemSearch(), so its streaming branch can
            // still replace the order set here.
            setFilterIDs(jcs);

            if (jchemOpts == null) {
                throw new NullPointerException("JChemSearchOptions must be specified in options map");
            }
            if (mol != null) {
                LOG.log(Level.FINER, "{0} Molecule: {1}", new Object[]{this, getQueryDefinition().getSelectColumn().getTable()});
                jcs.setQueryStructure(mol);
            }
            jcs.setSearchOptions(jchemOpts);

            LOG.fine("Running search");
            executeJChemSearch(jcs);

            // A cancelled search yields an empty list rather than its partial hits.
            if (getFeedback().isCancelled()) {
                return ImmutableList.of();
            }

            int[] results = jcs.getResults();
            // A null result array counts as no hits, so the returned list is never null;
            // Ints.asList gives a fixed-size view backed by the array.
            if (results == null) {
                results = new int[0];
            }
            final Throwable exception = jcs.getException();
            if (exception != null) {
                getFeedback().addMessage(DFFeedback.Type.WARNING, exception.getLocalizedMessage(), null);
            }
            LOG.log(Level.INFO, "Number of hits: {0}", results.length);

            return Ints.asList(results);
        } finally {
            ConnectionHandlerSupport.releaseConnectionHandler(connectionHandler, this.getDataSource());
        }
    }

    /**
     * Sets the filter IDs to restrict the queries.
     *
     * @param jcs JChem search
     */
    private void setFilterIDs(final JChemSearch jcs) {
        // The resolved IDs must be Integer values for the cast below, and their order is kept; for
        // example, [5, 2, 9] becomes {5, 2, 9}. An absent result leaves the search unrestricted.
        final Optional<ImmutableList<Comparable<?>>> filterQueryIDs = FilterQueryResolvers.resolveFilterQuery(context);
        if (filterQueryIDs.isPresent()) {
            final ImmutableList<Comparable<?>> filter = filterQueryIDs.get();
            final int[] ids = new int[filter.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = (Integer) filter.get(i);
            }
            jcs.setOrder(3);
            jcs.setFilterIDList(ids);
        }
    }

    private void executeJChemSearch(final JChemSearch jcs) {
        Throwable e = null;
        String msg = null;

        final JChemSearchOptions opts = jcs.getSearchOptions();
        // Ordering may come only from the query definition's filter query, which
        // isJChemQueryOrdered() inspects; options that carry their own filter query fail with
        // IllegalStateException.
        Preconditions.checkState(opts.getFilterQuery() == null, "Ordering via JChemSearchOptions is not supported");
        // Results are collected only after the whole search when there is no consumer, when
        // non-hits are returned, for a similarity search, or when the filter SQL is ordered, since
        // streaming hits early would lose that ordering.
        final boolean runModeComplete = getConsumer() == null
                || opts.isReturnsNonHits()
                || opts.getSearchType() == JChemSearchOptions.SIMILARITY
                || isJChemQueryOrdered();

        // The two branches match the two loop behaviours below: in complete mode the loop only
        // waits for the search to stop, while in the other mode it also drains hits to the
        // consumer as they arrive. Resetting the order in the streaming branch overrides any order
        // set by setFilterIDs().
        if (runModeComplete) {
            jcs.setRunMode(1);
        } else {
            jcs.setOrder(0);
            jcs.setRunMode(2);
        }
        try {
            jcs.setRunning(true);
            LOG.info("Search is now running");
            // Operator precedence makes this (!runModeComplete && hasMoreHits) || isRunning, so
            // polling every 5 ms continues while the search runs or, in streaming mode, while
            // queued hits remain.
            while (!runModeComplete && jcs.hasMoreHits() || jcs.isRunning()) {
                try {
                    Thread.sleep(5);
                } catch (final InterruptedException ex) {
                    LOG.log(Level.INFO, "InterruptedException from thread", ex);
                    // Stops the search and keeps the interrupt status; the interruption is then
                    // reported through the error handling below.
                    Thread.currentThread().interrupt();
                    cancelSearch(jcs);
                    throw ex;
                }
                // Cancellation stops the search and leaves the loop at once; hits already passed
                // to the consumer stay delivered.
                if (getFeedback().isCancelled()) {
                    cancelSearch(jcs);
                    break;
                }
                // Delivers every queued hit before the next sleep. A cancel here leaves only this
                // inner loop; the outer loop's cancel check on the next pass then ends polling.
                while (getConsumer() != null && !runModeComplete && jcs.hasMoreHits()) {
                    if (getFeedback().isCancelled()) {
                        cancelSearch(jcs);
                        break;
                    }
                    getConsumer().addNewResult(jcs.getNextHit());
                }
                final String m = jcs.getProgressMessage();
                // Progress is posted only when the message text changes; once the search has
                // stopped, that change is reported with the finished message instead of the
                // search's own text.
                if (!m.equals(msg)) {
                    msg = m;
                    LOG.fine(msg);
                    if (!jcs.isRunning()) {
                        msg = NbBundle.getMessage(JChemExecutor.class, "MSG_SearchInProgressJChemFinished");
                    }
                    getFeedback().addMessage(DFFeedback.Type.PROGRESS_MESSAGE, msg, null);
                }
            }
        } catch (DatabaseSearchException | IOException | InterruptedException | SQLException | MissingResourceException ex) {
            e = ex;
        }

        if (e == null) {
            // An error recorded by the search itself is used only when polling threw nothing.
            e = jcs.getException();
        }

        if (e == null) {
            LOG.info("Search completed normally");
            return;
        }

        // Every failure leaves as an unchecked exception: SQL errors go through the Spring
        // exception translator, a search-frequency limit becomes a LicenseException with the
        // original as its cause, runtime exceptions are wrapped, and other checked ones become
        // InvalidDataAccessResourceUsageException.
        if (e instanceof SQLException) {
            throw DBUtils.translate(this.getExceptionTranslator(), NbBundle.getMessage(JChemExecutor.class, "EXC_exceptionExecutingJchemSearch"), null, (SQLException) e);
        } else if (e instanceof MaxSearchFrequencyExceededException) {
            final LicenseException le = new LicenseException(NbBundle.getMessage(JChemExecutor.class, "MSG_enterLicenseKeys"));
            le.initCause(e);
            throw le;
        } else if (e instanceof RuntimeException) {
            throw new RuntimeException(e);
        } else {
            throw new InvalidDataAccessResourceUsageException(NbBundle.getMessage(JChemExecutor.class, "EXC_exceptionExecutingJchemSearch"), e);
        }
    }

    /**
     * This method is used to check whether the JChemQuery is an order by query
     *
     * @return true if the query is Jchem order by query
     */
    private boolean isJChemQueryOrdered() {
        // Rebuilds the filter SQL the same way FilterQueryResolverImpl does and matches the exact
        // uppercase text; for example, "... ORDER BY mw" gives true but "... order by mw" gives
        // false.
        final JChemQueryDefinition query = getQueryDefinition();
        final SQLParamQueryDefinition fq = query.getFilterQuery();
        final String sql = fq == null ? null : fq.getSqlQuery();
        final String filterQuery = getSubqueryReplacer().replaceSQLQuery(sql, query.getNonSqlSearches());

        return filterQuery != null && filterQuery.contains("ORDER BY");
    }

    private JChemSearch createJChemSearch(final ConnectionHandler connectionHandler) {
        final JChemSearch jchemSearch = new JChemSearch();

        jchemSearch.setConnectionHandler(connectionHandler);
        final TableDefinition table = getQueryDefinition().getSelectColumn().getTable();
        LOG.log(Level.FINER, "{0} Structure table: {1}", new Object[]{this, table});
        // Checked only with assertions enabled; the structure table must be a named table, since
        // only its name is passed to the search.
        assert Strings.isNullOrEmpty(table.getSubquery()) : "JChemSearch is not supported for an inline view: " + table;
        jchemSearch.setStructureTable(table.getName().toString());
        jchemSearch.setLicenseEnvironment("InstantJChemLicenseEnvironment");
        return jchemSearch;
    }

    @Override
    public List<Integer> run() {
        assert getFeedback() != null : "feedback is not set";
        assert getQueryDefinition() != null : "queryDefinition is not set";
        assert getSubqueryReplacer() != null : "mainExecutor is not set";
        // A second call on the same instance fails with IllegalStateException before any search
        // state is touched.
        Preconditions.checkState(!executed, "The executor is intended to be used only once");
        executed = true;

        final JChemSearchOptions origJchemOpts = getQueryDefinition().getJChemOptions();
        // The search runs on a new options object filled from the definition's options, so the
        // chemical filter set below lands on the copy and not on the object held by the
        // definition.
        final JChemSearchOptions jchemOpts = new JChemSearchOptions(origJchemOpts.getSearchType());
        origJchemOpts.clonecopy(jchemOpts);
        //log if the cloned options differ from the original
        final String optsOrig = origJchemOpts.toString();
        final String optsClone = jchemOpts.toString();
        if (!optsOrig.equals(optsClone)) {
            LOG.info(NbBundle.getMessage(JChemExecutor.class, "MSG_clonedOptionNotIdentical", optsOrig, optsClone));
        }

        final String chemFilter = getQueryDefinition().getChemicalFilter();
        // A null or empty filter clears the chemical-terms filter explicitly rather than keeping
        // whatever was copied from the original options.
        if (chemFilter != null && !"".equals(chemFilter)) {
            LOG.log(Level.FINER, "{0} Chemical filter: {1}", new Object[]{this, chemFilter});
            jchemOpts.setChemTermsFilter(chemFilter);
        } else {
            jchemOpts.setChemTermsFilter(null);
        }
        LOG.log(Level.FINE, "JChemSearchOptions: {0}", jchemOpts.toString());
        return execute(getQueryDefinition().getStructure(), jchemOpts);
    }

    @Override
    public String toString() {
        return "JChemExecutor[uuid=" + (getQueryDefinition() == null ? "not-set" : getQueryDefinition().getUuid().toString()) + "]";
    }

    /**
     * Only asks the search to stop and reports it; each caller then leaves its own loop, and the
     * polling loop ends once the search is no longer running.
     */
    private void cancelSearch(final JChemSearch jcs) throws IOException, SQLException, DatabaseSearchException, MissingResourceException {
        final String stopMsg = NbBundle.getMessage(JChemExecutor.class, "MSG_stopping");
        LOG.info(stopMsg);
        getFeedback().addMessage(DFFeedback.Type.PROGRESS_MESSAGE, stopMsg, null);
        jcs.setRunning(false);
        LOG.info("Request to stop completed");
    }

    public void initContext(final ExecutorContext context) {
        this.context = context;
    }

    public ExecutorContext getContext() {
        return context;
    }

    private DFFeedback getFeedback() {
        return context.getFeedback();
    }

    private SubqueryReplacer getSubqueryReplacer() {
        return context.getSubqueryReplacer();
    }

    @SuppressWarnings("unchecked")
    private JChemQueryDefinition getQueryDefinition() {
        return (JChemQueryDefinition) context.getQueryDefinition();
    }

    private EarlyResultsConsumer getConsumer() {
        return context.getEarlyResultsConsumer();
    }

    @ServiceProvider(service = QueryExecutorProvider.class)
    public static final class Provider implements QueryExecutorProvider {

        @Override
        public QueryExecutor getExecutor(final ExecutorContext context) {
            // Returning null for other definitions lets QueryExecutors try the next registered
            // provider.
            if (!(context.getQueryDefinition() instanceof JChemQueryDefinition)) {
                return null;
            }
            // The bean is bound to this context before it is returned, since every accessor in the
            // executor reads from that context.
            final JChemExecutor executor = context.getApplicationContext().getBean(JChemExecutor.class);
            executor.initContext(context);
            return executor;
        }
    }
}
