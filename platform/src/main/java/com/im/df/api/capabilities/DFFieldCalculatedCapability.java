package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/** A field whose values are calculated rather than stored. */
public interface DFFieldCalculatedCapability extends DFCapability {

    /** The data type of the calculated values. */
    DFFieldDataTypeCapability getTypeCapability();
}
