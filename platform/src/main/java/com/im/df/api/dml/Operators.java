package com.im.df.api.dml;

import com.google.common.collect.ImmutableList;
import com.im.df.api.ddl.DFField;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The operators of query expressions and the rules attached to them.
 */
public final class Operators {

    /**
     * Search option: when {@code true} (Boolean or "true") text comparisons ignore case.
     */
    public static final String CASE_INSENSITIVE = "caseInsensitive";

    /**
     * Exposed as DFOperator, so callers compare with equals and do not depend on which enum holds
     * the constant.
     */
    public static final DFOperator AND = Op.AND;
    public static final DFOperator OR = Op.OR;
    /** Operator of {@link DFTermExpression#ALL_DATA}: no condition. */
    public static final DFOperator ALL_DATA = Op.ALL_DATA;
    /** Matches every row; the condition is left out. */
    public static final DFOperator IGNORE = Op.IGNORE;

    public static final DFOperator EQUALS = Op.EQUALS;
    public static final DFOperator NOT_EQUALS = Op.NOT_EQUALS;
    public static final DFOperator LESS_THAN = Op.LESS_THAN;
    public static final DFOperator LESS_THAN_OR_EQUAL = Op.LESS_THAN_OR_EQUAL;
    public static final DFOperator GREATER_THAN = Op.GREATER_THAN;
    public static final DFOperator GREATER_THAN_OR_EQUAL = Op.GREATER_THAN_OR_EQUAL;
    /** Two values: the lower and the upper bound, both included. */
    public static final DFOperator BETWEEN = Op.BETWEEN;

    public static final DFOperator LIKE = Op.LIKE;
    public static final DFOperator NOT_LIKE = Op.NOT_LIKE;
    public static final DFOperator STARTS_WITH = Op.STARTS_WITH;
    public static final DFOperator NOT_STARTS_WITH = Op.NOT_STARTS_WITH;
    public static final DFOperator ENDS_WITH = Op.ENDS_WITH;
    public static final DFOperator NOT_ENDS_WITH = Op.NOT_ENDS_WITH;
    public static final DFOperator CONTAINS = Op.CONTAINS;
    public static final DFOperator NOT_CONTAINS = Op.NOT_CONTAINS;

    public static final DFOperator NULL = Op.NULL;
    public static final DFOperator NOT_NULL = Op.NOT_NULL;
    /** Like NULL, but a missing related row also matches (outer join). */
    public static final DFOperator VOID = Op.VOID;
    public static final DFOperator TRUE = Op.TRUE;
    public static final DFOperator FALSE = Op.FALSE;

    public static final DFOperator IN_LIST = Op.IN_LIST;
    public static final DFOperator NOT_IN_LIST = Op.NOT_IN_LIST;

    public static final DFOperator BEFORE = Op.BEFORE;
    public static final DFOperator AFTER = Op.AFTER;
    /** Two values: an amount and a unit, for example 3 and "DAYS"; see {@link RelativeDateOperator}. */
    public static final DFOperator LAST = RelativeDateOperator.LAST;

    /**
     * These share the DFOperator type with the plain comparisons but are separate enums that carry
     * their range helpers.
     */
    public static final DFOperator EQUALS_FOR_DECIMALS = EqualsForDecimalsOperator.EQUALS_FOR_DECIMALS;
    public static final DFOperator LESS_OR_EQUALS_FOR_DECIMALS = LeForDecimalsOperator.LESS_OR_EQUALS_FOR_DECIMALS;
    public static final DFOperator GREATER_OR_EQUALS_FOR_DECIMALS = GeForDecimalsOperator.GREATER_OR_EQUALS_FOR_DECIMALS;

    /** Structure search: the structure value is a substructure of the row's structure. */
    public static final DFOperator STRUCTURE_SUBSTRUCTURE = Op.STRUCTURE_SUBSTRUCTURE;
    /** Structure search: the row's structure is similar to the structure value. */
    public static final DFOperator STRUCTURE_SIMILARITY = Op.STRUCTURE_SIMILARITY;

