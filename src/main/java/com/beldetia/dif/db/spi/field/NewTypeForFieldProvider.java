package com.beldetia.dif.db.spi.field;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;

/** Provides the field newtype for an ijc field config item. */
public interface NewTypeForFieldProvider {
    /**
     * Returns null when this provider does not know the type, so the next provider is asked.
     */
    DFNewType<?> findNewTypeImpl(String type, DFEntity ety);
}
