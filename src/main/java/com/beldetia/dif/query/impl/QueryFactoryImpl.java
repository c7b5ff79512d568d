/*
 * Holds the operator factories that turn a query operator on a field into two forms: a SQL match
 * clause built from FieldMatchClause types, and a LocalFieldMatcher composed from matchers such as
 * Like, Between, InList and Not. Each concrete factory is registered as an OperatorFactory through
 * the NetBeans Lookup @ServiceProvider annotation. Each one checks whether it owns the given
 * DFOperator and returns null from its methods otherwise. Abstract bases carry the shared work
 * (LIKE templates, single-operand comparisons, operand-free tests and list membership), so
 * subclasses only supply a keyword, a template or a local matcher. Date-only fields get
 * day-truncated SQL ranges from factories registered at position 100, and DateRangeMatch renders
 * each such range as a half-open pair of bound parameters.
 */
package com.beldetia.dif.query.impl;

import com.beldetia.dif.query.api.QueryParameter;
import com.beldetia.dif.query.spi.AbstractFieldMatch;
import com.beldetia.dif.query.spi.LocalFieldMatcher;
import com.beldetia.dif.query.spi.OperatorFactory;
import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.beldetia.dif.query.spi.SelectAppender;
import com.beldetia.dif.query.spi.SymbolProvider;
import com.beldetia.dif.query.spi.support.FieldMatchClause;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.im.commons.db.DBType;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.Operators;
import com.im.df.api.util.DIFUtilities;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.openide.util.lookup.ServiceProvider;

/**
 * Serves only as a namespace: the private constructor stops instantiation, and every factory is a
 * static nested class.
 */
final class QueryFactoryImpl {

    /**
     * Used only by IgnoreOperatorFactory, to log skipped operands at FINE level.
     */
    private static final Logger LOG = Logger.getLogger(QueryFactoryImpl.class.getName());

    private QueryFactoryImpl() {
        super();
    }

    /**
     * Base for LIKE-shaped operators whose pattern is a String.format template around the operand.
     * Each instance handles exactly one DFOperator, and both public methods are final, so
     * subclasses only choose the template and the operator.
     */
    public static abstract class LikeOperatorFactory implements OperatorFactory {

        /**
         * Format template with one %s for the operand; a literal SQL wildcard is written %% so
         * that String.format emits a single %. For example, "%s%%" turns abc into abc%.
         */
        private final String template;
        private final DFOperator op;

        public LikeOperatorFactory(String template, DFOperator op) {
            this.template = template;
            this.op = op;
        }

        /**
         * The SQL clause needs the database type, which comes from the DBSchemaCapability of the
         * schema owning the field's entity. A schema without that capability fails with
         * IllegalStateException instead of yielding a clause.
         */
        public final SelectAppender.FieldMatch createSqlFieldMatch(DFField field, DFOperator op, Map<String, Object> options) {
            if (!this.op.equals(op))
                return null;
            DFSchema schema = field.getEntity().getSchema();
            DBSchemaCapability dbSchema = DIFUtilities.findCapability(schema, DBSchemaCapability.class);
            Preconditions.checkState(dbSchema != null, "Schema " + schema + " must be DB schema");
            DBType dbType = dbSchema.getDatabaseType();
            // The template and the case flag read from options are passed on unformatted; the
            // operand is not applied here.
            return new FieldMatchClause.ValueTemplate("LIKE", template, Operators.isCaseInsensitive(options), dbType);
        }

        public final LocalFieldMatcher createFieldMatcher(DFField field, DFOperator op, Map<String, Object> options,
                                                          List<?> otherOperands) {
            if (!this.op.equals(op))
                return null;
            // Exactly one operand is required; zero or two raise IllegalArgumentException naming
            // the list received.
            Preconditions.checkArgument(otherOperands.size() == 1, "One other operand expected, got %s", otherOperands);
            // Wildcards in the operand are escaped before the template wraps it, so only the
            // template's own % acts as a wildcard. Example: Contains with operand 5%_x escapes to
            // 5\%\_x, then formats to %5\%\_x%.
            Object operand = escapeOperand(otherOperands.get(0));
            return new IsNotNullAnd(new Like(Operators.isCaseInsensitive(options), String.format(template, operand)));
        }

