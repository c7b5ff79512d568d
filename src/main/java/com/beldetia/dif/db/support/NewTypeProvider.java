package com.beldetia.dif.db.support;

import com.beldetia.dif.db.api.item.DFContainerAbstractImpl;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.support.DFNewType;

import java.util.List;

/**
 * Interface for easy registration of available newtypes for the given container. Marker interface, only registered
 * implementations have effect.
 *
 * Declared type is based on generic type inheritance. Registration should happen with declared type reference
 * in the appropiate module's layer registration file.
 */
public interface NewTypeProvider<T extends DFItem, C extends DFContainerAbstractImpl<T>> {
    /**
     *
     * @param target the target container for adding the new type
     * @return the new types available for the container
     */
    List<DFNewType<T>> getNewTypes(C target);
}
