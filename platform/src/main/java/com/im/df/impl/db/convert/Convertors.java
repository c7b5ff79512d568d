/*
 * Field-type value convertors, each a constant built on the private Convertor base. That base's
 * convert returns null for null and only passes non-null values to doConvert. It also rewraps
 * ArithmeticException as IllegalArgumentException. Parse failures that are already
 * IllegalArgumentException subclasses, such as NumberFormatException or Base64 errors, pass
 * through unchanged. checkDataAcceptance reuses convert and answers whether it succeeded.
 */
package com.im.df.impl.db.convert;

import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.support.DFDataConvertor;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * The standard value convertors of field types. Null converts to null; a value that cannot be
 * converted fails with IllegalArgumentException.
 */
public final class Convertors {

    /** Whole numbers, from numbers or text, to Integer. */
    public static final DFDataConvertor INTEGER = new Convertor() {
        @Override
        Object doConvert(Object value) {
            // Going through BigDecimal accepts "12.0" as 12, while "12.5" or a value outside the
            // int range makes intValueExact throw ArithmeticException, which convert rewraps.
            return decimal(value).intValueExact();
        }
    };

    public static final DFDataConvertor FLOAT = new Convertor() {
        @Override
        Object doConvert(Object value) {
            // A Number is narrowed with floatValue and may lose precision; for text, a parse
            // failure is a NumberFormatException, an IllegalArgumentException.
            return value instanceof Number n ? n.floatValue() : Float.parseFloat(value.toString().trim());
        }
    };

    public static final DFDataConvertor DOUBLE = new Convertor() {
        @Override
        Object doConvert(Object value) {
            return value instanceof Number n ? n.doubleValue() : Double.parseDouble(value.toString().trim());
        }
    };

    /** Any value as its text. */
    public static final DFDataConvertor TO_STRING = new Convertor() {
        @Override
        Object doConvert(Object value) {
            // Accepts every non-null value, so checkDataAcceptance is true for any input.
            return value.toString();
        }
    };

    /**
     * Structures, from structures or their text (SMILES or molfile, also in a Clob), checked by
     * reading them.
     */
    public static final DFDataConvertor STRUCTURE = new Convertor() {
        @Override
        Object doConvert(Object value) {
            MarvinStructure structure;
            try {
                // Clob positions start at 1, and the length is cast to int, so the whole text is
                // read in one call.
                structure = value instanceof MarvinStructure m ? m
                        : new MarvinStructure(value instanceof Clob c ? c.getSubString(1, (int) c.length()) : value.toString());
            } catch (SQLException e) {
                throw new IllegalArgumentException("Cannot read " + value, e);
            }
            // The result is discarded; the call forces the structure to be read here, at
            // conversion time.
            structure.getNative();
            return structure;
        }
    };

    /** Arrays and collections element by element, a single value as a one-element array. */
    public static final DFDataConvertor TEXT_ARRAY = new Convertor() {
        @Override
        Object doConvert(Object value) {
            // Only Collections and Object arrays are split; a primitive array such as int[] falls
            // into the single-value case. For example, List.of(1, null) gives ["1", null].
            Object[] items = value instanceof Collection<?> c ? c.toArray()
                    : value instanceof Object[] a ? a : new Object[]{value};
            String[] result = new String[items.length];
            for (int i = 0; i < items.length; i++) {
                result[i] = items[i] == null ? null : items[i].toString();
            }
            return result;
        }
    };

    /** Booleans, numbers (non-zero is true) and true/false, yes/no, y/n, 1/0 texts. */
    public static final DFDataConvertor BOOLEAN = new Convertor() {
        @Override
        Object doConvert(Object value) {
            if (value instanceof Boolean) {
                return value;
            }
            if (value instanceof Number n) {
                // Compares as a double, so 0.5 gives true and 0 or 0.0 gives false.
                return n.doubleValue() != 0;
            }
            // Lowercasing with Locale.ROOT keeps "YES" equal to "yes" whatever the default locale
            // is.
            switch (value.toString().trim().toLowerCase(Locale.ROOT)) {
                case "true": case "yes": case "y": case "1":
                    return Boolean.TRUE;
                case "false": case "no": case "n": case "0":
                    return Boolean.FALSE;
                default:
                    throw new IllegalArgumentException("Not a boolean: " + value);
            }
        }
    };

    /** Dates, milliseconds since the epoch, and ISO dates or date-times ("T" or space). */
    public static final DFDataConvertor DATE = new Convertor() {
        @Override
        Object doConvert(Object value) {
            if (value instanceof Date d) {
                // Returns a copy, so changing the result does not change the caller's Date.
                return new Date(d.getTime());
            }
            if (value instanceof Number n) {
                // longValue drops any fraction of the milliseconds.
                return new Date(n.longValue());
            }
            // A space between the date and time becomes "T", so text with a "T" is read as a
            // date-time. Any other text is read as a date alone at midnight. Both are taken in the
            // system default time zone.
            String s = value.toString().trim().replace(' ', 'T');
            try {
                return Date.from((s.contains("T") ? LocalDateTime.parse(s) : LocalDate.parse(s).atStartOfDay())
                        .atZone(ZoneId.systemDefault()).toInstant());
            } catch (DateTimeParseException e) {
                throw new IllegalArgumentException("Not a date: " + value, e);
            }
        }
    };

    /** Bytes, BLOBs and Base64 text. */
    public static final DFDataConvertor BINARY = new Convertor() {
        @Override
        Object doConvert(Object value) {
            if (value instanceof byte[]) {
                return value;
            }
            if (value instanceof Blob b) {
                try {
                    // Blob positions also start at 1; the length is cast to int.
                    return b.getBytes(1, (int) b.length());
                } catch (SQLException e) {
                    throw new IllegalArgumentException("Cannot read " + value, e);
                }
            }
            // The Base64 decoder throws IllegalArgumentException on malformed text, which already
            // fits the convertor's contract.
            return Base64.getDecoder().decode(value.toString().trim());
        }
    };

    private Convertors() {
    }

    private static BigDecimal decimal(Object value) {
        // Numbers other than BigDecimal are parsed from their toString, so a Double such as 1.0E20
        // is parsed as well and then fails the int range check.
        return value instanceof BigDecimal b ? b : new BigDecimal(value.toString().trim());
    }

    private abstract static class Convertor implements DFDataConvertor {

        abstract Object doConvert(Object value);

        @Override
        public Object convert(Object value, Object options) throws IllegalArgumentException {
            if (value == null) {
                return null;
            }
            try {
                return doConvert(value);
            } catch (ArithmeticException e) {
                throw new IllegalArgumentException("Cannot convert " + value, e);
            }
        }

        @Override
        public boolean checkDataAcceptance(Object value, Object options) {
            // Acceptance costs a full conversion; a null value is accepted because convert returns
            // null for it.
            try {
                convert(value, options);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
    }
}
