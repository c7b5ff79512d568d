package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/** A relationship on a foreign key of a database schema. */
public interface DBRelationshipCapability extends DFCapability {
}
