package com.im.df.api.dml;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.beans.ConstructorProperties;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An immutable query expression: an operator applied to its operands, with search options. A
 * logical expression (AND, OR) has expressions as operands; a plain one has a field or a count
 * first, then its values. Instances are made by {@link DFTermsFactory}.
 */
public final class DFTermExpression implements DFTerm {

    /**
     * The expression without any condition: it matches every row.
     */
    public static final DFTermExpression ALL_DATA =
            new DFTermExpression(Operators.ALL_DATA, ImmutableList.<DFTerm>of(), null);

    private final DFOperator operator;
    private final List<DFTerm> operands;
    private final Map<String, Object> options;

    @ConstructorProperties({"operator", "operands", "options"})
    public DFTermExpression(DFOperator operator, List<? extends DFTerm> operands, Map<String, Object> options) {
        // Checked here so a missing operator fails at once, not later in equals or a visitor.
        this.operator = Preconditions.checkNotNull(operator, "The operator cannot be null");
        // Copied into an immutable list; a null list or a null operand throws
        // NullPointerException.
        this.operands = ImmutableList.copyOf(operands);
        // Null options become an empty map, so callers can always read them.
        this.options = options == null || options.isEmpty()
                ? Collections.<String, Object>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(options));
    }

    public DFOperator getOperator() {
        return operator;
    }

    public List<DFTerm> getOperands() {
        return operands;
    }

    /**
     * The search options, never null; for example {@link Operators#CASE_INSENSITIVE}.
     */
    public Map<String, Object> getOptions() {
        return options;
    }

    public boolean isAllData() {
        // Operators are enum constants, so equals here amounts to identity.
        return Operators.ALL_DATA.equals(operator);
    }

    /**
     * An all-data expression holds no condition, so it visits nothing; a logical expression goes
     * to visitLogicalExpression, any other to visitExpression.
     */
    @Override
    public void accept(DFTermVisitor visitor) {
        if (isAllData()) {
            return;
        }
        if (DFTermExpressions.isLogical(this)) {
            visitor.visitLogicalExpression(this);
        } else {
            visitor.visitExpression(this);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DFTermExpression)) {
            return false;
        }
        DFTermExpression other = (DFTermExpression) obj;
        // Options are compared as maps, so their order does not matter. Null and empty options are
        // equal, since both become the empty map.
        return operator.equals(other.operator) && operands.equals(other.operands) && options.equals(other.options);
    }

    @Override
    public int hashCode() {
        // Hashes the same three parts that equals compares, so equal expressions get equal hashes.
        return Objects.hash(operator, operands, options);
    }

    @Override
    public String toString() {
        // Options are shown only when present, e.g. EQUALS[Field[...], Value[5]].
        return operator + operands.toString() + (options.isEmpty() ? "" : options.toString());
    }
}
