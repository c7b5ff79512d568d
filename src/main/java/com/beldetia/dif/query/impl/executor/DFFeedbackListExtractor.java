/*
 * Reads a JDBC result set into a list for Spring's JdbcTemplate, mapping every row through the
 * given RowMapper. Comparable results are passed to an early-results consumer as they are read.
 * The read stops early when the feedback reports cancellation. Progress messages come from the
 * resource bundle. All extraction runs inside a monitor supplied by the caller, so extractors
 * sharing that object read one at a time.
 */
package com.beldetia.dif.query.impl.executor;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.im.commons.db.util.AdaptiveFetchSizeComputation;
import com.im.commons.db.util.FetchSizeComputation;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.dml.EarlyResultsConsumer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

public class DFFeedbackListExtractor implements ResultSetExtractor<List<?>> {

    private static final Logger LOG = Logger.getLogger(DFFeedbackListExtractor.class.getName());

    /**
     * Monitor owned by the caller, held for the whole of extractData; sharing one object across
     * extractors makes them run one at a time.
     */
    private final Object extractDataLock;
    private final RowMapper<?> mapper;
    private final DFFeedback feedback;
    private final ResourceBundle resourceBundle = NbBundle.getBundle(DFFeedbackListExtractor.class);
    private final EarlyResultsConsumer consumer;

    public DFFeedbackListExtractor(RowMapper<?> mapper, EarlyResultsConsumer consumer, DFFeedback feedback, Object extractDataLock) {
        this.mapper = mapper;
        this.feedback = feedback;
        // A null consumer is replaced by the no-op NullERC singleton, so later code can call
        // addNewResult without a null check.
        this.consumer = MoreObjects.firstNonNull(consumer, NullERC.INSTANCE);
        this.extractDataLock = extractDataLock;
    }

    @Override
    public List<?> extractData(ResultSet resultSet) throws SQLException {
        synchronized (extractDataLock) {
            feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, resourceBundle.getString("MSG_LoadingIds"), null);
            final boolean isQueryForIds = consumer != null;
            final FetchSizeComputation computation;
            if (isQueryForIds) {
                // Gives the driver an initial fetch size of 5000 rows, then lets
                // AdaptiveFetchSizeComputation advance the cursor.
                resultSet.setFetchSize(5000);
                computation = new AdaptiveFetchSizeComputation(resultSet);
            } else {
                computation = new NoOpFetchSizeComputation(resultSet);
            }

            int count = 0;
            List<Object> results = Lists.newArrayList();
            // Cancellation is checked before each row, so rows already read are kept. For example,
            // if the feedback is cancelled after three rows, the list of three is returned and
            // "Cancelled after 3" is logged.
            while (!feedback.isCancelled() && computation.next()) {
                count++;
                // count is incremented before mapping, so the first row is passed as 1.
                final Object result = mapper.mapRow(resultSet, count);
                // Only Comparable results reach the consumer, and a null result fails instanceof.
                // Every mapped result, null included, still goes into the returned list.
                if (consumer != null && result instanceof Comparable) {
                    consumer.addNewResult((Comparable)result);
                }
                results.add(result);
            }
            // The cancel message goes to both the progress display and the status bar; the partial
            // list is still returned.
            if (feedback.isCancelled()) {
                LOG.log(Level.INFO, "Cancelled after {0}", count);
                final String msg = resourceBundle.getString("MSG_LoadingIdsCancelled");
                feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, msg, null);
                feedback.addMessage(DFFeedback.Type.STATUS_BAR_MESSAGE, msg, null);
            }
            return results;
        }
    }

    /**
     * Consumer that ignores every id; its single instance stands in for a missing consumer.
     */
    private static class NullERC implements EarlyResultsConsumer {

        static final NullERC INSTANCE = new NullERC();

        private NullERC() {
        }

        @Override
        public void addNewResult(Comparable<?> id) {
            // NOP
        }
    }

    /**
     * Advances the cursor with plain ResultSet.next and never changes the fetch size.
     */
    private static final class NoOpFetchSizeComputation extends FetchSizeComputation {

        private final ResultSet resultSet;

        NoOpFetchSizeComputation(final ResultSet resultSet) {
            this.resultSet = resultSet;
        }

        @Override
        public boolean next() throws SQLException {
            return resultSet.next();
        }
    }

}
