package com.beldetia.dif.db.support;

import com.im.df.api.friend.server.SchemaRefreshProperties;

/**
 * Mark modules that define the optional verifying features executed before refreshing.
 *
 */
public interface SchemaRefreshVerificationService {

    /**
     * Verification takes place only when this returns true.
     */
    boolean isEnabled();
    /**
     * Is meant to verify the refresh properties.
     *
     * @param refreshPropreties the properties for the refresh with friends
     */
    void check(SchemaRefreshProperties refreshPropreties);
}
