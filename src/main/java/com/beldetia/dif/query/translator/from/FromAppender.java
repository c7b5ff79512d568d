/*
 * Entry point for building the FROM clause. create picks single-entity join logic when there is no
 * master vertex and data-tree logic otherwise. appendFrom visits the filter expression, reporting
 * logical expressions to the join logic and recording each tested DB field and its entity's ID as
 * used. Each tested field is also sorted into VOID, NULL or other tests. The DB-backed sort fields
 * and immutable copies of all sets then go to the join logic.
 */
package com.beldetia.dif.query.translator.from;

import com.beldetia.dif.query.spi.AppenderFactory;
import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.beldetia.dif.query.translator.utils.AbstractDFTermVisitor;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.SortDirective;

import java.util.Collection;
import java.util.Set;

public final class FromAppender {
    
    public static FromAppender create(DFDataTree.Vertex masterVertex, DFField targetField, AppenderFactory appenderFactory) {
        final TableJoinLogic logic = masterVertex == null ? new SingleEntityJoinLogic() : new DataTreeJoinLogic(masterVertex);
        final Join join = JoinImpl.create();
        final JoinMatchCreator jmc = JoinMatchCreatorImpl.create(appenderFactory);
        
        return new FromAppender(targetField, join, jmc, logic);
    }
    
    /**
     * Fields that are not DB-backed are never collected, so they can never cause a join.
     */
    private static void addFieldIfDBBased(Collection<DFField> collection, DFField field) {
        if (DFFields.isDBField(field)) {
            collection.add(field);
        }
    }
    
    /**
     * These sets belong to the appender, not to one appendFrom call, so repeated calls on one
     * instance accumulate fields.
     */
    private final Set<DFField> usedFields = Sets.<DFField>newHashSet();
    private final Set<DFField> voidFields = Sets.<DFField>newHashSet();
    private final Set<DFField> nullFields = Sets.<DFField>newHashSet();
    private final Set<DFField> notNullFields = Sets.<DFField>newHashSet();
    private final Join join;
    private final JoinMatchCreator jmc;
    private final DFField targetField;
    private final TableJoinLogic logic;

    @VisibleForTesting
    FromAppender(DFField targetField, Join join, JoinMatchCreator jmc, TableJoinLogic logic) {
        this.join = Preconditions.checkNotNull(join, "The join cannot be null");
        this.jmc = Preconditions.checkNotNull(jmc, "The join match creator cannot be null");
        
        this.targetField = Preconditions.checkNotNull(targetField, "The target field cannot be null");
        // The target field counts as used from the start, before any expression is visited.
        addFieldIfDBBased(usedFields, targetField);
        this.logic = logic;
    }
    
    public void appendFrom(SQLSelectStatement select, DFTermExpression expr, SortDirective sort) {
        // The visitor writes straight into this appender's sets.
        final Visitor visitor = new Visitor(usedFields, voidFields, nullFields, notNullFields, logic);
        expr.accept(visitor);
        final Set<DFField> sortFields = Sets.newHashSet();
        for (DFField field : sort.getFields()) {
            addFieldIfDBBased(sortFields, field);
        }

        logic.appendFrom(
                targetField, ImmutableSet.copyOf(usedFields), ImmutableSet.copyOf(sortFields),
                ImmutableSet.copyOf(voidFields), ImmutableSet.copyOf(nullFields), ImmutableSet.copyOf(notNullFields),
                select, join, jmc);
    }

    @VisibleForTesting
    static final class Visitor extends AbstractDFTermVisitor {

        private final Set<DFField> usedFields;
        private final Set<DFField> voidFields;
        private final Set<DFField> nullFields;
        private final Set<DFField> notNullFields;
        private final TableJoinLogic logic;
        
        Visitor(Set<DFField> usedFields, Set<DFField> voidFields, Set<DFField> nullFields, Set<DFField> notNullFields, TableJoinLogic logic) {
            this.usedFields = usedFields;
            this.voidFields = voidFields;
            this.nullFields = nullFields;
            this.notNullFields = notNullFields;
            this.logic = logic;
        }

        @Override
        public void visitLogicalExpression(DFTermExpression expr) {
            // The logic sees the logical expression before its operands are visited, so an outer
            // OR is reported before any nested one.
            logic.visitLogicalExpression(expr);
            visitOperands(expr);
        }

        @Override
        public void visitExpression(DFTermExpression expr) {
            // An expression with no single field records nothing.
            DFField field = DFTermExpressions.getField(expr);
            if (field != null) {
                final DFField idField = field.getEntity().getIdField();
                addFieldIfDBBased(usedFields, field);
                addFieldIfDBBased(usedFields, idField);
                // Any operator other than VOID and NULL, such as equality or a range, puts the
                // field in notNullFields; each field tested lands in exactly one of the three sets
                // per expression.
                if (Operators.VOID.equals(expr.getOperator())) {
                    addFieldIfDBBased(voidFields, field);
                } else if (Operators.NULL.equals(expr.getOperator())) {
                    addFieldIfDBBased(nullFields, field);
                } else {
                    addFieldIfDBBased(notNullFields, field);
                }

            }
        }
    }
}
