package com.im.df.api.capabilities;

/** The integer data type of a field. */
public interface DFFieldIntegerCapability extends DFFieldDataTypeCapability {
}
