/*
 * Rewrites a filter expression so that conditions touching virtual entities are replaced by
 * whatever those entities resolve them to, relative to one target entity. visit sends all-data
 * expressions to the target, rebuilds logical expressions operand by operand, and handles plain
 * ones by their first term. Field terms go through the standard path and count terms through the
 * count path. The target entity and environment are fixed at construction and passed to every
 * VirtualEntityCapability call.
 */
package com.beldetia.dif.query.translator;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.capabilities.VirtualEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermCount;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.dml.DFTermField;
import com.im.df.api.dml.DFTermsFactory;

import java.util.List;

final class VirtualEntityVisitor {

    DFTermExpression visit(DFTermExpression expr) {
        // All-data is resolved only when the target itself is virtual; otherwise the shared
        // ALL_DATA constant comes back unchanged.
        if (expr.isAllData()) {
            return (targetEntity instanceof VirtualEntityCapability) ? ((VirtualEntityCapability) targetEntity).resolveAllData(env) : DFTermExpression.ALL_DATA;
        }

        if (DFTermExpressions.isLogical(expr)) {
            return visitLogical(expr);
        }

        return visitPlain(expr);
    }

    /**
     * Operands are cast to DFTermExpression, so a logical expression whose operands are other term
     * kinds fails with ClassCastException.
     */
    private DFTermExpression visitLogical(DFTermExpression expr) {
        final List<DFTermExpression> operands = Lists.newArrayListWithCapacity(expr.getOperands().size());

        for (DFTerm operand : expr.getOperands()) {
            final DFTermExpression transformed = visit((DFTermExpression) operand);
            // A null result drops that operand from the rebuilt AND/OR, which keeps the original
            // operator and options.
            if (transformed != null) {
                operands.add(transformed);
            }
        }

        return DFTermsFactory.createExprAndOr(expr.getOperator(), operands, expr.getOptions());
    }

    private DFTermExpression visitPlain(DFTermExpression expr) {
        // Only the first operand decides the path; anything other than a field or count term
        // throws IllegalStateException.
        final DFTerm term = expr.getOperands().get(0);
        Preconditions.checkState(term instanceof DFTermField || term instanceof DFTermCount);

        if (term instanceof DFTermCount) {
            return visitDFTermCount(expr);
        }

        return visitPlainStandardExpression(expr);
    }

    private DFTermExpression visitPlainStandardExpression(DFTermExpression expr) {
        DFEntity entity = Preconditions.checkNotNull(DFTermExpressions.getEntity(expr));
        // Entities are compared by identity, so an expression already on the target is kept as is.
        if (entity == targetEntity) {
            return expr;
        }

        // When both sides are virtual, the expression's own entity wins and resolves the outgoing
        // relationship; the target resolves incoming ones only for non-virtual source entities.
        if (entity instanceof VirtualEntityCapability) {
            return ((VirtualEntityCapability) entity).resolveOutgoingRelationship(expr, targetEntity, env);
        }

        if (targetEntity instanceof VirtualEntityCapability) {
            return ((VirtualEntityCapability) targetEntity).resolveIncomingRelationship(expr, entity, env);
        }

        return expr;
    }

    private DFTermExpression visitDFTermCount(DFTermExpression expr) {
        final DFTerm term = expr.getOperands().get(0);
        final DFTermCount termCount = (DFTermCount) term;
        final DFRelationship.Direction[] pathFromRoot = termCount.getPathFromRoot();
        // Only the last step of the count path matters, and the path must hold at least one step
        // or the index fails.
        final DFRelationship.Direction lastDirection = pathFromRoot[pathFromRoot.length - 1];
        final DFEntity srcEntity = lastDirection.getSrcField().getEntity();
        final DFEntity dstEntity = lastDirection.getDestField().getEntity();
        VirtualEntityCapability virtual = null;

        // The source end is preferred over the destination end when both are virtual.
        if (srcEntity instanceof VirtualEntityCapability) {
            virtual = (VirtualEntityCapability) srcEntity;
        } else if (dstEntity instanceof VirtualEntityCapability) {
            virtual = (VirtualEntityCapability) dstEntity;
        }

        // The resolved count expression is fed through the standard path, so it must yield a
        // non-null entity or checkNotNull throws.
        return virtual == null ? expr : visitPlainStandardExpression(virtual.resolveCountStar(expr, env));
    }

    private final DFEntity targetEntity;
    private final DFEnvironmentRO env;

    VirtualEntityVisitor(DFEntity targetEntity, DFEnvironmentRO env) {
        this.targetEntity = targetEntity;
        this.env = env;
    }
}
