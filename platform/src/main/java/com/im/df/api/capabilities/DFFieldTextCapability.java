package com.im.df.api.capabilities;

/** The text data type of a field. */
public interface DFFieldTextCapability extends DFFieldDataTypeCapability {
}
