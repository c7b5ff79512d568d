package com.beldetia.ijc.commons.datarequest.api;

import com.google.common.base.Preconditions;

/**
 * A data tree asked for in a data request: its id, name, description and root vertex.
 */
public final class DataTree {

    private final String id;
    private final String name;
    private final String description;
    private final Vertex rootVertex;

    public DataTree(String id, String name, String description, Vertex rootVertex) {
        this.id = id;
        // Name and root vertex are required and fail here when null; id and description may be
        // null.
        this.name = Preconditions.checkNotNull(name, "name");
        this.description = description;
        this.rootVertex = Preconditions.checkNotNull(rootVertex, "rootVertex");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Vertex getRootVertex() {
        return rootVertex;
    }

    /** A vertex of the tree: one entity. */
    public static final class Vertex {

        private final Entity entity;

        public Vertex(Entity entity) {
            // A vertex always holds an entity, so getEntity never returns null.
            this.entity = Preconditions.checkNotNull(entity, "entity");
        }

        public Entity getEntity() {
            return entity;
        }
    }
}
