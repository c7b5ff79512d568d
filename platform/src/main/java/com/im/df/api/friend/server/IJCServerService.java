package com.im.df.api.friend.server;

import com.im.df.api.ddl.DFCapability;
import com.im.ijcs.api.ddl.dto.ApiKeyInfo;

import java.util.List;

/**
 * Reads settings kept on the server side of a schema.
 */
public interface IJCServerService extends DFCapability {

    /**
     * In ApiKeyStore this is ordered by creation time and empty before the first key.
     */
    List<ApiKeyInfo> getApiKeys();
}
