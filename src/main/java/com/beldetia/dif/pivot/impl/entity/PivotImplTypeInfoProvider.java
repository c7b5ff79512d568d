/*
 * Tells the lookup-registered ImplTypeInfoProvider mechanism which DTO class describes pivot
 * entities and pivot fields, returning null for every other combination of base class and
 * implementation type.
 */
package com.beldetia.dif.pivot.impl.entity;

import com.beldetia.dif.pivot.api.dto.PivotEntityInfo;
import com.beldetia.dif.pivot.api.dto.PivotFieldInfo;
import com.beldetia.dif.pivot.impl.Pivoting;
import com.im.ijcs.api.ddl.ImplTypeInfoProvider;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.ImplTypeInfo;
import org.openide.util.lookup.ServiceProvider;

/**
 * {@link ImplTypeInfoProvider} SPI implementation which supports Pivot entities and fields.
 * 
 */
@ServiceProvider(service = ImplTypeInfoProvider.class)
public class PivotImplTypeInfoProvider implements ImplTypeInfoProvider {

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ImplTypeInfo> Class<T> getType(Class<T> baseClass, String implType) {
        // isAssignableFrom also lets subclasses of the entity and field base classes match. The
        // cast through a raw Class is needed because the concrete class literal cannot be cast
        // straight to Class<T>.
        if (AbstractEntityInfo.class.isAssignableFrom(baseClass)) {
            return Pivoting.isPivotEntity(implType)
                    ? (Class<T>) (Class) PivotEntityInfo.class
                    : null;
        } else if (AbstractFieldInfo.class.isAssignableFrom(baseClass)) {
            return Pivoting.isPivotField(implType)
                    ? (Class<T>) (Class) PivotFieldInfo.class
                    : null;
        } else {
            // Base classes that are neither entity nor field infos get no pivot type.
            return null;
        }
    }

}
