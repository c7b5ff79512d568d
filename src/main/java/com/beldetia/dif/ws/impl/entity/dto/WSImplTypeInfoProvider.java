/*
 * Maps implementation type names to DTO classes and is registered in the Lookup. Entity base
 * classes get WSEntityInfo for the web service entity key, and field base classes get WSFieldInfo
 * for the field key. Every other combination gets null.
 */
package com.beldetia.dif.ws.impl.entity.dto;

import com.im.ijcs.api.ddl.ImplTypeInfoProvider;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.ImplTypeInfo;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = ImplTypeInfoProvider.class)
public class WSImplTypeInfoProvider implements ImplTypeInfoProvider {

    public <T extends ImplTypeInfo> Class<T> getType(Class<T> baseClass, String name) {
        if (AbstractEntityInfo.class.isAssignableFrom(baseClass)) {
            // The double cast through raw Class is needed because the compiler cannot prove
            // WSEntityInfo.class is a Class<T>.
            return "IJC_Default_Implementation_v1_WebServiceEntity".equals(name) ? (Class<T>) (Class) WSEntityInfo.class : null;
        } else if (AbstractFieldInfo.class.isAssignableFrom(baseClass)) {
            return "IJC_Default_Implementation_v1_WebServiceField".equals(name) ? (Class<T>) (Class) WSFieldInfo.class : null;
        } else {
            return null;
        }
    }

}
