package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/** The extended attributes (key and value strings) of an item. */
public interface XAttributeCapability extends DFCapability {

    /** The value of the attribute, or null when not set. */
    String getXAttribute(String key);
}