    /**
     * One shared immutable list, returned to every caller.
     */
    private static final List<DFOperator> STRUCTURAL = ImmutableList.of(STRUCTURE_SUBSTRUCTURE, STRUCTURE_SIMILARITY);

    private Operators() {
    }

    /**
     * True when the options ask for case-insensitive comparison; null options mean case-sensitive.
     */
    public static boolean isCaseInsensitive(Map<String, Object> options) {
        // A missing key gives the text "null", which parses as false; Boolean.TRUE, "true" and
        // "TRUE" all give true.
        return options != null && Boolean.parseBoolean(String.valueOf(options.get(CASE_INSENSITIVE)));
    }

    /**
     * The structure search operators a field can be queried with; none when there is no field.
     * They are run outside SQL by the structure search.
     */
    public static List<DFOperator> getAllStructural(DFField field) {
        return field == null ? ImmutableList.<DFOperator>of() : STRUCTURAL;
    }

    /**
     * The plain operators. Operators are enums, so they compare by identity and are stored by name.
     */
    private enum Op implements DFOperator {
        /**
         * Each text serves as both the display name and the name in expressions.
         */
        AND("AND"), OR("OR"), ALL_DATA("ALL"), IGNORE("IGNORE"),
        EQUALS("="), NOT_EQUALS("!="), LESS_THAN("<"), LESS_THAN_OR_EQUAL("<="), GREATER_THAN(">"),
        GREATER_THAN_OR_EQUAL(">="), BETWEEN("BETWEEN"),
        LIKE("LIKE"), NOT_LIKE("NOT LIKE"), STARTS_WITH("STARTS WITH"), NOT_STARTS_WITH("NOT STARTS WITH"),
        ENDS_WITH("ENDS WITH"), NOT_ENDS_WITH("NOT ENDS WITH"), CONTAINS("CONTAINS"), NOT_CONTAINS("NOT CONTAINS"),
        NULL("IS NULL"), NOT_NULL("IS NOT NULL"), VOID("IS VOID"), TRUE("IS TRUE"), FALSE("IS FALSE"),
        IN_LIST("IN"), NOT_IN_LIST("NOT IN"), BEFORE("BEFORE"), AFTER("AFTER"),
        STRUCTURE_SUBSTRUCTURE("SUBSTRUCTURE"), STRUCTURE_SIMILARITY("SIMILARITY");

        private final String text;

        Op(String text) {
            this.text = text;
        }

        @Override
        public String getDisplayName() {
            return text;
        }

        @Override
        public String getDisplayNameInExpression() {
            return text;
        }
    }

    /**
     * An operator on dates relative to today, with the date helpers the query translation uses.
     * Dates are cut to days in the default time zone.
     */
    public enum RelativeDateOperator implements DFOperator {
        LAST;

        @Override
        public String getDisplayName() {
            // LAST shows its constant name in both places.
            return name();
        }

        @Override
        public String getDisplayNameInExpression() {
            return name();
        }

        /**
         * The start (00:00) of the day of the date.
         */
        public static Date truncateDate(Date date) {
            // Uses the system default zone, so the same instant can fall on a different day in
            // another zone.
            return startOf(toLocalDate(date));
        }

        /**
         * The start (00:00) of the day after the date.
         */
        public static Date truncateDateOfNextDay(Date date) {
            // Adds a calendar day rather than 24 hours, so the bound stays right on days when the
            // clocks change.
            return startOf(toLocalDate(date).plusDays(1));
        }

        /**
         * Turns the operands "amount, unit" of LAST into the range [start of the day amount units
         * ago, start of tomorrow); e.g. 2 and "WEEKS" on 15 May give 1 May 00:00 and 16 May 00:00.
         * The unit is a {@link ChronoUnit} or its name (DAYS, WEEKS, MONTHS, YEARS).
         */
        public static Object[] getValues(Object... values) {
            // Needs at least two values, or an ArrayIndexOutOfBoundsException is thrown. A Number
            // is cut by intValue, so 2.7 counts as 2. A string must be a whole number, or parseInt
            // throws NumberFormatException.
            int amount = values[0] instanceof Number
                    ? ((Number) values[0]).intValue()
                    : Integer.parseInt(String.valueOf(values[0]).trim());
            // Names are trimmed and upper-cased, so " weeks " works; an unknown name makes valueOf
            // throw IllegalArgumentException.
            ChronoUnit unit = values[1] instanceof ChronoUnit
                    ? (ChronoUnit) values[1]
                    : ChronoUnit.valueOf(String.valueOf(values[1]).trim().toUpperCase(Locale.ENGLISH));
            // Read once, so both bounds use the same day even across midnight.
            LocalDate today = LocalDate.now();
            // The upper bound is the start of tomorrow and is excluded, so all of today counts. A
            // unit finer than days, such as HOURS, makes LocalDate.minus throw.
            return new Object[] {startOf(today.minus(amount, unit)), startOf(today.plusDays(1))};
        }

