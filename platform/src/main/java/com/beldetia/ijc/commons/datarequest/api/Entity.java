package com.beldetia.ijc.commons.datarequest.api;

import com.google.common.base.Preconditions;

/**
 * An entity named in a data request, by its id.
 */
public final class Entity {

    private final String id;

    public Entity(String id) {
        // The id is required, so a null id fails here rather than later.
        this.id = Preconditions.checkNotNull(id, "id");
    }

    public String getId() {
        return id;
    }
}
