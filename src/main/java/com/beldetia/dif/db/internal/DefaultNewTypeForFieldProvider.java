/*
 * Finds the create type for a field by having DIFUtilities pick, from the entity's field create
 * types, the one matching the given type string; it is registered at position 500.
 */
package com.beldetia.dif.db.internal;

import com.beldetia.dif.db.spi.field.NewTypeForFieldProvider;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;

import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = NewTypeForFieldProvider.class, position = 500)
public final class DefaultNewTypeForFieldProvider implements NewTypeForFieldProvider {

    @Override
    public DFNewType<?> findNewTypeImpl(String type, DFEntity ety) {
        return DIFUtilities.findAppropriateNewType(ety.getFields().getNewTypes(), true, type);
    }
}
