package com.beldetia.dif.query.spi.inlist;

import com.beldetia.dif.query.api.NonSqlQueryDefinition;
import com.beldetia.dif.query.spi.SQLTranslator;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.dml.Operators;

import java.util.List;

/**
 * Superclass of {@link SQLTranslator}s implementing the 'IN list' optimizations to avoid the IN list query length limitation of databases.
 *
 * @see InListExecutor
 */
public abstract class InListSqlTranslator implements SQLTranslator {

    /**
     * Calculates the threshold of the length of an IN list from which this type of queries should be submitted.
     * 
     * @return The threshold of the length of an IN list from which this type of queries should be submitted.
     */
    public abstract int threshold();

    @Override
    public SQLTranslator.ExpressionType accept(DFTermExpression expr) {
        // Only IN_LIST expressions can be taken over; everything else stays UNKNOWN so that other
        // translators can handle it.
        if (Operators.IN_LIST.equals(expr.getOperator())) {
            DFField field = DFTermExpressions.getField(expr);
            if (isSupportedField(field)) {
                return SQLTranslator.ExpressionType.NON_SQL;
            }
        }
        return SQLTranslator.ExpressionType.UNKNOWN;
    }

    /**
     * Checks if the given field supports the IN list-related queries.
     *
     * @param field The field to check.
     * @return <code>true</code> If the given field supports the IN list-related queries, otherwise <code>false</code>.
     */
    private boolean isSupportedField(DFField field) {
        // Validation is off here so that an unsupported field simply declines the expression
        // instead of throwing.
        return FieldType.getType(field, false) != FieldType.UNSUPPORTED;
    }

    @Override
    public NonSqlQueryDefinition createQuery(DFTermExpression expr) {
        DFField field = DFTermExpressions.getField(expr);
        // The values are converted with the field's own convertor before they are stored in the
        // query definition.
        List<Object> values = DFTermExpressions.getValues(expr, field.getConvertor());
        return new InListNonSqlQueryDefinition(values, field);
    }
}
