package com.beldetia.dif.query.impl.executor;

import com.beldetia.dif.query.api.QueryParameter;
import com.beldetia.dif.query.spi.executor.QueryParameterProcessor;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

/**
 * Binds every parameter that no other processor took as a plain JDBC value of its SQL type (a
 * date as a timestamp); it holds no resources.
 */
public final class JdbcParameterProcessor implements QueryParameterProcessor<Void> {

    @Override
    public Void bindParameters(PreparedStatement stmt, List<QueryParameter> parameters) throws SQLException {
        // Entries bind by position: list index i goes to placeholder i + 1. A null entry was
        // already bound by an earlier processor and is skipped.
        for (int i = 0; i < parameters.size(); i++) {
            QueryParameter p = parameters.get(i);
            if (p == null) {
                continue;
            }
            // A plain java.util.Date becomes a Timestamp built from its milliseconds, so the time
            // of day is kept. SQL dates and timestamps pass through unchanged.
            Object value = p.getValue() instanceof java.util.Date d && !(d instanceof java.sql.Date || d instanceof Timestamp)
                    ? new Timestamp(d.getTime()) : p.getValue();
            if (value == null) {
                // A null whose type is OTHER is bound as a VARCHAR null.
                stmt.setNull(i + 1, p.getSqlType() == Types.OTHER ? Types.VARCHAR : p.getSqlType());
            } else if (p.getSqlType() == Types.OTHER) {
                stmt.setObject(i + 1, value);
            } else {
                stmt.setObject(i + 1, value, p.getSqlType());
            }
            // Clearing the entry marks it as bound. The executor rejects the query if any entry is
            // still non-null after all processors have run.
            parameters.set(i, null);
        }
        return null;
    }

    @Override
    public void dispose(Void objectToDispose) {
        // nothing was created while binding
    }
}
