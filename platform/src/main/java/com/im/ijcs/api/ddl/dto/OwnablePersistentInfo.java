package com.im.ijcs.api.ddl.dto;

/**
 * The stored form of an item that belongs to a user.
 */
public interface OwnablePersistentInfo extends ItemPersistentInfo {

    /**
     * Returns the user the item belongs to, as the stored DTO gives it.
     */
    String getOwner();
}
