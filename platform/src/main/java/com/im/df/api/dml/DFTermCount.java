package com.im.df.api.dml;

import com.google.common.base.Preconditions;
import com.im.df.api.ddl.DFRelationship;

import java.beans.ConstructorProperties;
import java.util.Arrays;

/**
 * A term that stands for the number of rows related to a row of the root entity, reached over the
 * given relationship path.
 */
public final class DFTermCount implements DFTerm {

    private final DFRelationship.Direction[] pathFromRoot;

    @ConstructorProperties({"pathFromRoot"})
    public DFTermCount(DFRelationship.Direction[] pathFromRoot) {
        // Cloned on the way in and on the way out, so neither the caller's array nor a returned
        // copy can change the term.
        this.pathFromRoot = Preconditions.checkNotNull(pathFromRoot, "The path cannot be null").clone();
    }

    /**
     * The relationships from the root entity to the counted entity, first step first.
     */
    public DFRelationship.Direction[] getPathFromRoot() {
        return pathFromRoot.clone();
    }

    @Override
    public void accept(DFTermVisitor visitor) {
        visitor.visitCount(this);
    }

    @Override
    public boolean equals(Object obj) {
        // Paths are compared element by element, so two counts over the same relationship
        // directions are equal.
        return obj instanceof DFTermCount && Arrays.equals(pathFromRoot, ((DFTermCount) obj).pathFromRoot);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(pathFromRoot);
    }

    @Override
    public String toString() {
        return "Count" + Arrays.toString(pathFromRoot);
    }
}
