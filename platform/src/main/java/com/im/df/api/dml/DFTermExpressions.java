package com.im.df.api.dml;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFDataConvertor;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers that read query expressions.
 */
public final class DFTermExpressions {

    private DFTermExpressions() {
    }

    /**
     * The operands of the expression that are of the given kind, in operand order.
     */
    public static <T extends DFTerm> List<T> filterOperands(DFTermExpression expr, Class<T> kind) {
        List<T> result = new ArrayList<>();
        for (DFTerm term : expr.getOperands()) {
            // isInstance also accepts subtypes of the requested kind.
            if (kind.isInstance(term)) {
                result.add(kind.cast(term));
            }
        }
        return result;
    }

    /**
     * The field the expression is about, or null when it has none (logical, count and all-data
     * expressions).
     */
    public static DFField getField(DFTermExpression expr) {
        // A logical expression holds only expressions, so this finds no field for it.
        List<DFTermField> fields = filterOperands(expr, DFTermField.class);
        // Only the first field operand counts, even if there are more.
        return fields.isEmpty() ? null : fields.get(0).getField();
    }

    /**
     * The entity of {@link #getField}, or null.
     */
    public static DFEntity getEntity(DFTermExpression expr) {
        DFField field = getField(expr);
        return field == null ? null : field.getEntity();
    }

    /**
     * True for AND and OR expressions.
     */
    public static boolean isLogical(DFTermExpression expr) {
        // Only AND and OR count as logical; comparison, count and all-data expressions do not.
        return Operators.AND.equals(expr.getOperator()) || Operators.OR.equals(expr.getOperator());
    }

    /**
     * The values of the expression, each converted with the given convertor.
     */
    public static List<Object> getValues(DFTermExpression expr, DFDataConvertor convertor) {
        List<Object> result = new ArrayList<>();
        for (DFTermValue value : filterOperands(expr, DFTermValue.class)) {
            // Every value goes through the convertor, null values included; the second argument is
            // always null here.
            result.add(convertor.convert(value.getValue(), null));
        }
        return result;
    }
}