        private static LocalDate toLocalDate(Date date) {
            // Copied into a plain Date first, because java.sql.Date.toInstant throws
            // UnsupportedOperationException.
            return new Date(date.getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        }

        private static Date startOf(LocalDate day) {
            // atStartOfDay with a zone gives the earliest valid time of the day, even when
            // midnight is skipped by a clock change.
            return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
    }

    /**
     * "=" on a decimal number as it was typed: 1.23 matches every value that rounds to 1.23,
     * that is the range [1.225, 1.235].
     */
    public enum EqualsForDecimalsOperator implements DFOperator {
        EQUALS_FOR_DECIMALS;

        @Override
        public String getDisplayName() {
            // Shows as plain "="; only the evaluation differs from EQUALS.
            return "=";
        }

        @Override
        public String getDisplayNameInExpression() {
            return "=";
        }

        /**
         * The lower and the upper bound of the values that round to the typed value.
         */
        public double[] calculateBetweenValues(Object value, DFField field) {
            // 1.23 gives [1.225, 1.235]; 5 gives [4.5, 5.5].
            BigDecimal[] range = roundingRange(value);
            // doubleValue may round bounds that have no exact binary form, such as 1.225.
            return new double[] {range[0].doubleValue(), range[1].doubleValue()};
        }
    }

    /**
     * "&lt;=" on a decimal number as it was typed: 1.23 also takes the values that round to 1.23.
     */
    public enum LeForDecimalsOperator implements DFOperator {
        LESS_OR_EQUALS_FOR_DECIMALS;

        @Override
        public String getDisplayName() {
            return "<=";
        }

        @Override
        public String getDisplayNameInExpression() {
            return "<=";
        }

        /**
         * The highest value that rounds to the typed value, e.g. 1.235 for "1.23".
         */
        public double getHiValue(String value, DFField field) {
            // After trimming, the value must parse as a BigDecimal, or NumberFormatException is
            // thrown.
            return roundingRange(value)[1].doubleValue();
        }
    }

    /**
     * "&gt;=" on a decimal number as it was typed: 1.23 also takes the values that round to 1.23.
     */
    public enum GeForDecimalsOperator implements DFOperator {
        GREATER_OR_EQUALS_FOR_DECIMALS;

        @Override
        public String getDisplayName() {
            return ">=";
        }

        @Override
        public String getDisplayNameInExpression() {
            return ">=";
        }

        /**
         * The lowest value that rounds to the typed value, e.g. 1.225 for "1.23".
         */
        public double getLoValue(String value, DFField field) {
            // For "100" this gives 99.5, since a whole number has scale 0.
            return roundingRange(value)[0].doubleValue();
        }
    }

    /**
     * The typed value plus and minus half a unit of its last decimal place.
     */
    private static BigDecimal[] roundingRange(Object value) {
        // Goes through the text so the typed scale survives: "1.50" keeps two places and gives
        // [1.495, 1.505].
        BigDecimal typed = new BigDecimal(String.valueOf(value).trim());
        // Negative scales, as in "1E+2", are clamped to 0, so the half unit is never above 0.5;
        // "1E+2" gives [99.5, 100.5].
        BigDecimal half = new BigDecimal("0.5").movePointLeft(Math.max(typed.scale(), 0));
        // Returns both bounds; the callers choose which end they use.
        return new BigDecimal[] {typed.subtract(half), typed.add(half)};
    }
}
