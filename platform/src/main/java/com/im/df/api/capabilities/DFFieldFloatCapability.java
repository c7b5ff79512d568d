package com.im.df.api.capabilities;

/** The floating point data type of a field. */
public interface DFFieldFloatCapability extends DFFieldDataTypeCapability {

    /** Values are Float when the system property com.im.df.singlePrecision is true, else Double. */
    boolean SINGLE_PRECISION = Boolean.getBoolean("com.im.df.singlePrecision");
}
