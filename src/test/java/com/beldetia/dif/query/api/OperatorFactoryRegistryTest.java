/*
 * Builds field matchers through the registry singleton for one text field shared by all tests.
 * Each matcher is run over a list of values, and the test checks which values it keeps. The tests
 * cover comparisons, ranges and lists, which drop null values; text patterns, where only LIKE
 * reads wildcards; unary operators; and the case-insensitive option. They also check that invalid
 * operands or operators throw when the matcher is created.
 */
package com.beldetia.dif.query.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.Operators;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import testsupport.TestSchema;

/** In-memory matching of field values, and the rules of each operator family. */
class OperatorFactoryRegistryTest {

    private static DFField field;

    @BeforeAll
    static void field() {
        TestSchema t = new TestSchema("c4", "tester");
        field = t.newField(t.newEntity("Things", "OracleSequence"), "Name", "DBTextImpl");
    }

    /** Which of the values the operator with the operands matches. */
    private static List<Object> matching(DFOperator op, Map<String, Object> options, List<?> operands, Object... values) {
        // Builds a matcher from the field, operator, options and operands, then keeps the values
        // it accepts, in their input order.
        var matcher = OperatorFactoryRegistry.getInstance().createFieldMatcher(field, op, options, operands);
        return Arrays.stream(values).filter(matcher::match).toList();
    }

    /**
     * Overload for operators used without options.
     */
    private static List<Object> matching(DFOperator op, List<?> operands, Object... values) {
        return matching(op, Map.of(), operands, values);
    }

    /** A matcher made by the registry tells matching values from others. */
    @Test
    void fieldMatcherMatchesValues() {
        // A null value is not matched by STARTS_WITH.
        assertEquals(List.of("abc"), matching(Operators.STARTS_WITH, List.of("ab"), "abc", "cab", null));
    }

    @Test
    void comparisonsAndRangesSkipNulls() {
        // Each comparison leaves out null values, NOT_EQUALS and NOT_IN_LIST included.
        assertEquals(List.of(2), matching(Operators.EQUALS, List.of(2), 1, 2, 3, null));
        assertEquals(List.of(1, 3), matching(Operators.NOT_EQUALS, List.of(2), 1, 2, 3, null));
        assertEquals(List.of(1), matching(Operators.LESS_THAN, List.of(2), 1, 2, 3, null));
        assertEquals(List.of(1, 2), matching(Operators.LESS_THAN_OR_EQUAL, List.of(2), 1, 2, 3, null));
        assertEquals(List.of(3), matching(Operators.GREATER_THAN, List.of(2), 1, 2, 3, null));
        assertEquals(List.of(2, 3), matching(Operators.GREATER_THAN_OR_EQUAL, List.of(2), 1, 2, 3, null));
        // BETWEEN includes both ends: with operands 1 and 2, it keeps 1 and 2 and drops 0 and 3.
        assertEquals(List.of(1, 2), matching(Operators.BETWEEN, List.of(1, 2), 0, 1, 2, 3, null));
        assertEquals(List.of(1, 3), matching(Operators.IN_LIST, List.of(1, 3), 1, 2, 3, null));
        assertEquals(List.of(2), matching(Operators.NOT_IN_LIST, List.of(1, 3), 1, 2, 3, null));
        Date now = new Date();
        // LAST with operands 2 and "DAYS" keeps the current time and drops the epoch.
        assertEquals(List.of(now), matching(Operators.LAST, List.of(2, "DAYS"), now, new Date(0), null));
        // BEFORE is checked with an operand one millisecond after now, so now is kept.
        assertEquals(List.of(now), matching(Operators.BEFORE, List.of(new Date(now.getTime() + 1)), now, null));
        // No values are passed, so the exceptions on this line and the next come from building the
        // matcher.
        assertThrows(NullPointerException.class, () -> matching(Operators.EQUALS, Arrays.asList((Object) null)));
        // BETWEEN given a single operand is refused.
        assertThrows(IllegalArgumentException.class, () -> matching(Operators.BETWEEN, List.of(1)));
    }

    @Test
    void textPatternsMatchTheirWildcardsOnly() {
        // In LIKE, _ matches any one character, so "axb" matches and the two-character "ab" does
        // not.
        assertEquals(List.of("a_b", "axb"), matching(Operators.LIKE, List.of("a_b"), "a_b", "axb", "ab"));
        // ENDS_WITH takes _ literally, so "xaxb" does not match.
        assertEquals(List.of("xa_b"), matching(Operators.ENDS_WITH, List.of("a_b"), "xa_b", "xaxb"));
        // CONTAINS takes % literally, so only the value holding a % matches.
        assertEquals(List.of("1%2"), matching(Operators.CONTAINS, List.of("%"), "1%2", "12"));
        assertEquals(List.of("12"), matching(Operators.NOT_CONTAINS, List.of("%"), "1%2", "12", null));
        assertEquals(List.of("ba"), matching(Operators.NOT_STARTS_WITH, List.of("a"), "ab", "ba", null));
        assertEquals(List.of("ab"), matching(Operators.NOT_ENDS_WITH, List.of("a"), "ab", "ba"));
        assertEquals(List.of("ba"), matching(Operators.NOT_LIKE, List.of("a%"), "ab", "ba"));
    }

    @Test
    void unaryOperatorsAndOptions() {
        // Arrays.asList is used because List.of rejects null elements; NULL keeps only the null
        // value.
        assertEquals(Arrays.asList((Object) null), matching(Operators.NULL, List.of(), "a", null));
        assertEquals(List.of("a"), matching(Operators.NOT_NULL, List.of(), "a", null));
        assertEquals(List.of(true), matching(Operators.TRUE, List.of(), true, false, null));
        assertEquals(List.of(false), matching(Operators.FALSE, List.of(), true, false, null));
        // IGNORE keeps every value, null included.
        assertEquals(Arrays.asList("a", null), matching(Operators.IGNORE, List.of(), "a", null));
        Map<String, Object> ci = Map.of(Operators.CASE_INSENSITIVE, true);
        // With the case-insensitive option, "aBc" matches both "ABC" and "abc" but not "abd".
        assertEquals(List.of("ABC", "abc"), matching(Operators.EQUALS, ci, List.of("aBc"), "ABC", "abc", "abd"));
        assertEquals(List.of("XAB"), matching(Operators.CONTAINS, ci, List.of("Ab"), "XAB", "XA"));
        assertEquals(List.of("B"), matching(Operators.IN_LIST, ci, List.of("a", "b"), "B", "C"));
        // Case-insensitive EQUALS throws IllegalArgumentException when the value is the number 1.
        assertThrows(IllegalArgumentException.class, () -> matching(Operators.EQUALS, ci, List.of("a"), 1));
        // VOID gets no matcher and throws UnsupportedOperationException. The structure operator
        // throws IllegalStateException instead.
        assertThrows(UnsupportedOperationException.class, () -> matching(Operators.VOID, List.of()));
        assertThrows(IllegalStateException.class, () -> matching(Operators.STRUCTURE_SUBSTRUCTURE, List.of("C")));
    }
}
