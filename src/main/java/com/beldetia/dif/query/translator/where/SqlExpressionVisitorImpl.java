/*
 * Turns one SQL-capable expression into a WHERE condition. A per-expression Context finds the
 * single field or count term on the left, and each value operand is then added to it. Values
 * against a field are converted by the field's convertor, and the decimal comparison operators
 * replace the value with computed bounds. addQuery then builds a field match or a count match
 * through the appender factory. Parameter names carry over between expressions on the same
 * instance through termParameters, which is refreshed after each field match is appended.
 */
package com.beldetia.dif.query.translator.where;

import com.beldetia.dif.query.api.QueryParameter;
import com.beldetia.dif.query.spi.AppenderFactory;
import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.beldetia.dif.query.spi.SelectAppender;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermCount;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.dml.DFTermField;
import com.im.df.api.dml.DFTermValue;
import com.im.df.api.dml.Operators;
import com.im.df.impl.db.dao.DBTableUtils;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

final class SqlExpressionVisitorImpl implements SqlExpressionVisitor {

    private static final Logger LOG = Logger.getLogger(SqlExpressionVisitorImpl.class.getName());

    private final AppenderFactory appenderFactory;

    /**
     * Maps an operand value to its query parameter name across all expressions visited by this
     * instance, so equal values share one parameter, unless a match binds the value changed
     * (AbstractFieldMatch.resolveValue then gives it a parameter of its own).
     */
    private final Map<Object, String> termParameters = Maps.newHashMap();

    SqlExpressionVisitorImpl(AppenderFactory appenderFactory) {
        this.appenderFactory = appenderFactory;
    }

    @Override
    public void visitSqlExpression(SQLSelectStatement select, DFTermExpression expr) {
        // The Context constructor throws IllegalStateException unless the expression has exactly
        // one field or count operand.
        Context context = new Context(expr);
        // Values are visited in operand order, and that order fixes the order of operands,
        // parameter names and the value array.
        List<DFTermValue> values = DFTermExpressions.filterOperands(expr, DFTermValue.class);
        for (DFTermValue value : values) {
            visitValue(value, context);
        }
        addQuery(select, expr, context);
    }

    private void addQuery(SQLSelectStatement select,
            DFTermExpression expr, Context queryContext) {
        List<Object> operands = queryContext.getOperands();
        if (queryContext.isDFTermField()) {
            DFField fld = ((DFTermField) queryContext.getLvalue()).getField();
            SelectAppender.FieldMatch fm =
                appenderFactory.createFieldOpClause(fld, expr.getOperator(), expr.getOptions());
            fm.setColumn(DBTableUtils.tableColumnForField(fld).get());
            fm.setValue(queryContext.getOperandsAsArray());
            // With no operands, setParameters is not called, so the match keeps whatever
            // parameters it had.
            if (!operands.isEmpty()) {
                String[] params = generateParameterNames(operands);
                fm.setParameters(params);
            }
            fm.appendStatement(select);
            // Parameters are read back after the match has appended itself, so the mapping records
            // the names the match reports rather than the requested ones.
            updateParameterMapping(fm.getParameters(), operands);
        } else if (queryContext.isDFTermCount()) {
            DFTermCount dfc = (DFTermCount) queryContext.getLvalue();
            DFRelationship.Direction[] pathFromRoot = dfc.getPathFromRoot();
            SelectAppender.CountMatch cm = appenderFactory.createCountMatch();
            cm.setPathFromRoot(pathFromRoot);
            // Only the first operand is used, so a count expression needs at least one value
            // operand; an empty list throws IndexOutOfBoundsException.
            cm.setValue(operands.get(0));
            cm.setOperator(expr.getOperator());
            cm.appendStatement(select);
        } else {
            throw new IllegalStateException("Unsupported L-value of binary expression");
        }
    }

    /**
     * A value seen in an earlier field match gets its recorded name, and any other value gets the
     * "<unique-name>" marker. For example, if "Smith" was bound to a parameter named n, a later
     * expression with "Smith" again requests n.
     */
    private String[] generateParameterNames(List<Object> operands) {
        int size = operands.size();
        String[] names = new String[size];
        for (int i = 0; i < size; i++) {
            String qn = termParameters.get(operands.get(i));
            names[i] = qn == null ? "<unique-name>" : qn;
        }
        return names;
    }

