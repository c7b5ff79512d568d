package com.im.df.api.ddl;

import com.im.ijcs.api.ddl.dto.RelationshipInfo;

/**
 * A relationship between the fields of two entities, seen in its forward and reverse direction.
 */
public interface DFRelationship extends DFItem {

    @Override
    Handle<DFRelationship> getHandle();

    DFSchema getSchema();

    Direction getForward();

    Direction getReverse();

    Type getRelationshipType();

    /**
     * One way of a relationship: from the source field to the destination field.
     */
    interface Direction {

        DFField getSrcField();

        DFField getDestField();

        /** The type seen in this direction. */
        Type getType();

        DFRelationship getOwner();

        boolean isForward();
    }

    /** Cardinality of a relationship. */
    enum Type {
        ONE_TO_ONE, ONE_TO_MANY, MANY_TO_ONE, MANY_TO_MANY;

        /** The type seen from the other end: one-to-many becomes many-to-one and back. */
        public Type getOppositeWay() {
            // Only the one-sided types flip. ONE_TO_MANY from A to B reads as MANY_TO_ONE from B
            // to A; one-to-one and many-to-many read the same from both ends.
            switch (this) {
                case ONE_TO_MANY:
                    return MANY_TO_ONE;
                case MANY_TO_ONE:
                    return ONE_TO_MANY;
                default:
                    return this;
            }
        }

        /** The same constant of the stored relationship descriptor. */
        public RelationshipInfo.RelationshipType getServerAPIConstant() {
            // Looked up by name, so the descriptor enum must keep the same four names; otherwise
            // valueOf throws IllegalArgumentException.
            return RelationshipInfo.RelationshipType.valueOf(name());
        }
    }
}
