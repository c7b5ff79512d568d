package com.im.ijcs.api.ddl.dto;

/**
 * A DTO whose implementation type names the item kind; stored XML is read back into the class
 * that an {@link com.im.ijcs.api.ddl.ImplTypeInfoProvider} gives for that type.
 */
public interface ImplTypeInfo {

    /**
     * Reading back picks the class by this value, so it must stay stable.
     */
    String getImplType();
}
