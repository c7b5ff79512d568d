package com.im.df.api.ddl;

/**
 * Marker of a capability: an extra facet an item offers through {@link DFItem#getCapabilities()}.
 */
public interface DFCapability {
}
