/*
 * Precomputes, for each vertex reached from the master, the set of fields of all entities in its
 * subtree. create walks depth-first. Each visit adds the vertex entity's fields to its own set and
 * to every ancestor's set by following incoming edges upward, so once create returns every entry
 * holds the union for its subtree. The map is complete only after create returns, so lookups
 * belong after it.
 */
package com.beldetia.dif.query.translator.from;

import com.beldetia.dif.query.translator.utils.Visitors;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;

import java.util.List;
import java.util.Map;
import java.util.Set;

final class FieldsInSubtreeVisitor implements DataTreeJoinLogic.FieldsInSubtree, Visitors.VertexVisitor<Void> {

    static DataTreeJoinLogic.FieldsInSubtree create(DFDataTree.Vertex masterVertex) {
        final FieldsInSubtreeVisitor visitor = new FieldsInSubtreeVisitor();
        Visitors.visitSubtree(masterVertex, visitor, Visitors.Strategy.DEPTH_FIRST);
        return visitor;
    }
    private final Map<DFDataTree.Vertex, Set<DFField>> subtreeFieldsMap = Maps.newHashMap();

    private FieldsInSubtreeVisitor() {
    }

    @Override
    public Void visit(DFDataTree.Vertex v) {
        final List<DFField> fields = v.getEntity().getFields().getItems();
        // add the vertex's fields to its own subtree set and to the sets of all its ancestors
        DFDataTree.Vertex current = v;
        // The climb stops at the vertex with no incoming edge, which can lie above the master;
        // ancestors outside the walked subtree also get entries.
        while (current != null) {
            Set<DFField> subtreeFields = subtreeFieldsMap.get(current);
            if (subtreeFields == null) {
                subtreeFields = Sets.<DFField>newHashSet();
                subtreeFieldsMap.put(current, subtreeFields);
            }
            subtreeFields.addAll(fields);
            final DFDataTree.Edge incomingEdge = current.getIncomingEdge();
            current = incomingEdge == null ? null : incomingEdge.getOrigin();
        }
        return null;
    }

    @Override
    public Set<DFField> getFieldsInSubtree(DFDataTree.Vertex v) {
        // A vertex never reached by the walk has no entry, and copying its null set throws
        // NullPointerException.
        return ImmutableSet.copyOf(subtreeFieldsMap.get(v));
    }

}
