/*
 * Turns database table and column names into readable names by splitting them on underscores and
 * whitespace. One shared instance serves every schema, and the entity argument does not change a
 * field name.
 */
package com.im.df.api.support;

import com.google.common.base.Preconditions;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;

import java.util.Locale;

/**
 * Derives readable item names from database names, e.g. table CUSTOMER_ORDER gives entity
 * "Customer Order". Names written in mixed case keep their case.
 */
public final class DerivedNames {

    private static final DerivedNames INSTANCE = new DerivedNames();

    private DerivedNames() {
    }

    public static DerivedNames getInstance(DFSchema schema) {
        Preconditions.checkNotNull(schema, "schema");
        return INSTANCE;
    }

    public String createEntityName(String tableName) {
        return derive(tableName);
    }

    public String createFieldName(String columnName, DFEntity entity) {
        return derive(columnName);
    }

    private static String derive(String dbName) {
        if (dbName == null) {
            return null;
        }
        // Decided on the whole name: "CUSTOMER_ORDER" gives "Customer Order", while mixed-case
        // "customerOrder_id" gives "customerOrder id".
        boolean oneCase = dbName.equals(dbName.toUpperCase(Locale.ROOT)) || dbName.equals(dbName.toLowerCase(Locale.ROOT));
        StringBuilder sb = new StringBuilder();
        for (String word : dbName.trim().split("[_\\s]+")) {
            // trim removes only whitespace, so a leading underscore leaves an empty first word,
            // which is skipped here.
            if (word.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(oneCase ? word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1).toLowerCase(Locale.ROOT) : word);
        }
        return sb.toString();
    }
}
