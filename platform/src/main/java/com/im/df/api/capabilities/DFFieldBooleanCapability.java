package com.im.df.api.capabilities;

/** The boolean data type of a field. */
public interface DFFieldBooleanCapability extends DFFieldDataTypeCapability {
}