        /**
         * Backslash-escapes the two LIKE wildcards, % and _, in String operands. Any other type,
         * null included, is returned unchanged and later rendered by %s, so 42 stays 42 and null
         * becomes the text null (StartsWith then gives null%).
         */
        public static Object escapeOperand(Object operand) {
            if (operand instanceof String) {
                String str = (String) operand;
                str = str.replace("%", "\\%");
                str = str.replace("_", "\\_");
                return str;
            }
            return operand;
        }
    }

    /**
     * Negated twin of LikeOperatorFactory. It uses the same template, escaping and schema lookup,
     * but the SQL keyword is NOT LIKE and the local matcher negates the Like.
     */
    public static abstract class NotLikeOperatorFactory implements OperatorFactory {

        private final String template;
        private final DFOperator op;

        public NotLikeOperatorFactory(String template, DFOperator op) {
            this.template = template;
            this.op = op;
        }

        public final SelectAppender.FieldMatch createSqlFieldMatch(DFField field, DFOperator op, Map<String, Object> options) {
            if (!this.op.equals(op))
                return null;
            DFSchema schema = field.getEntity().getSchema();
            DBSchemaCapability dbSchema = DIFUtilities.findCapability(schema, DBSchemaCapability.class);
            Preconditions.checkState(dbSchema != null, "Schema " + schema + " must be DB schema");
            DBType dbType = dbSchema.getDatabaseType();
            return new FieldMatchClause.ValueTemplate("NOT LIKE", template, Operators.isCaseInsensitive(options), dbType);
        }

        public final LocalFieldMatcher createFieldMatcher(DFField field, DFOperator op, Map<String, Object> options,
                                                          List<?> otherOperands) {
            if (!this.op.equals(op))
                return null;
            Preconditions.checkArgument(otherOperands.size() == 1, "One other operand expected, got %s", otherOperands);
            Object operand = LikeOperatorFactory.escapeOperand(otherOperands.get(0));
            // Not wraps only the Like, inside IsNotNullAnd, which is the same nesting
            // NotLikeFactory and NotEqualsFactory use.
            return new IsNotNullAnd(
                    new Not(new Like(Operators.isCaseInsensitive(options), String.format(template, operand))));
        }
    }

    /**
     * The operand comes first and a trailing wildcard follows it, so abc becomes abc% and matches
     * values beginning with abc.
     */
    @ServiceProvider(service = OperatorFactory.class)
    public static final class StartsWith extends LikeOperatorFactory {

        public StartsWith() {
            super("%s%%", Operators.STARTS_WITH);
        }
    }

    /**
     * Same template as StartsWith, but under NOT LIKE, so it matches values that do not begin with
     * the operand.
     */
    @ServiceProvider(service = OperatorFactory.class)
    public static final class NotStartsWith extends NotLikeOperatorFactory {
        public NotStartsWith() {
            super("%s%%", Operators.NOT_STARTS_WITH);
        }
    }

    /**
     * "%%%s" formats to a leading % followed by the operand, so abc becomes %abc and matches
     * values ending with abc.
     */
    @ServiceProvider(service = OperatorFactory.class)
    public static final class EndsWith extends LikeOperatorFactory {

        public EndsWith() {
            super("%%%s", Operators.ENDS_WITH);
        }
    }

    @ServiceProvider(service = OperatorFactory.class)
    public static final class NotEndsWith extends NotLikeOperatorFactory {
        public NotEndsWith() {
            super("%%%s", Operators.NOT_ENDS_WITH);
        }
    }

    /**
     * Wildcards on both sides: abc becomes %abc%, matching values that contain abc anywhere.
     */
    @ServiceProvider(service = OperatorFactory.class)
    public static final class Contains extends LikeOperatorFactory {

        public Contains() {
            super("%%%s%%", Operators.CONTAINS);
        }
    }

    @ServiceProvider(service = OperatorFactory.class)
    public static final class NotContains extends NotLikeOperatorFactory {
        public NotContains() {
            super("%%%s%%", Operators.NOT_CONTAINS);
        }
    }

    /**
     * Base for operators that compare the field with exactly one non-null operand. Several
     * DFOperators can share one SQL operator; for example, GREATER_THAN and AFTER both render as
     * >. createSqlFieldMatch may be overridden, but the operand checks in createFieldMatcher are
     * final.
     */
    public static abstract class BinaryOperatorFactory implements OperatorFactory {

