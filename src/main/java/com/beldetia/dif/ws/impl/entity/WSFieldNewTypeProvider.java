/*
 * Registered in the NetBeans Lookup as a NewTypeForFieldProvider. It returns a WSFieldNT for the
 * web service field key and null for any other name.
 */
package com.beldetia.dif.ws.impl.entity;

import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.spi.field.NewTypeForFieldProvider;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = NewTypeForFieldProvider.class)
public final class WSFieldNewTypeProvider implements NewTypeForFieldProvider {

    public DFNewType<?> findNewTypeImpl(String name, DFEntity entity) {
        if ("IJC_Default_Implementation_v1_WebServiceField".equals(name)) {
            // The cast needs the entity's fields container to be a DBFieldsContainer; any other
            // type fails with ClassCastException.
            return new WSFieldNT((DBFieldsContainer) entity.getFields());
        }
        return null;
    }

}
