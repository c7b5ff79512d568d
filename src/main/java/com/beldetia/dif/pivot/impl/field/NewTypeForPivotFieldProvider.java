/*
 * Supplies a pivot field new-type for an entity when the requested type is the pivot field type,
 * and null for any other type.
 */
package com.beldetia.dif.pivot.impl.field;

import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.spi.field.NewTypeForFieldProvider;
import com.beldetia.dif.pivot.impl.Pivoting;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;
import org.openide.util.lookup.ServiceProvider;

/**
 * {@code pivotField} "new-type-for" extension point provider implementation.
 * 
 */
@ServiceProvider(service = NewTypeForFieldProvider.class)
public final class NewTypeForPivotFieldProvider implements NewTypeForFieldProvider {
    
    @Override
    public DFNewType<?> findNewTypeImpl(String type, DFEntity ety) {
        PivotFieldNT nt = null;
        if (Pivoting.isPivotField(type)) {
            // The entity's fields collection is cast to DBFieldsContainer, so an entity whose
            // fields are another kind throws ClassCastException here.
            nt = new PivotFieldNT((DBFieldsContainer) ety.getFields());
        }
        return nt;
    }

}
