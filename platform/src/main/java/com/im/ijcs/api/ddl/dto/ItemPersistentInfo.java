package com.im.ijcs.api.ddl.dto;

/**
 * The stored form of a schema item: what every item DTO tells about the item.
 */
public interface ItemPersistentInfo {

    /**
     * The update methods of the DTOs here carry the id over unchanged.
     */
    String getId();

    String getName();

    String getDescription();
}