        private final String sqlOperator;
        private final Set<DFOperator> ops;

        BinaryOperatorFactory(String sqlOperator, DFOperator... ops) {

            this.sqlOperator = sqlOperator;
            // The varargs are copied into a HashSet, so membership is tested by equals and
            // duplicate operators collapse to one entry.
            this.ops = Sets.newHashSet(ops);
        }

        public SelectAppender.FieldMatch createSqlFieldMatch(DFField field, DFOperator op, Map<String, Object> options) {
            if (!ops.contains(op))
                return null;
            // The SQL side receives only the operator text and the case flag. The operand is not
            // inspected here, so the null and count checks below apply only to local matching.
            return new FieldMatchClause.Binary(sqlOperator, Operators.isCaseInsensitive(options));
        }

        public final LocalFieldMatcher createFieldMatcher(DFField field, DFOperator op, Map<String, Object> options,
                                                          List<?> otherOperands) {
            if (!ops.contains(op))
                return null;

            Preconditions.checkArgument(otherOperands.size() == 1, "One other operand expected, got %s", otherOperands);
            // A null operand raises NullPointerException with a hint to use IS NULL, instead of
            // reaching createFieldMatcherImpl, so subclasses can rely on a non-null value.
            Object otherValue = Preconditions.checkNotNull(otherOperands.get(0),
                    "Unexpected NULL operand for %s."
                    + " For null checks, the IS NULL operator should be used",
                    sqlOperator);
            return createFieldMatcherImpl(Operators.isCaseInsensitive(options), otherValue);
        }

        /**
         * Called only after the operator, count and null checks above, with the case flag from
         * options already resolved.
         */
        protected abstract LocalFieldMatcher createFieldMatcherImpl(boolean caseInsensitive, Object otherValue);
    }

    /**
     * Base for operators that take no operand, such as null and boolean tests. The constructor is
     * private, so only classes nested in this file can extend it.
     */
    public static abstract class UnaryOperatorFactory implements OperatorFactory {

        private final DFOperator operator;

        private UnaryOperatorFactory(DFOperator op) {
            operator = op;
        }

        public SelectAppender.FieldMatch createSqlFieldMatch(DFField field, DFOperator op, Map<String, Object> options) {
            if (!operator.equals(op))
                return null;
            // The case flag is fixed to false because these tests compare no text. The fragment
            // may still depend on the field, as in IsTrueFactory.
            return new FieldMatchClause.Unary(getSqlOperator(field), false);
        }

        protected abstract String getSqlOperator(DFField field);

        public LocalFieldMatcher createFieldMatcher(DFField field, DFOperator op, Map<String, Object> options,
                                                    List<?> otherOperands) {
            if (!operator.equals(op))
                return null;
            // Any operand at all raises IllegalArgumentException; an empty list is the only
            // accepted input.
            Preconditions.checkArgument(otherOperands.isEmpty(), "No other operand expected, got %s", otherOperands);
            return createFieldMatcherImpl();
        }

        protected abstract LocalFieldMatcher createFieldMatcherImpl();
    }

    @ServiceProvider(service = OperatorFactory.class)
    public static final class EqualsFactory extends BinaryOperatorFactory {

        public EqualsFactory() {
            super("=", Operators.EQUALS);
        }

        @Override
        protected LocalFieldMatcher createFieldMatcherImpl(boolean caseInsensitive, Object otherValue) {
            return new IsNotNullAnd(new CaseSensitivityAware.Equals(caseInsensitive, otherValue));
        }
    }

    /**
     * Renders != in SQL; locally the equality test is negated inside the outer IsNotNullAnd
     * wrapper.
     */
    @ServiceProvider(service = OperatorFactory.class)
    public static final class NotEqualsFactory extends BinaryOperatorFactory {

        public NotEqualsFactory() {
            super("!=", Operators.NOT_EQUALS);
        }

        @Override
        protected LocalFieldMatcher createFieldMatcherImpl(boolean caseInsensitive, Object otherValue) {
            return new IsNotNullAnd(new Not(new CaseSensitivityAware.Equals(caseInsensitive, otherValue)));
        }
    }