    /**
     * A null array records nothing, a length that differs from the operand count throws
     * IllegalArgumentException, and null entries leave their operand unmapped.
     */
    private void updateParameterMapping(QueryParameter[] params, List<Object> operands) {
        if (params == null) {
            return;
        }
        Preconditions.checkArgument(params.length == operands.size(),
            "Parameters and operands must have the same size");
        for (int i = 0; i < params.length; i++) {
            QueryParameter param = params[i];
            if (param != null) {
                termParameters.put(operands.get(i), param.getName());
            }
        }
    }

    private void visitValue(DFTermValue dfTermValue, Context queryContext) {
        // The raw term is stored before the operand is added, because addOperand reads the first
        // stored term for the decimal operators.
        queryContext.addValueTerm(dfTermValue);
        Object value = dfTermValue.getValue();
        // The operands of LAST are an amount and a unit, not values of the field, so they stay
        // as given.
        if (queryContext.isDFTermField() && !(queryContext.operator instanceof Operators.RelativeDateOperator)) {
            DFField field = ((DFTermField) queryContext.getLvalue()).getField();
            try {
                // Conversion uses the field's convertor, and a value it rejects with
                // IllegalArgumentException is kept unconverted. Values against a count are never
                // converted.
                value = field.getConvertor().convert(value, null);
            } catch (IllegalArgumentException ex) {
                // unable to convert, keep the value as is
                LOG.log(Level.FINE, "Unable to convert value {0}", value);
            }
            // A text array is compared as its column holds it: the items one a line.
            if (value instanceof String[]) {
                value = String.join("\n", (String[]) value);
            }
        }
        queryContext.addOperand(value);
    }

    /**
     * Per-expression state: the single left-hand term, the operator, the raw value terms and the
     * operands that will actually be bound.
     */
    private static final class Context {

        private final DFTerm lValue;
        private final List<Object> operands;
        private final List<DFTermValue> valueTerms;
        private final DFOperator operator;

        private Context(DFTermExpression expr) {
            // Field terms are gathered before count terms, and the check that follows requires
            // exactly one across both kinds.
            List<DFTerm> fieldOrCountDown = Lists.newArrayList();
            fieldOrCountDown.addAll(DFTermExpressions.filterOperands(expr, DFTermField.class));
            fieldOrCountDown.addAll(DFTermExpressions.filterOperands(expr, DFTermCount.class));
            Preconditions.checkState(fieldOrCountDown.size() == 1,
                "The expression %s has no DFField or DFCount");
            this.lValue = Preconditions.checkNotNull(fieldOrCountDown.get(0));
            operands = Lists.newArrayList();
            valueTerms = Lists.newArrayList();
            operator = expr.getOperator();
        }

        DFTerm getLvalue() {
            return this.lValue;
        }

        List<Object> getOperands() {
            return operands;
        }

        /**
         * The decimal operators ignore the passed operand and compute from the first raw value
         * term instead. EqualsForDecimals adds a low and a high bound, so one value yields two
         * operands and two parameter names. LeForDecimals adds only the high bound, and
         * GeForDecimals adds only the low bound, with the raw value cast to String.
         */
        void addOperand(Object operand) {
            if (operator instanceof Operators.EqualsForDecimalsOperator) {
                Operators.EqualsForDecimalsOperator efdo = (Operators.EqualsForDecimalsOperator) operator;
                DFField field = ((DFTermField) getLvalue()).getField();
                double[] pair = efdo.calculateBetweenValues(valueTerms.get(0).getValue(), field);
                operands.add(pair[0]);
                operands.add(pair[1]);
            } else if (operator instanceof Operators.LeForDecimalsOperator) {
                Operators.LeForDecimalsOperator op = (Operators.LeForDecimalsOperator) operator;
                DFField field = ((DFTermField) getLvalue()).getField();
                double val = op.getHiValue((String) valueTerms.get(0).getValue(), field);
                operands.add(val);
            } else if (operator instanceof Operators.GeForDecimalsOperator) {
                Operators.GeForDecimalsOperator op = (Operators.GeForDecimalsOperator) operator;
                DFField field = ((DFTermField) getLvalue()).getField();
                double val = op.getLoValue((String) valueTerms.get(0).getValue(), field);
                operands.add(val);
            } else {
                operands.add(operand);
            }
        }

        void addValueTerm(DFTermValue value) {
            valueTerms.add(value);
        }

        boolean isDFTermField() {
            return lValue instanceof DFTermField;
        }

        boolean isDFTermCount() {
            return lValue instanceof DFTermCount;
        }

        /**
         * Returns a new array, so the match's value does not change when more operands are added.
         */
        Object[] getOperandsAsArray() {
            return operands.toArray(new Object[operands.size()]);
        }

    }
}
