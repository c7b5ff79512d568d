package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;

import java.util.List;

/**
 * A data tree: a root entity and the entities reached from it through relationships.
 */
public interface DFDataTree extends DFItem {

    /**
     * Narrowed to the data tree's own handle type, so callers get a typed handle without a cast.
     */
    @Override
    Handle<DFDataTree> getHandle();

    DFSchema getSchema();

    Vertex getRootVertex();

    DFContainer<DFView> getViews();

    DFContainer<DFQuery> getQueries();

    /**
     * An entity in the tree, reached through its incoming edge (none for the root).
     */
    interface Vertex {

        DFDataTree getDataTree();

        DFEntity getEntity();

        Edge getIncomingEdge();

        List<Edge> getEdges();

        /**
         * Removing an edge changes the model, so it takes the read-write environment.
         */
        void removeEdge(Edge edge, DFEnvironmentRW env);
    }

    /**
     * A link from a vertex to a child vertex along a relationship direction.
     */
    interface Edge {

        /**
         * The way of the relationship that leads from the origin vertex to the destination vertex.
         */
        DFRelationship.Direction getRelationshipDir();

        Vertex getOrigin();

        Vertex getDestination();
    }
}