    @ServiceProvider(service = OperatorFactory.class)
    public static final class GreaterThanFactory extends BinaryOperatorFactory {

        /**
         * AFTER shares > with GREATER_THAN. This class has no date-only override for AFTER, unlike
         * BEFORE.
         */
        public GreaterThanFactory() {
            super(">", Operators.GREATER_THAN, Operators.AFTER);
        }

        @Override
        protected LocalFieldMatcher createFieldMatcherImpl(boolean caseInsensitive, Object otherValue) {
            // The unchecked cast requires a Comparable operand; anything else fails here with
            // ClassCastException. The same holds for the other ordering factories below.
            return new IsNotNullAnd(new CaseSensitivityAware.GreaterThan(caseInsensitive, (Comparable) otherValue));
        }
    }

    @ServiceProvider(service = OperatorFactory.class)
    public static final class GreaterThanOrEqualFactory extends BinaryOperatorFactory {

        public GreaterThanOrEqualFactory() {
            // The decimal variant of the operator shares >= with the plain one.
            super(">=", Operators.GREATER_THAN_OR_EQUAL, Operators.GREATER_OR_EQUALS_FOR_DECIMALS);
        }

        @Override
        protected LocalFieldMatcher createFieldMatcherImpl(boolean caseInsensitive, Object otherValue) {
            return new IsNotNullAnd(new CaseSensitivityAware.GreaterThanOrEqual(caseInsensitive, (Comparable) otherValue));
        }
    }

    @ServiceProvider(service = OperatorFactory.class)
    public static final class LessThanFactory extends BinaryOperatorFactory {

        public LessThanFactory() {
            // BEFORE shares < with LESS_THAN. DateBefore also claims BEFORE for date-only fields,
            // so which clause is used depends on the order in which callers consult the factories.
            super("<", Operators.LESS_THAN, Operators.BEFORE);
        }

        @Override
        protected LocalFieldMatcher createFieldMatcherImpl(boolean caseInsensitive, Object otherValue) {
            return new IsNotNullAnd(new CaseSensitivityAware.LessThan(caseInsensitive, (Comparable) otherValue));
        }
    }

    @ServiceProvider(service = OperatorFactory.class)
    public static final class LessThanOrEqualFactory extends BinaryOperatorFactory {

        public LessThanOrEqualFactory() {
            // The decimal variant shares <= with the plain operator, mirroring
            // GreaterThanOrEqualFactory.
            super("<=", Operators.LESS_THAN_OR_EQUAL, Operators.LESS_OR_EQUALS_FOR_DECIMALS);
        }

        @Override
        protected LocalFieldMatcher createFieldMatcherImpl(boolean caseInsensitive, Object otherValue) {
            return new IsNotNullAnd(new CaseSensitivityAware.LessThanOrEqual(caseInsensitive, (Comparable) otherValue));
        }
    }

    @ServiceProvider(service = OperatorFactory.class)
    public static final class LikeFactory extends BinaryOperatorFactory {

        public LikeFactory() {
            super("LIKE", Operators.LIKE);
        }

        @Override
        protected LocalFieldMatcher createFieldMatcherImpl(boolean caseInsensitive, Object otherValue) {
            // The operand is the user-written pattern and is not escaped, so % and _ keep their
            // wildcard meaning, unlike the template factories above. A non-String operand fails
            // the cast.
            return new IsNotNullAnd(new Like(caseInsensitive, (String) otherValue));
        }
    }

    @ServiceProvider(service = OperatorFactory.class)
    public static final class NotLikeFactory extends BinaryOperatorFactory {

        public NotLikeFactory() {
            super("NOT LIKE", Operators.NOT_LIKE);
        }

        @Override
        protected LocalFieldMatcher createFieldMatcherImpl(boolean caseInsensitive, Object otherValue) {
            // Same unescaped pattern as LikeFactory, negated inside the IsNotNullAnd wrapper.
            return new IsNotNullAnd(new Not(new Like(caseInsensitive, (String) otherValue)));
        }
    }

    @ServiceProvider(service = OperatorFactory.class)
    public static final class IsNullFactory extends UnaryOperatorFactory {

        public IsNullFactory() {
            super(Operators.NULL);
        }

        @Override
        protected String getSqlOperator(DFField field) {
            // IS NULL needs no column inspection, so the field argument is not used.
            return "IS NULL";
        }

