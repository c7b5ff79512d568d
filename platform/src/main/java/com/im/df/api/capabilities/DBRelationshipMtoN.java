package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

import java.util.List;

/** A many-to-many relationship over a join table. */
public interface DBRelationshipMtoN extends DFCapability {

    /**
     * Schema and name of the join table between the two entities' tables.
     */
    String getJoinTableSchema();

    String getJoinTableName();

    /** Join table columns that refer to the source field's columns. */
    List<String> getSrcColumnNames();

    /** Join table columns that refer to the destination field's columns. */
    List<String> getDestColumnNames();
}
