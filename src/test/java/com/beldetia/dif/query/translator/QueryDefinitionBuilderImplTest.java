package com.beldetia.dif.query.translator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.capabilities.DBSchemaCapability.NullPositionAfterOrdering;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.SortDirective;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import testsupport.TestSchema;

/** Job C1: query expressions on an entity give the matching ids, sorted; the rules they rest on. */
class QueryDefinitionBuilderImplTest {

    private static TestSchema t;
    private static DFEntity entity;
    /** Fields: integer, float, text, URL, boolean, date, text array. */
    private static DFField num, real, text, url, bool, date, array;
    /** Ids of the rows: a, b, and one with no values. */
    private static Object a, b, none;

    private static Date day(int dayOfMonth) {
        return Date.from(LocalDate.of(2024, 1, dayOfMonth).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static Object insert(Object... values) {
        DFField[] fields = {num, real, text, url, bool, date, array};
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < values.length; i++) {
            row.put(fields[i].getId(), values[i]);
        }
        return ((DBEntityAbstractImpl) entity).getDao().insert(row, null, t.env).getId();
    }

    @BeforeAll
    static void rows() {
        t = new TestSchema("c1", "tester");
        entity = t.newEntity("Things", "OracleSequence");
        num = t.newField(entity, "Num", "DBIntegerImpl");
        real = t.newField(entity, "Real", "DBFloatField");
        text = t.newField(entity, "Text", "DBTextImpl");
        url = t.newField(entity, "Url", "DBURLImpl");
        bool = t.newField(entity, "Bool", "DBBooleanImpl");
        date = t.newField(entity, "Date", "DBDateImpl");
        array = t.newField(entity, "Array", "DBTextArrayImpl");
        a = insert(1, 1.5, "abc", "http://a", true, day(10), new String[]{"x", "y"});
        b = insert(2, 2.5, "Xab", "ftp://b", false, day(20), new String[]{"z"});
        none = insert();
    }

    private static DFTermExpression q(DFOperator op, DFField field, Object... values) {
        return DFTermsFactory.createFieldOperatorValueExpr(op, field, null, values);
    }

    private static DFTermExpression ci(DFOperator op, DFField field, Object... values) {
        return DFTermsFactory.createFieldOperatorValueExpr(op, field, Map.of(Operators.CASE_INSENSITIVE, true), values);
    }

    private static DFTermExpression join(DFOperator op, DFTermExpression... operands) {
        return DFTermsFactory.createExprAndOr(op, List.of(operands), null);
    }

    private static List<?> ids(DFTermExpression expr, SortDirective sort) {
        return new ArrayList<>(t.schema.getDataProvider().getEntityDataProvider(entity).queryForIds(expr, sort,
                DFEnvironmentRO.DEV_NULL));
    }

    private static List<?> ids(DFTermExpression expr) {
        return ids(expr, new SortDirective(List.of(new SortDirective.Item(entity.getIdField(), true))));
    }

    private static SortDirective sort(DFField field, boolean ascending) {
        return new SortDirective(List.of(new SortDirective.Item(field, ascending)));
    }

    /** C1: an expression of AND and OR runs through the entity's data provider and comes back sorted. */
    @Test
    void queryForIdsRunsTheExpressionSorted() {
        DFTermExpression expr = join(Operators.OR, q(Operators.GREATER_THAN, real, 2.0),
                join(Operators.AND, q(Operators.CONTAINS, text, "b"), q(Operators.TRUE, bool)));
        assertEquals(List.of(a, b), ids(expr, sort(text, false)));
    }

    @Test
    void eachOperatorFamilyOnTheFieldTypes() {
        Object[][] cases = {
            {q(Operators.EQUALS, num, 2), List.of(b)},
            {q(Operators.NOT_EQUALS, num, 2), List.of(a)},
            {q(Operators.LESS_THAN_OR_EQUAL, real, 1.5), List.of(a)},
            {q(Operators.GREATER_THAN_OR_EQUAL, real, 2.5), List.of(b)},
            {q(Operators.BETWEEN, num, 0, 1), List.of(a)},
            {q(Operators.EQUALS_FOR_DECIMALS, real, "2.5"), List.of(b)},
            {q(Operators.LESS_OR_EQUALS_FOR_DECIMALS, real, "1.5"), List.of(a)},
            {q(Operators.LIKE, text, "a%"), List.of(a)},
            {q(Operators.NOT_LIKE, text, "a%"), List.of(b)},
            {q(Operators.STARTS_WITH, url, "http"), List.of(a)},
            {q(Operators.NOT_STARTS_WITH, url, "http"), List.of(b)},
            {q(Operators.ENDS_WITH, text, "ab"), List.of(b)},
            {q(Operators.NOT_ENDS_WITH, text, "ab"), List.of(a)},
            {q(Operators.CONTAINS, text, "b"), List.of(a, b)},
            {q(Operators.NOT_CONTAINS, text, "X"), List.of(a)},
            {q(Operators.CONTAINS, array, "y"), List.of(a)},
            {q(Operators.NULL, text), List.of(none)},
            {q(Operators.NOT_NULL, array), List.of(a, b)},
            {q(Operators.VOID, url), List.of(none)},
            {q(Operators.TRUE, bool), List.of(a)},
            {q(Operators.FALSE, bool), List.of(b)},
            {q(Operators.EQUALS, bool, "yes"), List.of(a)},
            {q(Operators.IN_LIST, num, 2, 3), List.of(b)},
            {q(Operators.NOT_IN_LIST, text, "abc", "x"), List.of(b)},
            {q(Operators.EQUALS, date, new Date(day(10).getTime() + 3600000)), List.of(a)},
            {q(Operators.BEFORE, date, day(10)), List.of(a)},
            {q(Operators.AFTER, date, day(10)), List.of(b)},
            {q(Operators.LAST, date, 3, "DAYS"), List.of()},
            {q(Operators.IGNORE, text), List.of(a, b, none)},
            {join(Operators.AND, q(Operators.NOT_NULL, num), join(Operators.OR, q(Operators.EQUALS, num, 2),
                    q(Operators.LESS_THAN, real, 2))), List.of(a, b)},
        };
        for (Object[] c : cases) {
            assertEquals(c[1], ids((DFTermExpression) c[0]), c[0].toString());
        }
    }

    @Test
    void nullsGoWhereTheSchemaSays() {
        assertEquals(List.of(b, a, none), ids(DFTermExpression.ALL_DATA, sort(text, true)));
        t.schema.setNullPositionAfterOrdering(NullPositionAfterOrdering.ORDER_NULL_FIRST, t.env);
        assertEquals(List.of(none, b, a), ids(DFTermExpression.ALL_DATA, sort(text, true)));
        t.schema.setNullPositionAfterOrdering(NullPositionAfterOrdering.ORDER_NULL_LAST, t.env);
        assertEquals(List.of(a, b, none), ids(DFTermExpression.ALL_DATA, sort(text, false)));
        t.schema.setNullPositionAfterOrdering(NullPositionAfterOrdering.ORDER_NULL_BY_DB_DEFAULT, t.env);
    }

    /** A date range holds both whole days, also when its lower bound shares a parameter with another match. */
    @Test
    void dateRangesIncludeBothDays() {
        assertEquals(List.of(a, b), ids(q(Operators.BETWEEN, date, day(10), day(20))));
        assertEquals(List.of(b), ids(join(Operators.AND, q(Operators.AFTER, date, day(10)),
                q(Operators.BETWEEN, date, day(10), day(20)))));
    }

    /** Matches on one operand that bind it differently keep their own values. */
    @Test
    void equalOperandsBoundDifferentlyKeepTheirValues() {
        assertEquals(List.of(a, b), ids(join(Operators.OR, q(Operators.CONTAINS, text, "ab"),
                q(Operators.STARTS_WITH, text, "ab"))));
    }

    @Test
    void caseInsensitiveOptions() {
        assertEquals(List.of(a), ids(ci(Operators.EQUALS, text, "ABC")));
        assertEquals(List.of(b), ids(ci(Operators.STARTS_WITH, text, "xA")));
        assertEquals(List.of(a, b), ids(ci(Operators.IN_LIST, text, "ABC", "xab")));
        assertEquals(List.of(), ids(q(Operators.EQUALS, text, "ABC")));
    }
}
