/*
 * Builds the FROM clause for a query over a data tree rooted at a master vertex. Before
 * appendFrom, the caller reports each logical expression through visitLogicalExpression, which
 * latches a flag once any OR with several operands references fields of more than one entity.
 * appendFrom precomputes, per vertex, the fields in its subtree and whether an SQL filter sits
 * there. It then walks the tree breadth-first with TableJoiner, which adds the master table, adds
 * a join step for each other vertex whose subtree is queried, sorted or filtered, and joins the
 * owning vertex's queried and sort fields to their primary tables.
 */
package com.beldetia.dif.query.translator.from;

import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.beldetia.dif.query.translator.utils.AbstractDFTermVisitor;
import com.beldetia.dif.query.translator.utils.Visitors;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.im.commons.db.dml.TableDefinition;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFTermCount;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermField;
import com.im.df.api.dml.DFTermValue;
import com.im.df.api.dml.Operators;
import com.im.df.impl.db.dao.DBTableUtils;

import java.util.Set;

final class DataTreeJoinLogic implements TableJoinLogic {

    /**
     * Several fields of one entity collapse into a single entry.
     */
    private static Set<DFEntity> entitiesForFields(Set<DFField> fields) {
        final Set<DFEntity> result = Sets.<DFEntity>newHashSet();
        for (DFField field : fields) {
            result.add(field.getEntity());
        }
        return result;
    }

    /**
     * An OR with a single operand is not treated as an OR at all.
     */
    private static boolean orQueryWithMultipleOperands(DFTermExpression expr) {
        return Operators.OR.equals(expr.getOperator()) && expr.getOperands().size() > 1;
    }

    /**
     * Example: OR(a.x = 1, b.y = 2) spans entities a and b and yields true. OR(a.x = 1, a.z = 2)
     * yields false because both fields belong to a. Fields are gathered from the whole subtree
     * under the OR.
     */
    private static boolean orQueryBetweenMultipleEntities(DFTermExpression expr) {
        boolean result = false;
        if (orQueryWithMultipleOperands(expr)) {
            Set<DFField> fields = QueriedFieldsExtractor.getQueriedFields(expr);
            final Set<DFEntity> entitiesForFields = entitiesForFields(fields);
            if (entitiesForFields.size() > 1) {
                result = true;
            }
        }
        return result;
    }

    @VisibleForTesting
    boolean isOrBetweenMultipleEntities() {
        return orBetweenMultipleEntities;
    }

    /**
     * Latched: once true it stays true for the life of this object, including across later
     * appendFrom calls.
     */
    private boolean orBetweenMultipleEntities;
    private final DFDataTree.Vertex masterVertex;

    DataTreeJoinLogic(DFDataTree.Vertex masterVertex) {
        this.masterVertex = masterVertex;
    }

    @Override
    public void visitLogicalExpression(DFTermExpression expr) {
        // Recomputed only while false, so a later OR within one entity cannot clear an earlier
        // match.
        if (orBetweenMultipleEntities == false) {
            orBetweenMultipleEntities = orQueryBetweenMultipleEntities(expr);
        }
    }

    @Override
    public void appendFrom(final DFField targetField, final ImmutableSet<DFField> fields, final ImmutableSet<DFField> sortFields, final ImmutableSet<DFField> voidFields, final ImmutableSet<DFField> nullFields, final ImmutableSet<DFField> notNullFields, final SQLSelectStatement select, final Join join, JoinMatchCreator jmc) {
        // Both lookups are rebuilt from the master vertex on each call rather than cached.
        final FieldsInSubtree fieldInSubtree = FieldsInSubtreeVisitor.create(masterVertex);
        final SqlFilterInSubtree sqlFilterInSubtree = SqlFilterInSubtreeVisitor.create(masterVertex);

        final TableJoiner tableJoiner = new TableJoiner(targetField, masterVertex, select, fields, 
                sortFields,
                voidFields, nullFields, notNullFields, fieldInSubtree, sqlFilterInSubtree,
                orBetweenMultipleEntities, join, jmc);
        // Breadth-first order visits each vertex before its children.
        Visitors.visitSubtree(masterVertex, tableJoiner, Visitors.Strategy.BREADTH_FIRST);
    }

    /**
     * Collects every field referenced anywhere in the expression; values add nothing, a count
     * adds the field its path starts from, since it is a condition on that entity's rows.
     */
    private static final class QueriedFieldsExtractor extends AbstractDFTermVisitor {

