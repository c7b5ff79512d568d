package com.im.df.api.support;

/**
 * A convertor that takes imported data for one field type.
 */
public interface DFDataAcceptor extends DFDataConvertor {

    /** The implementation type of the fields whose values this acceptor takes. */
    String getFieldType();
}
