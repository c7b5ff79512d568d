package com.im.df.api.capabilities;

/** The text array data type of a field. */
public interface DFFieldTextArrayCapability extends DFFieldDataTypeCapability {
}
