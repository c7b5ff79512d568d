package com.im.commons.db.dml;

import com.google.common.base.Preconditions;
import com.im.commons.db.ddl.DBDatabaseInfo;

import java.util.List;

/**
 * Creates statements, select elements and WHERE conditions for one database.
 */
public final class SQLElementFactory {

    private final TermEncoder encoder;

    public SQLElementFactory(TermEncoder encoder) {
        this.encoder = Preconditions.checkNotNull(encoder, "encoder");
    }

    public SQLElementFactory(DBDatabaseInfo dbInfo) {
        this(new TermEncoder(dbInfo));
    }

    public SQLSelectStatement createSelectStatement() {
        return new SQLSelectStatement(encoder);
    }

    /** A column of the table, which the join reaches from the primary table of its set. */
    public SQLSelectStatement.Element createSelectColumn(TableDefinition table, String column, int jdbcType, SQLJoin join) {
        TableColumn tc = new TableColumn(table, column, jdbcType);
        // At SQL generation, the join's paths add their tables to FROM and their equalities to
        // WHERE.
        return element(table, join, (sb, enc) -> sb.append(ref(enc, tc)));
    }

    /** A function such as "COUNT(*)" over the table, with an optional alias. */
    public SQLSelectStatement.Element createSelectFunction(TableDefinition table, String function, String alias) {
        // No join, so only the table itself enters FROM. The alias is quoted when it is not a
        // plain identifier.
        return element(table, SQLJoin.NO_JOIN, (sb, enc) -> {
            sb.append(function);
            if (alias != null) {
                sb.append(" AS ").append(enc.encodeIdentifier(alias));
            }
        });
    }

    public SQLWhereClauseTermElement createWhereClauseTermElement(TableColumn left, TableColumn right,
            SQLWhereClauseTermElement.SQL_OPERATORS operator) {
        // Writes e.g. "A.X = B.Y", with each side a full table.column reference.
        return (sb, enc) -> sb.append(ref(enc, left)).append(' ').append(operator.getSymbol()).append(' ')
                .append(ref(enc, right));
    }

    /** A condition given as SQL text about the table, kept as it is. */
    public SQLWhereClauseElement createWhereClauseFreeformElement(TableDefinition table, String sql) {
        // The parentheses keep an OR inside the text from binding with the surrounding conditions.
        return (sb, enc) -> sb.append('(').append(sql).append(')');
    }

    /**
     * "column IN (values)" with the values as literals; lists longer than the encoder's maximum
     * are split into ORed IN lists, an empty list matches nothing.
     */
    public SQLWhereClauseElement createWhereClauseInListElement(TableColumn column, List<?> values) {
        // With a maximum of 1000 and 2500 values: "(C IN (v0, ..., v999) OR C IN (v1000, ...,
        // v1999) OR C IN (v2000, ..., v2499))".
        return (sb, enc) -> {
            if (values.isEmpty()) {
                // Always false, so an empty list matches no row instead of producing "IN ()".
                sb.append("(1 = 0)");
                return;
            }
            int max = enc.getMaxElementsInList();
            sb.append('(');
            for (int i = 0; i < values.size(); i++) {
                // A new IN list starts every max values; only the first one has no ") OR " before
                // it.
                if (i % max == 0) {
                    sb.append(i == 0 ? "" : ") OR ").append(ref(enc, column)).append(" IN (");
                } else {
                    sb.append(", ");
                }
                // Each value becomes a literal suited to the column's JDBC type.
                sb.append(enc.encodeLiteral(values.get(i), column.getJdbcType()));
            }
            sb.append("))");
        };
    }

    private static String ref(TermEncoder enc, TableColumn c) {
        return enc.encodeTableColumnRef(c.getTable().getName(), c.getColumn());
    }

    private static SQLSelectStatement.Element element(TableDefinition table, SQLJoin join, SQLWhereClauseElement writer) {
        return new SQLSelectStatement.Element() {
            @Override
            public TableDefinition getTable() {
                return table;
            }

            @Override
            public SQLJoin getJoin() {
                // A null join counts as the primary table, so callers never receive null.
                return join == null ? SQLJoin.NO_JOIN : join;
            }

            @Override
            public void appendTo(StringBuilder sb, TermEncoder enc) {
                writer.appendTo(sb, enc);
            }
        };
    }
}
