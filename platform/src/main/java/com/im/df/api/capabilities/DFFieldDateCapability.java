package com.im.df.api.capabilities;

/** The date data type of a field. */
public interface DFFieldDateCapability extends DFFieldDataTypeCapability {

    /** True when values carry a time of day too. */
    boolean isDateTime();
}
