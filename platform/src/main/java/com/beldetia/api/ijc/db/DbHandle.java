package com.beldetia.api.ijc.db;

import com.google.common.base.Preconditions;

import java.util.Locale;

/**
 * Names a database by its JDBC URI, such as "jdbc:derby:".
 */
public final class DbHandle {

    private final String uri;

    private DbHandle(String uri) {
        // Null and any text not starting with "jdbc:" are rejected here, so getSubprotocol can
        // always strip that prefix.
        Preconditions.checkArgument(uri != null && uri.startsWith("jdbc:"), "Not a JDBC URI: %s", uri);
        this.uri = uri;
    }

    public static DbHandle forUri(String uri) {
        return new DbHandle(uri);
    }

    /** The JDBC subprotocol in lower case, e.g. "derby". */
    String getSubprotocol() {
        String rest = uri.substring("jdbc:".length());
        int colon = rest.indexOf(':');
        // Example: "jdbc:Derby:memory:x" gives "derby"; "jdbc:derby" with no second colon gives
        // all of the rest.
        return (colon < 0 ? rest : rest.substring(0, colon)).toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return uri;
    }
}
