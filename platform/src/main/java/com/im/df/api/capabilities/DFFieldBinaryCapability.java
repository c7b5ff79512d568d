package com.im.df.api.capabilities;

/** The binary (byte array) data type of a field. */
public interface DFFieldBinaryCapability extends DFFieldDataTypeCapability {
}