        @Override
        protected LocalFieldMatcher createFieldMatcherImpl() {
            return new IsNull();
        }
    }

    @ServiceProvider(service = OperatorFactory.class)
    public static final class IsNotNullFactory extends UnaryOperatorFactory {

        public IsNotNullFactory() {
            super(Operators.NOT_NULL);
        }

        @Override
        protected String getSqlOperator(DFField field) {
            return "IS NOT NULL";
        }

        @Override
        protected LocalFieldMatcher createFieldMatcherImpl() {
            // IS NOT NULL is a plain negation of IsNull, without the IsNotNullAnd wrapper the
            // other matchers carry.
            return new Not(new IsNull());
        }
    }

    @ServiceProvider(service = OperatorFactory.class)
    public static final class IsVoidFactory extends UnaryOperatorFactory {

        public IsVoidFactory() {
            super(Operators.VOID);
        }

        @Override
        protected String getSqlOperator(DFField field) {
            // VOID renders the same IS NULL fragment as NULL in SQL.
            return "IS NULL";
        }

        @Override
        protected LocalFieldMatcher createFieldMatcherImpl() {
            // VOID has no local form. Once the empty-operand check passes, requesting one always
            // throws UnsupportedOperationException; with operands present,
            // IllegalArgumentException comes first.
            throw new UnsupportedOperationException("Not supported.");
        }
    }

    @ServiceProvider(service = OperatorFactory.class)
    public static final class IsTrueFactory extends UnaryOperatorFactory {

        public IsTrueFactory() {
            super(Operators.TRUE);
        }

        /**
         * Only the first column of the field is inspected. A true BOOL column is compared with IS
         * TRUE, a BOOLEAN column (Derby's, which has no IS TRUE) with the TRUE literal; any other
         * column is treated as numeric, where nonzero means true. The leading space is part of the
         * returned fragment.
         */
        @Override
        protected String getSqlOperator(DFField field) {
            if (field instanceof DBFieldCapability) {
                // A DB field whose column list is empty fails here with IndexOutOfBoundsException.
                DBFieldCapability.DBColumn column = ((DBFieldCapability) field).getColumns().get(0);
                if (column.getColumnType() == DBDatabaseInfo.ColumnSQLType.BOOL) {
                    return " IS TRUE";
                }
                if (column.getColumnType() == DBDatabaseInfo.ColumnSQLType.BOOLEAN) {
                    return " = TRUE";
                }
            }
            // Fields without DBFieldCapability also land here and get the numeric test.
            return " != 0";
        }

        @Override
        protected LocalFieldMatcher createFieldMatcherImpl() {
            return new IsNotNullAnd(new IsTrue());
        }
    }

    @ServiceProvider(service = OperatorFactory.class)
    public static final class IsFalseFactory extends UnaryOperatorFactory {

        public IsFalseFactory() {
            super(Operators.FALSE);
        }

        /**
         * Mirrors IsTrueFactory: IS FALSE for BOOL columns, "= FALSE" for BOOLEAN columns and "= 0"
         * otherwise.
         */
        @Override
        protected String getSqlOperator(DFField field) {
            if (field instanceof DBFieldCapability) {
                DBFieldCapability.DBColumn column = ((DBFieldCapability) field).getColumns().get(0);
                if (column.getColumnType() == DBDatabaseInfo.ColumnSQLType.BOOL) {
                    return " IS FALSE";
                }
                if (column.getColumnType() == DBDatabaseInfo.ColumnSQLType.BOOLEAN) {
                    return " = FALSE";
                }
            }
            // Fields without DBFieldCapability likewise fall back to the numeric = 0 test.
            return " = 0";
        }

        @Override
        protected LocalFieldMatcher createFieldMatcherImpl() {
            // False is modelled as not IsTrue inside IsNotNullAnd, so IsTrue alone decides what
            // counts as false locally.
            return new IsNotNullAnd(new Not(new IsTrue()));
        }
    }

    /**
     * Base for IN and NOT IN: one operator per instance, with matchInList choosing between them.
     * The operand list is taken whole, with no size check.
     */
    public static abstract class ListOperatorFactory implements OperatorFactory {

        private final boolean matchInList;
        private final DFOperator op;

