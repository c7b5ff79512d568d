/*
 * Searches the subtree below a DFDataTree vertex, breadth-first or depth-first, and stops at the
 * first vertex for which the visitor returns a non-null result. Each Strategy constant owns a
 * factory that hands out a fresh SearchCollection for every search, so searches share no state.
 * Depth-first uses a linked list as a stack with children pushed on the front, while breadth-first
 * uses a FIFO queue. No set of visited vertices is kept, so a vertex reached by more than one edge
 * is visited once per arrival.
 */
package com.beldetia.dif.query.translator.utils;

import com.google.common.collect.Lists;
import com.im.df.api.ddl.DFDataTree;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Utilities for visitors.
 */
public final class Visitors {

    private Visitors() {
    }

    /**
     * Visits the subtree of origin in the strategy given.
     *
     * @return the first non-null result of the visitor, or null if there is none
     */
    public static <T> T visitSubtree(
            DFDataTree.Vertex origin,
            VertexVisitor<T> visitor,
            Strategy t) {
        // A new collection is created for every call, which holds only the origin at the start.
        SearchCollection collection = t.getCollection();
        collection.addFirst(origin);
        while (!collection.isEmpty()) {
            DFDataTree.Vertex current = collection.pop();
            // Children are added only after their parent returned null, so a found result also
            // stops the descent below it.
            T result = visitor.visit(current);
            if (result != null) {
                return result;
            }
            // Destinations are collected into one list first so that addAll can insert them as a
            // block in edge order.
            List<DFDataTree.Vertex> vertices = Lists.newArrayList();
            for (DFDataTree.Edge edge : current.getEdges()) {
                vertices.add(edge.getDestination());
            }
            collection.addAll(vertices);
        }
        return null;
    }

    /**
     * Search strategies
     */
    public static enum Strategy {

        BREADTH_FIRST(new BreadthFirstCollectionFactory()),
        DEPTH_FIRST(new DepthFirstCollectionFactory());

        private final SearchCollectionFactory collectionFactory;

        private Strategy(SearchCollectionFactory collectionFactory) {
            this.collectionFactory = collectionFactory;
        }

        private SearchCollection getCollection() {
            return collectionFactory.create();
        }
    }

    /**
     * A visitor for vertices.
     */
    public interface VertexVisitor<T> {

        /**
         * Visits a vertex.
         * @return If null, the search continues, if not null, then the result of the visiting.
         */
        T visit(DFDataTree.Vertex vertex);
    }

    /**
     * A kind of collection used for a search.
     */
    private static interface SearchCollection {

        void addFirst(DFDataTree.Vertex v);

        void addAll(Collection<DFDataTree.Vertex> vertices);

        DFDataTree.Vertex pop();

        boolean isEmpty();
    }

    /**
     * A factory of search collections.
     */
    private static interface SearchCollectionFactory {

        SearchCollection create();
    }

    /**
     * Collection used for Depth-first search.
     */
    private static final class DepthFirstCollectionFactory implements SearchCollectionFactory {

        @Override
        public SearchCollection create() {
            return new SearchCollection() {

                // Used as a stack: both kinds of add put vertices on the front, and pop takes from
                // the front.
                private final LinkedList<DFDataTree.Vertex> linkedList = Lists.newLinkedList();

                @Override
                public void addFirst(DFDataTree.Vertex v) {
                    linkedList.addFirst(v);
                }

                @Override
                public void addAll(Collection<DFDataTree.Vertex> vertices) {
                    // Inserting the whole block at index 0 keeps edge order. With edges to B then
                    // C, the list becomes [B, C, ...], so B is popped next, whereas adding each
                    // child with addFirst would pop C first.
                    linkedList.addAll(0, vertices);
                }

                @Override
                public DFDataTree.Vertex pop() {
                    // Never reached on an empty list, because visitSubtree checks isEmpty before
                    // each pop.
                    return linkedList.removeFirst();
                }

                @Override
                public boolean isEmpty() {
                    return linkedList.isEmpty();
                }
            };
        }
    }

    /**
     * Collection used for Breadth-first search.
     */
    private static final class BreadthFirstCollectionFactory implements SearchCollectionFactory {

       @Override
        public SearchCollection create() {
            return new SearchCollection() {

                private final Queue<DFDataTree.Vertex> queue = Lists.newLinkedList();

                @Override
                public void addFirst(DFDataTree.Vertex v) {
                    // The origin is the only vertex added this way and goes into an empty queue,
                    // so appending to the tail puts it first as well.
                    queue.add(v);
                }

                @Override
                public void addAll(Collection<DFDataTree.Vertex> vertices) {
                    queue.addAll(vertices);
                }

                @Override
                public DFDataTree.Vertex pop() {
                    // Removes from the head, so vertices are visited in the order they were
                    // queued, level by level.
                    return queue.remove();
                }

                @Override
                public boolean isEmpty() {
                    return queue.isEmpty();
                }
            };
        }
    }
}
