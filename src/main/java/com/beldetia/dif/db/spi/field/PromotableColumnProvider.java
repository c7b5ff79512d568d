package com.beldetia.dif.db.spi.field;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.df.api.ddl.DFEntity;

/**
 * Tells if a column is promotable to be an instance of predifined field types.
 */
public interface PromotableColumnProvider {
    /**
     * Returns null if no idea, or true if is accepted to be a field representative, or false if it is refused.
     */
    Boolean isPromotable(DFEntity ety, DBTableInfo table, DBColInfo column);
    /**
     * Returns null if no idea, or true if is accepted to be a field representative, or false if it is refused.
     */
    Boolean isIncluded(DFEntity ety, DBTableInfo table, DBColInfo column);
}
