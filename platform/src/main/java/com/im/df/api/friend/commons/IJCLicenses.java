package com.im.df.api.friend.commons;

/**
 * The licences of optional features.
 */
public final class IJCLicenses {

    private IJCLicenses() {
    }

    /**
     * Whether pivot entities may show pivoted data. No licence key exists for this build and none
     * may be made, so pivoting stays unlicensed: always false.
     */
    public static boolean hasPivotingLicense() {
        // A constant, so the answer never depends on the schema or the user.
        return false;
    }
}
