package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/** A data tree kept in a database schema. */
public interface DBDataTreeCapability extends DFCapability {
}
