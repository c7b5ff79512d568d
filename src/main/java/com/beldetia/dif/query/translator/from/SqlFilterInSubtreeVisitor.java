/*
 * Precomputes which data-tree vertices have a SQL filter on their own incoming relationship or
 * anywhere below them. create walks the subtree from the master vertex depth-first. Each visit
 * checks the vertex's incoming relationship for a non-empty filter and, if one exists, marks the
 * vertex and every ancestor. After create returns, isFilterPresenInSubtree answers from the map
 * alone.
 */
package com.beldetia.dif.query.translator.from;

import com.beldetia.dif.query.hack.api.SqlFilterProviders;
import com.beldetia.dif.query.translator.utils.Visitors;
import com.google.common.collect.Maps;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFRelationship;

import java.util.Map;

final class SqlFilterInSubtreeVisitor implements DataTreeJoinLogic.SqlFilterInSubtree, Visitors.VertexVisitor<Void> {

    static DataTreeJoinLogic.SqlFilterInSubtree create(DFDataTree.Vertex masterVertex) {
        final SqlFilterInSubtreeVisitor visitor = new SqlFilterInSubtreeVisitor();
        Visitors.visitSubtree(masterVertex, visitor, Visitors.Strategy.DEPTH_FIRST);
        return visitor;
    }
    
    private final Map<DFDataTree.Vertex, Boolean> subtreeFilterMap = Maps.newHashMap();
    
    private SqlFilterInSubtreeVisitor() {}

    /**
     * Null and empty filters are both treated as no filter.
     */
    private String getFilter(DFRelationship relationship) {
        final String filter = SqlFilterProviders.getSqlFilter(relationship);
        return filter == null ? null : filter.isEmpty() ? null : filter;
    }
    
    /**
     * A vertex with no incoming edge, such as the root, never counts as filtered on its own.
     */
    private boolean isFilterPresent(DFDataTree.Vertex v) {
        final DFDataTree.Edge incomingEdge = v.getIncomingEdge();
        final DFRelationship rel = incomingEdge == null ? null : incomingEdge.getRelationshipDir().getOwner();
        return (rel == null) ? false : getFilter(rel) != null;
    }
    
    @Override
    public Void visit(DFDataTree.Vertex v) {
        final boolean filterPresent = isFilterPresent(v);
        if (filterPresent) {
            // This vertex has a filter, update map up to the root vertex.
            DFDataTree.Vertex tv = v;
            // Example: for R→A→B with B filtered, B, A and R are marked. A later filtered C under
            // A marks C and stops at A.
            while (tv != null) {
                // If an entry already exists, this vertex and its ancestors are already marked.
                final Boolean filter = subtreeFilterMap.get(tv);
                if (filter != null) {
                    return null;
                }
                subtreeFilterMap.put(tv, true);
                final DFDataTree.Edge incomingEdge = tv.getIncomingEdge();
                tv = (incomingEdge == null ? null : incomingEdge.getOrigin());
            }
        }
        return null;
    }
    
    @Override
    public boolean isFilterPresenInSubtree(DFDataTree.Vertex vertex) {
        // Only true is ever stored, so the key's presence is the answer. Unmarked vertices, and
        // vertices outside the walked subtree, give false.
        final Boolean filterPresent = subtreeFilterMap.get(vertex);
        return filterPresent != null;
    }
    
}
