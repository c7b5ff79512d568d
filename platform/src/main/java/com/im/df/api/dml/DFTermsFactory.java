package com.im.df.api.dml;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;

import java.util.List;
import java.util.Map;

/**
 * Creates query expressions.
 */
public final class DFTermsFactory {

    private DFTermsFactory() {
    }

    /**
     * Creates "field operator values", for example {@code IN_LIST(id, 1, 2, 3)}; an operator such
     * as NOT_NULL takes no values.
     */
    public static DFTermExpression createFieldOperatorValueExpr(DFOperator op, DFField field,
            Map<String, Object> options, Object... values) {
        ImmutableList.Builder<DFTerm> operands = ImmutableList.builder();
        // The field goes first, then the values in the order given.
        operands.add(new DFTermField(field));
        // A bare null for values arrives as a null array and adds no values; a single null value
        // needs a cast to Object.
        if (values != null) {
            for (Object value : values) {
                operands.add(new DFTermValue(value));
            }
        }
        return new DFTermExpression(op, operands.build(), options);
    }

    /**
     * Creates "count of related rows operator value", for example "number of related rows &gt; 2".
     */
    public static DFTermExpression createCountOperatorValueExpr(DFOperator op,
            DFRelationship.Direction[] pathFromRoot, Map<String, Object> options, Object value) {
        // The count term goes first, then the value; DFTermCount clones the path.
        return new DFTermExpression(op,
                ImmutableList.of(new DFTermCount(pathFromRoot), new DFTermValue(value)), options);
    }

    /**
     * Joins the expressions with AND or OR.
     */
    public static DFTermExpression createExprAndOr(DFOperator op, List<DFTermExpression> operands,
            Map<String, Object> options) {
        // Any other operator throws IllegalArgumentException, since only AND and OR are visited as
        // logical.
        Preconditions.checkArgument(Operators.AND.equals(op) || Operators.OR.equals(op),
                "AND or OR expected, got %s", op);
        return new DFTermExpression(op, operands, options);
    }
}
