package com.im.commons.util;

import java.util.Locale;
import java.util.UUID;

/**
 * Small helpers.
 */
public final class Utils {

    private Utils() {
    }

    /** A new random GUID: 32 upper-case hex digits. */
    public static String createGuid() {
        // Dashes removed: 36 characters become 32; Locale.ROOT keeps the case mapping the same
        // under any default locale.
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
    }
}
