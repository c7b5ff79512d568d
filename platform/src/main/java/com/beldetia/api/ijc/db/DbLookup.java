package com.beldetia.api.ijc.db;

import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

/**
 * Services for one kind of database: those registered with
 * {@code @ServiceProvider(path = "Databases/<subprotocol>")}, e.g. "Databases/oracle".
 */
public final class DbLookup {

    private DbLookup() {
    }

    public static Lookup getLookup(DbHandle handle) {
        // Only the subprotocol picks the path, so "jdbc:oracle:thin:" and "jdbc:oracle:oci:" both
        // find "Databases/oracle".
        return Lookups.forPath("Databases/" + handle.getSubprotocol());
    }
}
