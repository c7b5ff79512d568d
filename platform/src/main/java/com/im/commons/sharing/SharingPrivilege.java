package com.im.commons.sharing;

/**
 * What a grant of a shared item allows.
 */
public enum SharingPrivilege {
    /**
     * READ is the only privilege; DFSharing.SHARED grants it to ROLE_USER.
     */
    READ
}