        ListOperatorFactory(boolean matchInList, DFOperator op) {
            super();
            this.matchInList = matchInList;
            this.op = op;
        }

        public final SelectAppender.FieldMatch createSqlFieldMatch(DFField field, DFOperator op, Map<String, Object> options) {
            if (!this.op.equals(op))
                return null;
            // The InList clause receives the membership flag, so a single clause type renders both
            // IN and NOT IN.
            return new FieldMatchClause.InList(matchInList, Operators.isCaseInsensitive(options));
        }

        public final LocalFieldMatcher createFieldMatcher(DFField field, DFOperator op,
                                                          Map<String, Object> options, List<?> otherOperands) {
            if (!this.op.equals(op))
                return null;

            // All operands form the list. An empty list is passed to InList as is, and null
            // entries are not rejected here.
            InList matcher = new InList(Operators.isCaseInsensitive(options), otherOperands);
            // NOT IN negates only the membership test; the IsNotNullAnd wrapper stays outermost
            // either way.
            LocalFieldMatcher maybeNegated = matchInList
                    ? matcher
                    : new Not(matcher);
            return new IsNotNullAnd(maybeNegated);
        }
    }

    @ServiceProvider(service = OperatorFactory.class)
    public static final class InListOperatorFactory extends ListOperatorFactory {

        public InListOperatorFactory() {
            super(true, Operators.IN_LIST);
        }
    }

    @ServiceProvider(service = OperatorFactory.class)
    public static final class NotInListOperatorFactory extends ListOperatorFactory {

        public NotInListOperatorFactory() {
            super(false, Operators.NOT_IN_LIST);
        }
    }

    /**
     * Handles BETWEEN and EQUALS_FOR_DECIMALS with the same ternary BETWEEN … AND clause, so a
     * decimal equality is expressed as a range between the two given bounds.
     */
    @ServiceProvider(service = OperatorFactory.class)
    public static final class BetweenFactory implements OperatorFactory {

        public SelectAppender.FieldMatch createSqlFieldMatch(DFField field, DFOperator op, Map<String, Object> options) {
            if (!Operators.BETWEEN.equals(op) && !Operators.EQUALS_FOR_DECIMALS.equals(op))
                return null;
            return new FieldMatchClause.Ternary("BETWEEN", "AND", Operators.isCaseInsensitive(options));
        }

        public LocalFieldMatcher createFieldMatcher(DFField field, DFOperator op,
                                                    Map<String, Object> options, List<?> otherOperands) {
            if (!Operators.BETWEEN.equals(op) && !Operators.EQUALS_FOR_DECIMALS.equals(op))
                return null;

            // Exactly two operands are required, lower bound first and upper second; their order
            // is taken as given and the two are never compared.
            Preconditions.checkArgument(otherOperands.size() == 2, "Two other operand expected, got %s", otherOperands);

            // Each bound must be non-null (NullPointerException otherwise) and Comparable
            // (ClassCastException otherwise).
            return new IsNotNullAnd(new Between(Operators.isCaseInsensitive(options),
                    (Comparable) Preconditions.checkNotNull(otherOperands.get(0), "Lower bound should not be null."),
                    (Comparable) Preconditions.checkNotNull(otherOperands.get(1), "Upper bound should not be null.")));
        }
    }

    /**
     * IGNORE drops the condition: SQL gets FieldMatchClause.Null and local matching gets
     * AlwaysMatch. Operands are accepted in any number, including none.
     */
    @ServiceProvider(service = OperatorFactory.class)
    public static final class IgnoreOperatorFactory implements OperatorFactory {

        public SelectAppender.FieldMatch createSqlFieldMatch(DFField field, DFOperator op, Map<String, Object> options) {
            if (!Operators.IGNORE.equals(op)) {
                return null;
            }
            return new FieldMatchClause.Null();
        }

        public LocalFieldMatcher createFieldMatcher(DFField field, DFOperator op,
                                                    Map<String, Object> options, List<?> otherOperands) {
            if (!Operators.IGNORE.equals(op)) {
                return null;
            }
            // java.util.logging fills the {0} placeholder with the operand list, and only formats
            // it when FINE is loggable.
            LOG.log(Level.FINE, "Ignoring operator with operands {0}", otherOperands);
            return new AlwaysMatch();
        }
    }

