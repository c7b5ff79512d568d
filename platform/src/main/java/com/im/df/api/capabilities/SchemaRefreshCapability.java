package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/** Marks a schema whose changes can be pushed to a schema-refresh server. */
public interface SchemaRefreshCapability extends DFCapability {
}
