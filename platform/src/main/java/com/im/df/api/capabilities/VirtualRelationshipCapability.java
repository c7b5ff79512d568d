package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/** Marks a relationship that has no foreign key in the database. */
public interface VirtualRelationshipCapability extends DFCapability {
}