    /**
     * Base for the date-only SQL overrides. createFieldMatcher returns null for every operator, so
     * these factories never supply a local matcher.
     */
    private static abstract class DateModification implements OperatorFactory {

        public LocalFieldMatcher createFieldMatcher(DFField field, DFOperator op,
                                                    Map<String, Object> options, List<?> otherOperands) {
            return null;
        }
    }

    /**
     * Position 100 places this ahead of unpositioned OperatorFactory registrations in Lookup
     * order. This matters because LessThanFactory also claims BEFORE.
     */
    @ServiceProvider(service = OperatorFactory.class, position = 100)
    public static final class DateBefore extends DateModification {

        public SelectAppender.FieldMatch createSqlFieldMatch(DFField field, DFOperator op, Map<String, Object> options) {
            // Applies only to BEFORE on fields that are dates but not date-times. Every other case
            // returns null.
            return Operators.BEFORE.equals(op) && DFFields.isDate(field) && !DFFields.isDateTime(field)
                    ? new DateBeforeMatchClause()
                    : null;
        }

        /**
         * Keeps Binary's value and column handling but replaces the fragment with a comparison
         * against the start of the given day.
         */
        private final class DateBeforeMatchClause extends FieldMatchClause.Binary {

            DateBeforeMatchClause() {
                super(null);
            }

            public String createFragment(SymbolProvider stmt) {
                // "Before D" becomes "< start of D", so no part of day D is included; a value
                // on D at 00:00 or at 23:59 does not match.
                Date param =
                        Operators.RelativeDateOperator.truncateDate((Date) getValue());
                // The truncated date is bound at parameter index 0 with the column's JDBC type.
                String v1 = resolveValue(stmt, param, 0, getColumn().getJdbcType());
                return String.format("%s < %s", getFieldRef(stmt), v1);
            }

            @Override
            public String toString() {
                return String.format("DateBeforesOp[column = %s.%s, val = %s]",
                        getColumn().getTable().getName(), getColumn().getColumn(), getValue());
            }
        }
    }

    @ServiceProvider(service = OperatorFactory.class, position = 100)
    public static final class DateBetween extends DateModification {

        public SelectAppender.FieldMatch createSqlFieldMatch(DFField field, DFOperator op, Map<String, Object> options) {
            // BETWEEN on a date-only field becomes a whole-day range. It runs from the start of
            // the first day to the start of the day after the second, so both end days are
            // included in full.
            return Operators.BETWEEN.equals(op) && DFFields.isDate(field) && !DFFields.isDateTime(field)
                    ? new DateRangeMatch() {
                @Override
                protected Object[] transformValues(Object... values) {
                    // With bounds on days D1 and D2, the fragment reads col >= start of D1 AND col
                    // < start of the day after D2, so a value at 23:59 on D2 still matches.
                    return new Object[] {
                            Operators.RelativeDateOperator.truncateDate((Date) values[0]),
                            Operators.RelativeDateOperator.truncateDateOfNextDay((Date) values[1])
                    };
                }
            }
                    : null;
        }
    }

    @ServiceProvider(service = OperatorFactory.class, position = 100)
    public static final class DateEquals extends DateModification {

        public SelectAppender.FieldMatch createSqlFieldMatch(DFField field, DFOperator op, Map<String, Object> options) {
            // EQUALS on a date-only field becomes a one-day range built from the single value.
            // values[0] supplies both bounds, so any further value is ignored.
            return Operators.EQUALS.equals(op) && DFFields.isDate(field) && !DFFields.isDateTime(field)
                    ? new DateRangeMatch() {
                @Override
                protected Object[] transformValues(Object... values) {
                    // For day D, the lower bound is the start of D and the upper is the start of
                    // the next day, matching any time on D and nothing on its neighbours.
                    return new Object[] {
                            Operators.RelativeDateOperator.truncateDate((Date) values[0]),
                            Operators.RelativeDateOperator.truncateDateOfNextDay((Date) values[0])
                    };
                }
            }
                    : null;
        }
    }

    /**
     * LAST has no date-type check, so it claims the operator on any field. Its SQL form is a
     * DateRangeMatch whose bounds come from RelativeDateOperator.getValues.
     */
    @ServiceProvider(service = OperatorFactory.class)
    public static final class LastFactory implements OperatorFactory {

