package com.im.commons.db.util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.jdbc.support.SQLExceptionTranslator;

/**
 * JDBC helpers.
 */
public final class DBUtils {

    private DBUtils() {
    }

    /** The translator's exception, or an uncategorized one when it has none. */
    public static DataAccessException translate(SQLExceptionTranslator translator, String task, String sql,
            SQLException ex) {
        DataAccessException dae = translator.translate(task, sql, ex);
        // A translator may return null for an exception it does not recognize; callers always get
        // an exception.
        return dae != null ? dae : new UncategorizedSQLException(task, sql, ex);
    }

    /**
     * The UUIDs among statement parameters: UUID values and texts in UUID form, also inside
     * {@link SqlParameterValue}s and collections.
     */
    public static List<UUID> getUUIDsFromParams(Object[] params) {
        List<UUID> uuids = new ArrayList<>();
        for (Object p : params) {
            // Unwrapped first, so a UUID inside a parameter value is found too. Null parameters
            // add nothing.
            Object v = p instanceof SqlParameterValue spv ? spv.getValue() : p;
            // Recurses, so nested collections and parameter values inside collections count too.
            if (v instanceof Collection<?> c) {
                uuids.addAll(getUUIDsFromParams(c.toArray()));
            } else if (v instanceof UUID u) {
                uuids.add(u);
            } else if (v instanceof String s && s.length() == 36) {
                try {
                    uuids.add(UUID.fromString(s));
                } catch (IllegalArgumentException e) {
                    // not a UUID
                }
            }
        }
        return uuids;
    }

    /**
     * A separator that none of the texts holds: one of the characters !#$%&*+|~^, repeated as often
     * as needed; never a blank.
     */
    public static String findStringNotPresent(Collection<String> texts) {
        // Tries !, #, ..., ^, then !!, ## and so on; an empty collection gives "!". The loop ends
        // because a candidate longer than every text cannot occur in any of them.
        for (int n = 1;; n++) {
            for (char c : "!#$%&*+|~^".toCharArray()) {
                String candidate = String.valueOf(c).repeat(n);
                if (texts.stream().noneMatch(t -> t.contains(candidate))) {
                    return candidate;
                }
            }
        }
    }

    /**
     * Compares dotted versions number by number ("5.12.2" &lt; "5.13"); a missing part counts as 0,
     * a null version is lower than any other.
     */
    public static int compareTwoStringVersions(String v1, String v2) {
        if (v1 == null || v2 == null) {
            // Both null compare equal; null is below any version.
            return v1 == null ? (v2 == null ? 0 : -1) : 1;
        }
        String[] a = v1.trim().split("\\.");
        String[] b = v2.trim().split("\\.");
        // The shorter version is padded with 0, so "1.0" equals "1".
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Compared as numbers, not text: "5.9" < "5.10".
            int c = Long.compare(part(a, i), part(b, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static long part(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        // Only leading digits count: "12rc1" gives 12, "rc1" gives 0.
        String digits = parts[i].replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
