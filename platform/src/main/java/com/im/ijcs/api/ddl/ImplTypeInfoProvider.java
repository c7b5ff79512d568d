package com.im.ijcs.api.ddl;

import com.im.ijcs.api.ddl.dto.ImplTypeInfo;

/**
 * Tells which DTO class stores the items of an implementation type; registered in the lookup by
 * modules adding item kinds.
 */
public interface ImplTypeInfoProvider {

    /** The subclass of baseClass for items of that implementation type, or null if not known here. */
    <T extends ImplTypeInfo> Class<T> getType(Class<T> baseClass, String implType);
}