        public SelectAppender.FieldMatch createSqlFieldMatch(DFField field, DFOperator op, Map<String, Object> options) {
            if (!Operators.LAST.equals(op)) {
                return null;
            }
            return new DateRangeMatch() {
                @Override
                protected Object[] transformValues(Object... values) {
                    // The raw operands go to getValues whole; setValue then requires the result to
                    // have exactly two entries.
                    return Operators.RelativeDateOperator.getValues(values);
                }
            };
        }

        public LocalFieldMatcher createFieldMatcher(DFField field, DFOperator op,
                                                    Map<String, Object> options, List<?> otherOperands) {
            if (!Operators.LAST.equals(op)) {
                return null;
            }
            // Two operands are required locally. The SQL path does not count them itself and
            // relies on setValue's two-element check after conversion.
            Preconditions.checkArgument(otherOperands.size() == 2, "Two other operand expected, got %s", otherOperands);
            // The same conversion as the SQL path produces the bounds, so both forms share the
            // same endpoints.
            Object[] values = Operators.RelativeDateOperator.getValues(otherOperands.toArray());

            // Bounds must be non-null and Comparable, as in BetweenFactory.
            return new IsNotNullAnd(new Between(Operators.isCaseInsensitive(options),
                    (Comparable) Preconditions.checkNotNull(values[0], "Lower bound should not be null."),
                    (Comparable) Preconditions.checkNotNull(values[1], "Upper bound should not be null.")));
        }
    }

    /**
     * Renders a half-open range, col >= v1 AND col < v2, over two bound parameters. Subclasses
     * only decide how the raw operands map to the two bounds, through transformValues.
     */
    protected abstract static class DateRangeMatch extends AbstractFieldMatch {

        /**
         * Sized to the number of names in setParameters and returned by getParameters.
         */
        private QueryParameter[] parameters;
        /**
         * The two transformed bounds. They stay null until setValue runs, so createFragment,
         * getValues and toString must come after it.
         */
        private Object[] values;

        protected abstract Object[] transformValues(Object... values);

        @Override
        public void setValue(Object... values) {
            // The raw operands are never stored; only the transformed pair is kept.
            this.values = this.transformValues(values);
            // Any result other than exactly two entries raises IllegalArgumentException, whatever
            // the number of raw operands.
            if (this.values.length != 2)
                throw new IllegalArgumentException("Date values transformation has to return array of 2 elements");
        }

        public String createFragment(SymbolProvider stmt) {
            // Positions 0 and 1 match the two parameters declared in defineParameters, both typed
            // with the column's JDBC type.
            String v1 = resolveValue(stmt, values[0], 0, getColumn().getJdbcType());
            String v2 = resolveValue(stmt, values[1], 1, getColumn().getJdbcType());
            String columnName = getFieldRef(stmt);
            // The same field reference appears on both sides of the AND; the upper bound is
            // exclusive, which is what lets the day-after bounds cover whole days.
            return String.format("%s >= %s AND %s < %s", columnName, v1, columnName, v2);
        }

        /**
         * Always declares two parameters, even when a single raw value (DateEquals) produced both
         * bounds.
         */
        protected void defineParameters(SQLSelectStatement stmt) {
            defineParameter(0, getColumn().getJdbcType());
            defineParameter(1, getColumn().getJdbcType());
        }

        // Each range bound gets a parameter of its own: the upper one takes the second name, or a
        // new one when a single value (DateEquals) gives both bounds
        @Override
        public void setParameters(String... names) {
            // names must hold at least one entry; an empty array fails on names[0].
            parameters = new QueryParameter[names.length];
            String[] twoNames = new String[] {
                    names[0],
                    names.length > 1 ? names[1] : "<unique-name>"
            };
            super.setParameters(twoNames);
        }

        @Override
        public QueryParameter[] getParameters() {
            return parameters;
        }

        /**
         * Returns the transformed bounds, not the operands passed to setValue.
         */
        public Object[] getValues() {
            return values;
        }

        @Override
        public String toString() {
            // Reads both bounds directly, so it needs setValue to have run first.
            return String.format("DateRangeMatch[column = %s.%s, values = %s, %s]",
                    getColumn().getTable().getName(), getColumn().getColumn(), values[0], values[1]);
        }
    }
}