        public static ImmutableSet<DFField> getQueriedFields(DFTermExpression query) {
            final QueriedFieldsExtractor queriedFieldExtractor = new QueriedFieldsExtractor();
            query.accept(queriedFieldExtractor);
            return ImmutableSet.copyOf(queriedFieldExtractor.getFields());
        }
        private final Set<DFField> fields = Sets.newHashSet();

        private QueriedFieldsExtractor() {
        }

        private Set<DFField> getFields() {
            return fields;
        }

        @Override
        public void visitField(DFTermField fieldTerm) {
            fields.add(fieldTerm.getField());
        }

        @Override
        public void visitExpression(DFTermExpression expr) {
            visitOperands(expr);
        }

        @Override
        public void visitLogicalExpression(DFTermExpression expr) {
            visitOperands(expr);
        }

        @Override
        public void visitValue(DFTermValue dfTermValue) {
        }

        @Override
        public void visitCount(DFTermCount dfTermCount) {
            // A count adds the source field of the first step of its path, not any field further
            // along.
            fields.add(dfTermCount.getPathFromRoot()[0].getSrcField());
        }

    }

    /**
     * Reports whether an SQL filter occurs in the subtree rooted at the given vertex.
     */
    interface SqlFilterInSubtree {

        boolean isFilterPresenInSubtree(DFDataTree.Vertex v);
    }

    /**
     * Gives the fields of every entity in the subtree rooted at the given vertex, that vertex
     * included.
     */
    interface FieldsInSubtree {

        Set<DFField> getFieldsInSubtree(DFDataTree.Vertex v);
    }

    @VisibleForTesting
    static final class TableJoiner implements Visitors.VertexVisitor<Void> {

        private final DFField targetField;
        private final DFDataTree.Vertex masterVertex;
        private final SQLSelectStatement select;
        private final ImmutableSet<DFField> queriedFields;
        private final ImmutableSet<DFField> sortFields;
        private final ImmutableSet<DFField> voidFields;
        private final ImmutableSet<DFField> nullFields;
        private final ImmutableSet<DFField> notNullFields;
        private final boolean containsOrBetweenMultipleEntities;
        private final FieldsInSubtree fieldsInSubtree;
        private final SqlFilterInSubtree sqlFilterInSubtree;
        private final Join join;
        private final JoinMatchCreator jmc;

        /**
         * Rules are tried in order, and the first match wins. A subtree with no queried or sort
         * fields gets null, meaning no join. An OR across entities forces LEFT. A right entity
         * with a VOID-tested field gets LEFT. An ID target on a non-master entity gets INNER, as
         * does a right entity equal to the target's entity or one with NULL or other tested
         * fields. Everything else is LEFT. Because VOID is checked before the INNER rules, an
         * entity with both VOID and equality tests still gets LEFT.
         */
        @VisibleForTesting
        static com.beldetia.dif.query.translator.from.JoinType calcJoinType(DFField targetField, DFEntity masterEntity, boolean queriedFieldsInSubtree, boolean sortFieldsInSubtree, boolean containsOrBetweenMultipleEntities, Set<DFField> voidFields, Set<DFField> nullFields, Set<DFField> notNullFields, DFField leftField, DFField rightField) {
            if (queriedFieldsInSubtree == false && sortFieldsInSubtree == false) {
                return null;
            }
            if (containsOrBetweenMultipleEntities == true) {
                // LEFT keeps master rows that lack a matching row on this side, so the other
                // branch of the OR can still match them.
                return com.beldetia.dif.query.translator.from.JoinType.LEFT;
            }
            final Set<DFEntity> outerEntities = Sets.<DFEntity>newHashSet();
            for (DFField voidField : voidFields) {
                outerEntities.add(voidField.getEntity());
            }
            if ( outerEntities.contains(rightField.getEntity())) {
                return com.beldetia.dif.query.translator.from.JoinType.LEFT;
            }

            if (DFFields.isID(targetField) && !targetField.getEntity().equals(masterEntity)) {
                return com.beldetia.dif.query.translator.from.JoinType.INNER;
            }
            if (targetField.getEntity().equals(rightField.getEntity())) {
                return com.beldetia.dif.query.translator.from.JoinType.INNER;
            }
            final Set<DFEntity> innerEntities = Sets.<DFEntity>newHashSet();
            for (DFField nullField : nullFields) {
                innerEntities.add(nullField.getEntity());
            }
            for (DFField notNullField : notNullFields) {
                innerEntities.add(notNullField.getEntity());
            }
            if (innerEntities.contains(rightField.getEntity())) {
                return com.beldetia.dif.query.translator.from.JoinType.INNER;
            }

            return com.beldetia.dif.query.translator.from.JoinType.LEFT;
        }

