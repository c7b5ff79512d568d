package com.im.df.api.friend.server;

import com.im.df.api.ddl.DFCapability;
import com.im.ijcs.api.ddl.dto.ApiKeyInfo;

/**
 * Changes settings kept on the server side of a schema.
 */
public interface IJCModificationServerService extends DFCapability {

    /**
     * Adds a key under its own id; ApiKeyStore makes that id the table's primary key.
     */
    void addApiKey(ApiKeyInfo apiKey);

    /** Replaces the api key that has the same id. */
    void updateApiKey(ApiKeyInfo apiKey);
}
