/*
 * Checks the entities behind the fields an expression uses. A visitor descends through logical and
 * other expressions, collecting each referenced field. validate then applies one rule by target
 * kind: a virtual target may use only its own fields, and a non-virtual target may use no field of
 * a virtual entity.
 */
package com.beldetia.dif.query.translator;

import com.beldetia.dif.query.translator.utils.AbstractDFTermVisitor;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.im.df.api.ddl.DFEntities;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFTermCount;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermField;
import com.im.df.api.dml.DFTermValue;

import java.util.Set;

final class VirtualEntityExpressionValidator {

    /**
     * Violations surface as IllegalStateException from Preconditions.checkState.
     */
    static void validate(DFTermExpression expr, DFEntity targetEntity) {
        Validator validator = new Validator(targetEntity);
        expr.accept(validator);
        validator.validate();
    }

    private VirtualEntityExpressionValidator() {
    }

    private static final class Validator extends AbstractDFTermVisitor {

        /**
         * A set, so a field used several times is checked once.
         */
        private final Set<DFField> fields = Sets.newHashSet();
        private final DFEntity targetEntity;

        private Validator(DFEntity targetEntity) {
            this.targetEntity = targetEntity;
        }

        @Override
        public void visitLogicalExpression(DFTermExpression expr) {
            visitOperands(expr);
        }

        @Override
        public void visitExpression(DFTermExpression expr) {
            visitOperands(expr);
        }

        @Override
        public void visitValue(DFTermValue dfTermValue) {
        }

        @Override
        public void visitCount(DFTermCount dfTermCount) {
        }

        @Override
        public void visitField(DFTermField fieldTerm) {
            fields.add(fieldTerm.getField());
        }

        /**
         * An expression without fields always passes. For example, a virtual target V with fields
         * from V and from another entity E fails.
         */
        void validate() {
            if (fields.isEmpty())
                return;
            boolean targetIsVirtual = DFEntities.isVirtual(targetEntity);
            if (targetIsVirtual) {
                checkAllFieldsFromTheSameEntity();
            } else {
                checkIfAllIsDBBased();
            }
        }

        private void checkIfAllIsDBBased() {
            for (DFField field : fields) {
                Preconditions.checkState(!DFEntities.isVirtual(field.getEntity()), "All the queries must be for non virtual entity");
            }
        }

        private void checkAllFieldsFromTheSameEntity() {
            for (DFField field : fields) {
                Preconditions.checkState(targetEntity.equals(field.getEntity()), "Not all the query is for the target virtual entity");
            }
        }
    }
}