        @VisibleForTesting
        static com.beldetia.dif.query.translator.from.JoinType calcJoinBasedOnFilter(boolean filterPresenInSubtree, com.beldetia.dif.query.translator.from.JoinType jt) {
            return filterPresenInSubtree && jt == null ? com.beldetia.dif.query.translator.from.JoinType.INNER : jt;
        }

        TableJoiner(DFField targetField, DFDataTree.Vertex masterVertex, SQLSelectStatement select, ImmutableSet<DFField> queriedFields, ImmutableSet<DFField> sortFields, ImmutableSet<DFField> voidFields, ImmutableSet<DFField> nullFields, ImmutableSet<DFField> notNullFields, FieldsInSubtree fieldsInSubtree, SqlFilterInSubtree sqlFilterInSubtree, boolean containsOrBetweenMultipleEntities, Join join, JoinMatchCreator jmc) {
            this.targetField = targetField;
            this.masterVertex = masterVertex;
            this.select = select;
            this.queriedFields = queriedFields;
            this.sortFields = sortFields;
            this.voidFields = voidFields;
            this.nullFields = nullFields;
            this.notNullFields = notNullFields;
            this.fieldsInSubtree = fieldsInSubtree;
            this.sqlFilterInSubtree = sqlFilterInSubtree;
            this.containsOrBetweenMultipleEntities = containsOrBetweenMultipleEntities;
            this.jmc = jmc;
            this.join = join;
        }

        @Override
        public Void visit(DFDataTree.Vertex v) {
            final Set<DFField> subtreeFields = fieldsInSubtree.getFieldsInSubtree(v);
            // Both are live views over the subtree fields, used only for emptiness checks and
            // copying in fieldsToJoin.
            final Sets.SetView<DFField> queriedFieldsInSubtree = Sets.intersection(subtreeFields, queriedFields);
            final Sets.SetView<DFField> sortFieldsInSubtree = Sets.intersection(subtreeFields, sortFields);
            final Set<DFField> fieldsToJoin = fieldsToJoin(queriedFieldsInSubtree, sortFieldsInSubtree, v);


            if (isMasterVertex(v)) {
                final Optional<TableDefinition> table = DBTableUtils.tableForEntity(v.getEntity());
                // Optional.get throws IllegalStateException if the master entity has no table.
                select.addFromTable(table.get());
                joinFields(join, jmc, fieldsToJoin);
            } else {
                // The incoming edge's direction supplies both the source and the destination field
                // of the join.
                final DFRelationship.Direction dir = v.getIncomingEdge().getRelationshipDir();
                final DFField leftField = dir.getSrcField();
                final DFField rightField = dir.getDestField();
                com.beldetia.dif.query.translator.from.JoinType jt = calcJoinType(targetField, masterVertex.getEntity(),
                        !queriedFieldsInSubtree.isEmpty(), !sortFieldsInSubtree.isEmpty(),
                        containsOrBetweenMultipleEntities,
                        voidFields, nullFields, notNullFields, leftField, rightField);
                final boolean filterPresenInSubtree = sqlFilterInSubtree.isFilterPresenInSubtree(v);
                jt = calcJoinBasedOnFilter(filterPresenInSubtree, jt);
                // A null type means this vertex adds neither a join step nor field joins.
                if (jt != null) {
                    join.addJoinStep(select, dir, jt, jmc);
                    joinFields(join, jmc, fieldsToJoin);
                }
            }


            return null;
        }

        private void joinFields(final Join join, JoinMatchCreator jmc, final Set<DFField> fields) {
            for (DFField field : fields) {
                // Field joins to a primary table are always LEFT, whatever type the vertex step
                // used.
                join.addJoinToPrimaryTable(select, field, com.beldetia.dif.query.translator.from.JoinType.LEFT, jmc);
            }
        }

        private boolean isMasterVertex(DFDataTree.Vertex v) {
            return v.equals(masterVertex);
        }

        private Set<DFField> fieldsToJoin(Sets.SetView<DFField> queriedFieldsInSubtree, Sets.SetView<DFField> sortFieldsInSubtree, DFDataTree.Vertex v) {
            final Set<DFField> fieldsToJoin = Sets.newHashSet();
            fieldsToJoin.addAll(queriedFieldsInSubtree);
            fieldsToJoin.addAll(sortFieldsInSubtree);
            // Restricting to this vertex's own entity means each field is joined once, at the
            // vertex that owns it, not at every ancestor whose subtree contains it.
            fieldsToJoin.retainAll(v.getEntity().getFields().getItems());
            return fieldsToJoin;
        }
    }

}
