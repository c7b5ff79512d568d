/*
 * Builds SQL WHERE-clause fragments that compare one column with zero, one, two or a list of
 * values. Each nested variant stores its operands through setValue, declares bound-parameter JDBC
 * types in defineParameters, and renders text in createFragment using getFieldRef and resolveValue
 * from AbstractFieldMatch. Case-insensitive variants wrap both the column and the value in
 * upper(...). The LIKE-template variant escapes wildcards and adds a database-specific ESCAPE
 * clause. The list variant inlines encoded literals and splits long lists into chunks.
 */
package com.beldetia.dif.query.spi.support;

import com.beldetia.dif.query.spi.AbstractFieldMatch;
import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.beldetia.dif.query.spi.SymbolProvider;
import com.google.common.base.Preconditions;
import com.im.commons.db.DBType;
import com.im.commons.db.dml.TermEncoder;

import java.io.Serializable;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class FieldMatchClause extends AbstractFieldMatch {

    /**
     * A private constructor means only the classes nested in this file can extend it.
     */
    private FieldMatchClause() {
    }

    /**
     * Renders a pattern match such as LIKE, where the single stored value is placed inside a
     * format template before it is bound.
     */
    public static final class ValueTemplate extends Binary {
        private final String template;
        private final boolean caseInsensitive;
        private final DBType dbType;

        /**
         * 
         * @param template A formatting template, containing a single formatting placeholder using the format {@code "%s"}.
         * For example, for selecting all records which contain the term {@code 'xy'} somewhere in {@code STR1}, using the template {@code "%%%s%%"} yields
         * {@code STR1 LIKE '%xy%'}.
         * @param symbol the match operator to use ("like").
         * @param caseInsensitive whether the matching should be case insensitive.
         * @param dbType the database type, used to choose the ESCAPE clause.
         */
        public ValueTemplate(String symbol, String template, boolean caseInsensitive, DBType dbType) {
            // The one-argument super constructor leaves Binary's own case flag false, so only this
            // class's caseInsensitive field affects the output, through the createFragment
            // override below.
            super(symbol);
            this.template = template;
            this.caseInsensitive = caseInsensitive;
            this.dbType = dbType;
        }

        @Override
        protected void defineParameters(SQLSelectStatement statement) {
            // Declared as CHAR whatever the column type, because the bound value is the formatted
            // pattern string, not the raw value.
            defineParameter(0, Types.CHAR);
        }

        @Override
        public String createFragment(SymbolProvider stmt) {
            Object value = getValue();
            boolean escaped = false;
            // Only String values are escaped; other types go into the template through
            // String.format's string conversion, unchanged.
            if (value instanceof String) {
                String str = (String) value;
                if (str.contains("%") || str.contains("_")) {
                    escaped = true;
                    // Backslashes must be doubled first, or the backslashes added for % and _
                    // would be doubled too. For example, "50%\x" becomes "50%\\x" and then
                    // "50\%\\x".
                    str = str.replace("\\", "\\\\");
                    str = str.replace("%", "\\%");
                    str = str.replace("_", "\\_");
                    value = str;
                }
            }
            // For example, template "%%%s%%" and value "a_b" give "%a\_b%".
            String likeTemplate = String.format(template, value);
            // Index 0 is the parameter declared in defineParameters.
            String v = resolveValue(stmt, likeTemplate, 0, getColumn().getJdbcType()); // we can use the LIKE template in case of undeclared parameters, since it is a mere String
            // An ESCAPE clause is added only when wildcards were escaped, so plain patterns stay
            // free of it.
            String escapeClause = escapeClause(escaped, dbType);
            // For example, with caseInsensitive set this yields "upper(F) like upper(v) ESCAPE
            // '\'" on Oracle, where F is the field reference and v the resolved pattern.
            return String.format("%s %s %s%s",
                caseInsensitive ? "upper(" + getFieldRef(stmt) + ")" : getFieldRef(stmt),
                getSymbol(),
                caseInsensitive ? "upper(" + v + ")" : v,
                escapeClause);
        }

        /**
         * Returns an empty string whenever escaped is false, whatever the database type. When it
         * is true, any type not listed below throws AssertionError.
         */
        public static String escapeClause(boolean escaped, DBType dbType) {
            if (!escaped) {
                return "";
            }
            
            switch (dbType) {
                case MYSQL:
                    return ""; // MySQL uses '\' as the default escape character, no ESCAPE clause needed
                case SQLSERVER:
                case POSTGRESQL:
                case ORACLE:
                    return " ESCAPE '\\'";
                case DERBY:
                    // Derby takes the JDBC escape syntax, with the ESCAPE clause in braces.
                    return " {ESCAPE '\\'}";
                    
                default:
                    throw new AssertionError("DB type " + dbType + " not supported");
            }
        }
    }


    /**
     * binary match fragment. Default implementation supports {@code ?} interpolation in generated SQL fragment and provides a {@link #getSymbol()} method.
     */
    public static class Binary extends FieldMatchClause {
        /**
         * Operator text placed between the column and the value, such as "=".
         */
        private final String symbol;
        private final boolean caseInsensitive;
        /**
         * Set only through setValue; it may be null.
         */
        private Object value;

        public Binary(String symbol) {
            this.symbol = symbol;
            this.caseInsensitive = false;
        }
        
        public Binary(String symbol, boolean caseInsensitive) {
            this.symbol = symbol;
            this.caseInsensitive = caseInsensitive;
        }

        public Object getValue() {
            return value;
        }

        public String getSymbol() {
            return symbol;
        }

        @Override
        public void setValue(Object... value) {
            // Exactly one value is required; a null element is still accepted.
            if (value.length != 1) {
                throw new IllegalArgumentException();
            }
            this.value = value[0];
        }

        @Override
        protected void defineParameters(SQLSelectStatement statement) {
            // Index 0 must match the index passed to resolveValue in createFragment.
            defineParameter(0, getColumn().getJdbcType());
        }

        @Override
        public String createFragment(SymbolProvider stmt) {
            // A non-null value that is not Serializable fails here with ClassCastException.
            String v = resolveValue(stmt, (Serializable) value, 0, getColumn().getJdbcType());
            // For example, symbol "=" with caseInsensitive true gives "upper(T.C) = upper(v)".
            return String.format("%s %s %s",
                    caseInsensitive ? "upper(" + getFieldRef(stmt) + ")" : getFieldRef(stmt),
                    symbol,
                    caseInsensitive ? "upper(" + v + ")" : v);
        }

        @Override
        public String toString() {
            // Needs the column and its table to be set, or this throws NullPointerException.
            return String.format("BinaryOp[column = %s.%s, op = %s, val = %s, caseInsensitive = %s]",
                getColumn().getTable().getName(), getColumn().getColumn(), symbol, value, caseInsensitive);
        }
    }

    /**
     * ternary match fragment with exactly two {@link Object} values, e.g. for BETWEEN.
     * Default implementation is able to use ? interpolation in {@link #createFragment(SymbolProvider)}.
     */
    public static class Ternary extends FieldMatchClause {
        private final String symbol;
        /**
         * Text placed between the two values, such as AND for BETWEEN.
         */
        private final String separator;
        private final boolean caseInsensitive;
        private Object first;
        private Object second;

        public Ternary(final String symbol, final String separator, boolean caseInsensitive) {
            this.symbol = symbol;
            this.separator = separator;
            this.caseInsensitive = caseInsensitive;
        }

        @Override
        public void setValue(Object... value) {
            // Exactly two values are required; the message lists the values actually given.
            Preconditions.checkArgument(value.length == 2, Arrays.toString(value));
            this.first = value[0];
            this.second = value[1];
        }

        @Override
        protected void defineParameters(SQLSelectStatement statement) {
            int type = getColumn().getJdbcType();
            // Both parameters use the column's JDBC type, at indices 0 and 1, matching the order
            // in which createFragment resolves first and second.
            defineParameter(0, type);
            defineParameter(1, type);
        }

        @Override
        public String createFragment(SymbolProvider stmt) {
            String v1 = resolveValue(stmt, first, 0, getColumn().getJdbcType());
            String v2 = resolveValue(stmt, second, 1, getColumn().getJdbcType());
            // For example, symbol BETWEEN and separator AND give "T.C BETWEEN v1 AND v2".
            return String.format("%s %s %s %s %s",
                caseInsensitive ? "upper(" + getFieldRef(stmt) + ")" : getFieldRef(stmt),
                symbol,
                caseInsensitive ? "upper(" + v1 + ")" : v1,
                separator,
                caseInsensitive ? "upper(" + v2 + ")" : v2);
        }

        @Override
        public String toString() {
            return String.format("TernaryOp[column = %s.%s, op = %s, val1 = %s, val2 = %s, caseInsensitive = %s]",
                getColumn().getTable().getName(), getColumn().getColumn(), symbol, first, second, caseInsensitive);
        }

        /**
         * These accessors let subclasses read the stored operands.
         */
        protected Object getFirst() {
            return first;
        }

        protected Object getSecond() {
            return second;
        }
    }

    /**
     * Renders an operator with no value, either before or after the column; for example, symbol
     * "IS NULL" with prefix false gives "T.C IS NULL".
     */
    public static final class Unary extends FieldMatchClause {
        private final String symbol;
        private final boolean prefix;

        public Unary(String symbol, boolean prefix) {
            this.symbol = symbol;
            this.prefix = prefix;
        }

        @Override
        public String createFragment(SymbolProvider stmt) {
            if (prefix) {
                return String.format("%s %s",
                    symbol,
                    getFieldRef(stmt)
                );
            } else {
                return String.format("%s %s",
                    getFieldRef(stmt),
                    symbol
                );
            }
        }

        @Override
        public void setValue(Object... value) {
            // Any value is rejected; a call with no arguments is accepted and does nothing.
            if (value.length > 0) {
                throw new IllegalArgumentException();
            }
        }

        @Override
        public String toString() {
            return String.format("UnaryOp[column = %s.%s, op = %s]",
                getColumn().getTable().getName(), getColumn().getColumn(), symbol);
        }
    }

    /**
     * Tests column membership in a list. Values are inlined as encoded literals, not bound, so no
     * parameters are defined.
     */
    public static final class InList extends FieldMatchClause {
        private List<Object> listValue;
        /**
         * True gives IN joined by OR; false gives NOT IN joined by AND, since not being in any
         * chunk means not being in the whole list.
         */
        private final boolean inClauseType; // whether is an IN clause
        private final boolean caseInsensitive;

        public InList(boolean inClauseType, boolean caseInsensitive) {
            this.inClauseType = inClauseType;
            this.caseInsensitive = caseInsensitive;
        }

        @Override
        public void setValue(Object... value) {
            // Arrays.asList gives a fixed-size view over the varargs array; calling with no
            // arguments stores an empty list.
            listValue = Arrays.asList(value);
        }

        public List<Object> getValue() {
            // Throws NullPointerException if setValue was never called, because the list is still
            // null.
            return Collections.unmodifiableList(listValue);
        }

        @Override
        public String createFragment(SymbolProvider stmt) {
            // An empty list gives a constant predicate, so the clause still forms valid SQL.
            if (listValue == null || listValue.isEmpty()) {
                return inClauseType ? "(1 = 0)" : "(1 = 1)"; // i.e. in query -> false, not in -> true
            }

            // The encoder supplies the largest number of elements one IN list may hold.
            int max = stmt.getEncoder().getMaxElementsInList();

            int size = listValue.size();
            StringBuilder b = new StringBuilder();
            // A single value is written as = or != instead of a one-element IN list.
            if (size == 1) {
                if (caseInsensitive) {
                    b.append("upper(").append(getFieldRef(stmt)).append(")");
                    b.append(inClauseType ? " = " : " != ");
                    b.append("upper(").append(stmt.getEncoder().encodeLiteral(listValue.get(0), getColumn().getJdbcType())).append(")");
                } else {
                    b.append(getFieldRef(stmt));
                    b.append(inClauseType ? " = " : " != ");
                    b.append(stmt.getEncoder().encodeLiteral(listValue.get(0), getColumn().getJdbcType()));
                }
              
            } else if (size < max) {
                createShortFragment(b, stmt, listValue);
            } else {
                // Each loop pass emits a full chunk of max values while more than max remain after
                // it, and the remainder of 1 to max values comes last. For example, size 2500 and
                // max 1000 give chunks 0-999 and 1000-1999 in the loop and 2000-2499 after it, all
                // in one pair of parentheses.
                b.append("(");
                int current;
                for (current = 0; size > current + max; current += max) {
                    createShortFragment(b, stmt, listValue.subList(current, current + max));
                    if (inClauseType) {
                        b.append("\n  OR ");
                    } else {
                        b.append("\n  AND ");
                    }
                }
                createShortFragment(b, stmt, listValue.subList(current, size));
                b.append(")");
            }

            return b.toString();
        }

        /**
         * Appends one IN or NOT IN list for the given values to sb and returns the same builder.
         */
        private StringBuilder createShortFragment(StringBuilder sb, SymbolProvider stmt, List<?> values) {
            sb.append(caseInsensitive ? "upper(" + getFieldRef(stmt) + ")" : getFieldRef(stmt));
            sb.append(" ");
            sb.append(inClauseType ? "IN" : "NOT IN");
            sb.append(" (");
            TermEncoder encoder = stmt.getEncoder();
            int jdbcType = getColumn().getJdbcType();
            for (Iterator<?> i = values.iterator(); i.hasNext();) {
                Object o = i.next();
                if (caseInsensitive) {
                    sb.append("upper(").append(encoder.encodeLiteral(o, jdbcType)).append(")");
                } else {
                    sb.append(encoder.encodeLiteral(o, jdbcType));
                }

                // Separators go only between values, never after the last one.
                if (i.hasNext()) {
                    sb.append(", ");
                }
            }

            sb.append(")");
            return sb;
        }
    }

    /**
     * A clause that matches nothing. setValue ignores its input, createFragment returns null, and
     * appendStatement is overridden to add nothing to the statement.
     */
    public static final class Null extends FieldMatchClause {

        @Override
        public void setValue(Object... value) {
            //swallowed
        }

        @Override
        public String createFragment(SymbolProvider stmt) {
            return null; // indicates that no fragment is needed
        }

        @Override
        public void appendStatement(SQLSelectStatement stmt) {
            //swallowed
        }

    }
}
