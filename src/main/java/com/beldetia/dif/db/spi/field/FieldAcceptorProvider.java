package com.beldetia.dif.db.spi.field;

import com.im.df.api.support.DFDataAcceptor;

import java.util.List;

/**
 * Callers should check isForEntityType before asking for acceptors.
 */
public interface FieldAcceptorProvider {
    
    /**
     * Predicate for filtering the appropiate providers for the entity (before for calling {@link #getAcceptors()}).
     */
    boolean isForEntityType(String entityType);
    
    /**
     * Returns list of acceptors that could provide a list of new data types for the field.
     */
    List<DFDataAcceptor> getAcceptors();
}
