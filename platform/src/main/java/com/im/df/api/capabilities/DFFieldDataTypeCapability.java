package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/** The data type of a field. */
public interface DFFieldDataTypeCapability extends DFCapability {

    /** The type's display name. */
    String getDataTypeName();
}
