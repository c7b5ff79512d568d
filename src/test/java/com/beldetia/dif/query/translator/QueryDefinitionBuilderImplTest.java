/*
 * Runs term expressions through an entity's data provider on in-memory Derby schemas and compares
 * the returned ids, in the order of the given sort. Two fixtures are built once per class. The
 * first is one entity with seven fields of different types, holding rows a, b and an empty row.
 * The second is a data tree of Compounds with a many-to-one to Suppliers and a many-to-many to
 * Tags, whose link rows are written straight into COMPOUNDS_TAGS. q, ci and join build field and
 * AND/OR terms, count builds a count term over relationship directions, and ids, idsOf and roots
 * run them.
 */
package com.beldetia.dif.query.translator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.beldetia.dif.db.api.datatree.DataTreeImpl;
import com.beldetia.dif.db.api.datatree.DataTreeNT;
import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.relationship.DBRelationshipNT;
import com.beldetia.dif.db.api.relationship.DBRelationshipNTO;
import com.beldetia.dif.query.impl.inlist.DerbyInListSqlTranslator;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.capabilities.DBSchemaCapability.NullPositionAfterOrdering;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import testsupport.TestSchema;

/**
 * Query expressions on an entity or a data tree give the matching ids, sorted;
 * conditions on counts of related rows; the rules they rest on.
 */
class QueryDefinitionBuilderImplTest {

    /**
     * These are set once in rows() and shared by every test of the first fixture.
     * nullsGoWhereTheSchemaSays changes the schema's null position and sets it back to the
     * database default at its end.
     */
    private static TestSchema t;
    private static DFEntity entity;
    /** Fields: integer, float, text, URL, boolean, date, text array. */
    private static DFField num, real, text, url, bool, date, array;
    /** Ids of the rows: a, b, and one with no values. */
    private static Object a, b, none;

    /**
     * Midnight of the given January day in the JVM's default zone, so stored dates and query dates
     * use the same zone.
     */
    private static Date day(int dayOfMonth) {
        return Date.from(LocalDate.of(2024, 1, dayOfMonth).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Values pair with fields by position, in the order num, real, text, url, bool, date, array.
     * Fewer values leave the later fields out of the map, and no values give a row with every
     * field empty.
     */
    private static Object insert(Object... values) {
        DFField[] fields = {num, real, text, url, bool, date, array};
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < values.length; i++) {
            row.put(fields[i].getId(), values[i]);
        }
        // The DAO inserts the map, and the id of the new row is returned.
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
        // Row a holds 1, 1.5, abc, an http URL, true, the 10th and [x, y]. Row b holds 2, 2.5,
        // Xab, an ftp URL, false, the 20th and [z]. The expected id lists below are read off these
        // values.
        a = insert(1, 1.5, "abc", "http://a", true, day(10), new String[]{"x", "y"});
        b = insert(2, 2.5, "Xab", "ftp://b", false, day(20), new String[]{"z"});
        // With no arguments, the row has only null fields, which the NULL, VOID and IGNORE cases
        // rely on.
        none = insert();
    }

    private static DFTermExpression q(DFOperator op, DFField field, Object... values) {
        return DFTermsFactory.createFieldOperatorValueExpr(op, field, null, values);
    }

    /**
     * Same as q, but the term's options set CASE_INSENSITIVE to true.
     */
    private static DFTermExpression ci(DFOperator op, DFField field, Object... values) {
        return DFTermsFactory.createFieldOperatorValueExpr(op, field, Map.of(Operators.CASE_INSENSITIVE, true), values);
    }

    /**
     * Puts the operands under one AND or OR node, in the order given.
     */
    private static DFTermExpression join(DFOperator op, DFTermExpression... operands) {
        return DFTermsFactory.createExprAndOr(op, List.of(operands), null);
    }

    private static List<?> ids(DFTermExpression expr, SortDirective sort) {
        return new ArrayList<>(t.schema.getDataProvider().getEntityDataProvider(entity).queryForIds(expr, sort,
                DFEnvironmentRO.DEV_NULL));
    }

    /**
     * The default order is ascending id, so expected lists follow the insert order a, b, none.
     */
    private static List<?> ids(DFTermExpression expr) {
        return ids(expr, new SortDirective(List.of(new SortDirective.Item(entity.getIdField(), true))));
    }

    private static SortDirective sort(DFField field, boolean ascending) {
        return new SortDirective(List.of(new SortDirective.Item(field, ascending)));
    }

    /** An expression of AND and OR runs through the entity's data provider and comes back sorted. */
    @Test
    void queryForIdsRunsTheExpressionSorted() {
        // real > 2.0 matches b. Text containing b with bool true matches a (abc, true). b's Xab
        // also contains b, but its bool is false, so b comes only from the first branch.
        DFTermExpression expr = join(Operators.OR, q(Operators.GREATER_THAN, real, 2.0),
                join(Operators.AND, q(Operators.CONTAINS, text, "b"), q(Operators.TRUE, bool)));
        // Text is compared case-sensitively, and uppercase X sorts before lowercase a, so Xab <
        // abc; descending text therefore gives a, then b.
        assertEquals(List.of(a, b), ids(expr, sort(text, false)));
    }

    @Test
    void eachOperatorFamilyOnTheFieldTypes() {
        // Each row pairs an expression with the ids it must return, in id order. NOT_EQUALS 2 on
        // num gives only a, so the empty row passes neither EQUALS nor NOT_EQUALS. BETWEEN 0 and 1
        // keeps a's 1, so both bounds count. EQUALS an hour after a's midnight still gives a, and
        // BEFORE an hour into b's day gives only a, so date operators compare whole days. IGNORE
        // returns every row.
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
            {q(Operators.BEFORE, date, day(10)), List.of()},
            {q(Operators.BEFORE, date, new Date(day(20).getTime() + 3600000)), List.of(a)},
            {q(Operators.AFTER, date, day(10)), List.of(b)},
            {q(Operators.LAST, date, 3, "DAYS"), List.of()},
            {q(Operators.IGNORE, text), List.of(a, b, none)},
            {join(Operators.AND, q(Operators.NOT_NULL, num), join(Operators.OR, q(Operators.EQUALS, num, 2),
                    q(Operators.LESS_THAN, real, 2))), List.of(a, b)},
        };
        // Each case runs sorted by ascending id; c[0].toString() is the assertion message, so a
        // failure names its expression.
        for (Object[] c : cases) {
            assertEquals(c[1], ids((DFTermExpression) c[0]), c[0].toString());
        }
    }

    @Test
    void nullsGoWhereTheSchemaSays() {
        // Before any setting, ascending text gives Xab (b), then abc (a), then the row whose text
        // is null.
        assertEquals(List.of(b, a, none), ids(DFTermExpression.ALL_DATA, sort(text, true)));
        // ORDER_NULL_FIRST moves the null row ahead of the others in the same ascending sort.
        t.schema.setNullPositionAfterOrdering(NullPositionAfterOrdering.ORDER_NULL_FIRST, t.env);
        assertEquals(List.of(none, b, a), ids(DFTermExpression.ALL_DATA, sort(text, true)));
        t.schema.setNullPositionAfterOrdering(NullPositionAfterOrdering.ORDER_NULL_LAST, t.env);
        // ORDER_NULL_LAST keeps the null row at the end even when the sort is descending.
        assertEquals(List.of(a, b, none), ids(DFTermExpression.ALL_DATA, sort(text, false)));
        // Puts back the database default, so later tests on the shared schema sort nulls as
        // before.
        t.schema.setNullPositionAfterOrdering(NullPositionAfterOrdering.ORDER_NULL_BY_DB_DEFAULT, t.env);
    }

    /** A date range holds both whole days, also when its lower bound shares a parameter with another match. */
    @Test
    void dateRangesIncludeBothDays() {
        // Both bounds hold their whole day, so a (the 10th) and b (the 20th) both match.
        assertEquals(List.of(a, b), ids(q(Operators.BETWEEN, date, day(10), day(20))));
        // AFTER the 10th excludes a. Using the 10th again as BETWEEN's lower bound must not change
        // either condition, so only b remains.
        assertEquals(List.of(b), ids(join(Operators.AND, q(Operators.AFTER, date, day(10)),
                q(Operators.BETWEEN, date, day(10), day(20)))));
    }

    /** Matches on one operand that bind it differently keep their own values. */
    @Test
    void equalOperandsBoundDifferentlyKeepTheirValues() {
        // The same operand and the same string ab are bound once as CONTAINS and once as
        // STARTS_WITH. abc starts with ab and Xab contains it, so OR gives both rows.
        assertEquals(List.of(a, b), ids(join(Operators.OR, q(Operators.CONTAINS, text, "ab"),
                q(Operators.STARTS_WITH, text, "ab"))));
    }

    @Test
    void caseInsensitiveOptions() {
        // Ignoring case, EQUALS ABC finds abc.
        assertEquals(List.of(a), ids(ci(Operators.EQUALS, text, "ABC")));
        // Ignoring case, STARTS_WITH xA matches Xab.
        assertEquals(List.of(b), ids(ci(Operators.STARTS_WITH, text, "xA")));
        // Each list value is matched ignoring case: ABC to abc and xab to Xab.
        assertEquals(List.of(a, b), ids(ci(Operators.IN_LIST, text, "ABC", "xab")));
        // Without the option, the same EQUALS finds nothing, so text comparison is case-sensitive
        // by default.
        assertEquals(List.of(), ids(q(Operators.EQUALS, text, "ABC")));
    }

    /** A data tree of Compounds (name; a, b, c) with a many-to-one to Suppliers and a many-to-many to Tags. */
    private static TestSchema tt;
    private static DFEntity compounds, suppliers, tags;
    private static DFField name, country, label;
    private static DFRelationship madeBy, tagged;
    /**
     * The data tree rooted at compounds; dataTree() adds the forward directions of both
     * relationships as edges of its root.
     */
    private static DFDataTree tree;
    /** Compounds a (CZ; toxic, cheap), b (DE; toxic), c (none); suppliers cz, de; tags toxic, cheap. */
    private static Object ca, cb, cc, cz, de, toxic;

    /**
     * The raw cast of the new-type list lets one helper find the new type of a given type name for
     * both relationships and data trees.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> DFNewType<T> newType(DFContainer<?> container, String type) {
        return (DFNewType<T>) DIFUtilities.findAppropriateNewType((List) container.getNewTypes(), false, type);
    }

    /**
     * Relates the source field to the destination's id field and returns the single item the new
     * type creates. For MANY_TO_ONE, the source field holds a destination id.
     */
    private static DFRelationship relate(DFField src, DFEntity dst, DFRelationship.Type type) {
        DFNewType<DFRelationship> nt = newType(tt.schema.getRelationships(), DBRelationshipNT.TYPE);
        DBRelationshipNTO o = (DBRelationshipNTO) nt.getOptions();
        o.setSrcField(src);
        o.setDstField(dst.getIdField());
        o.setRelType(type);
        return nt.create(tt.env).iterator().next();
    }

    /**
     * Takes one field and value, then more as alternating field/value pairs. For example,
     * row(compounds, name, "a", supplier, cz) sets Name and Supplier. An odd number of extras
     * fails on more[i + 1].
     */
    private static Object row(DFEntity e, DFField field, Object value, Object... more) {
        // Map.of is immutable, so it is copied into a HashMap before the extra pairs are put.
        Map<String, Object> values = new HashMap<>(Map.of(field.getId(), value));
        for (int i = 0; i < more.length; i += 2) {
            values.put(((DFField) more[i]).getId(), more[i + 1]);
        }
        return ((DBEntityAbstractImpl) e).getDao().insert(values, null, tt.env).getId();
    }

    @BeforeAll
    static void dataTree() {
        // A database of its own keeps the tree's entities apart from the first fixture's Things.
        tt = new TestSchema("c1tree", "tester");
        compounds = tt.newEntity("Compounds", "OracleSequence");
        suppliers = tt.newEntity("Suppliers", "OracleSequence");
        tags = tt.newEntity("Tags", "OracleSequence");
        name = tt.newField(compounds, "Name", "DBTextImpl");
        // An integer column that the many-to-one relationship uses to hold a supplier's id.
        DFField supplier = tt.newField(compounds, "Supplier", "DBIntegerImpl");
        country = tt.newField(suppliers, "Country", "DBTextImpl");
        label = tt.newField(tags, "Label", "DBTextImpl");
        madeBy = relate(supplier, suppliers, DFRelationship.Type.MANY_TO_ONE);
        // A many-to-many from the compounds' id field; its links are the COMPOUNDS_TAGS rows
        // written at the end of this method.
        tagged = relate(compounds.getIdField(), tags, DFRelationship.Type.MANY_TO_MANY);
        DFNewType<DFDataTree> nt = newType(tt.schema.getDataTrees(), DataTreeNT.TYPE);
        ((DataTreeNT.Options) nt.getOptions()).setRootEntity(compounds);
        // The tree is created with its root entity first; then the forward directions, compounds
        // to suppliers and compounds to tags, are added as edges of the root.
        tree = nt.create(tt.env).iterator().next();
        ((DataTreeImpl.V) tree.getRootVertex()).addEdge(madeBy.getForward(), tt.env);
        ((DataTreeImpl.V) tree.getRootVertex()).addEdge(tagged.getForward(), tt.env);
        cz = row(suppliers, country, "CZ");
        de = row(suppliers, country, "DE");
        // Compound a gets supplier cz and b gets de; c gets no supplier.
        ca = row(compounds, name, "a", supplier, cz);
        cb = row(compounds, name, "b", supplier, de);
        cc = row(compounds, name, "c");
        toxic = row(tags, label, "toxic");
        Object cheap = row(tags, label, "cheap");
        // The links a–toxic, a–cheap and b–toxic go straight into the link table through JDBC, so
        // a has two tags, b has one and c has none.
        for (Object[] link : new Object[][]{{ca, toxic}, {ca, cheap}, {cb, toxic}}) {
            tt.jdbc.update("INSERT INTO COMPOUNDS_TAGS (COMPOUNDS_ID, TAGS_ID) VALUES (?, ?)", link);
        }
    }

    /**
     * Same as ids(), but on the tree schema and for any of its entities.
     */
    private static List<?> idsOf(DFEntity e, DFTermExpression expr, SortDirective sort) {
        return new ArrayList<>(tt.schema.getDataProvider().getEntityDataProvider(e).queryForIds(expr, sort,
                DFEnvironmentRO.DEV_NULL));
    }

    /**
     * Ids of compounds sorted by name ascending, which is the order a, b, c.
     */
    private static List<?> roots(DFTermExpression expr) {
        return idsOf(compounds, expr, sort(name, true));
    }

    /**
     * path is the chain of relationship directions to count over, and op compares the number of
     * related rows reached with value.
     */
    private static DFTermExpression count(DFOperator op, Object value, DFRelationship.Direction... path) {
        return DFTermsFactory.createCountOperatorValueExpr(op, path, null, value);
    }

    /** Conditions on child entities of the root's data tree give the root's ids, sorted. */
    @Test
    void queryOnChildEntitiesOfADataTree() {
        // toxic AND (country DE OR name a): b is toxic and supplied from DE, and a is toxic and
        // named a; c has no tags.
        DFTermExpression expr = join(Operators.AND, q(Operators.EQUALS, label, "toxic"),
                join(Operators.OR, q(Operators.EQUALS, country, "DE"), q(Operators.EQUALS, name, "a")));
        // Sorted by name descending, b comes before a.
        assertEquals(List.of(cb, ca), idsOf(compounds, expr, sort(name, false)));
        // With no condition, the tree's default result set holds all three compounds in insert
        // order.
        assertEquals(List.of(ca, cb, cc), ((DataTreeImpl) tree).getDefaultResultSet(false, tt.env).getIds());
    }

    @Test
    void conditionsOnChildEntities() {
        // Each case gives the root compounds matched by a condition on a child entity. NOT_EQUALS
        // toxic gives a through its cheap tag, so a compound matches when any one related tag
        // passes. VOID on label gives c, which has no tags at all.
        Object[][] cases = {
            {q(Operators.EQUALS, country, "CZ"), List.of(ca)},
            {q(Operators.EQUALS, label, "toxic"), List.of(ca, cb)},
            {q(Operators.NOT_EQUALS, label, "toxic"), List.of(ca)},
            {q(Operators.NOT_NULL, country), List.of(ca, cb)},
            {q(Operators.VOID, label), List.of(cc)},
            {join(Operators.AND, q(Operators.EQUALS, label, "toxic"), q(Operators.EQUALS, country, "DE")), List.of(cb)},
            {join(Operators.OR, q(Operators.EQUALS, label, "cheap"), q(Operators.EQUALS, name, "c")), List.of(ca, cc)},
        };
        for (Object[] c : cases) {
            assertEquals(c[1], roots((DFTermExpression) c[0]), c[0].toString());
        }
        // Sorting compounds by a field of the many-to-one child: descending country puts c first,
        // with no supplier and so a null country, then b (DE), then a (CZ).
        assertEquals(List.of(cc, cb, ca), idsOf(compounds, DFTermExpression.ALL_DATA, sort(country, false)));
    }

    /** A condition on the number of related rows, over the many-to-many relationship of the tree. */
    @Test
    void countOfRelatedRows() {
        // Only a has more than one tag, toxic and cheap.
        assertEquals(List.of(ca), roots(count(Operators.GREATER_THAN, 1, tagged.getForward())));
    }

    /** Counts over each kind of step, either way, over a path of two steps, and with other conditions. */
    @Test
    void countsOverEachKindOfStep() {
        // A count of zero matches c, so compounds without link rows count as 0 and are not left
        // out.
        assertEquals(List.of(cc), roots(count(Operators.EQUALS, 0, tagged.getForward())));
        // Over the many-to-one, a and b each have exactly one supplier, and c has none.
        assertEquals(List.of(ca, cb), roots(count(Operators.EQUALS, 1, madeBy.getForward())));
        // The reverse direction counts compounds per tag: toxic has a and b, while cheap has only
        // a.
        assertEquals(List.of(toxic), idsOf(tags, count(Operators.EQUALS, 2, tagged.getReverse()), sort(label, true)));
        // Each supplier has at least one compound, so both match.
        assertEquals(List.of(cz, de), idsOf(suppliers, count(Operators.GREATER_THAN_OR_EQUAL, 1, madeBy.getReverse()),
                sort(country, true)));
        // Over two steps, supplier to compounds to tags: cz reaches a's two tags and de reaches
        // b's one, so fewer than 2 leaves de.
        assertEquals(List.of(de), idsOf(suppliers, count(Operators.LESS_THAN, 2, madeBy.getReverse(), tagged.getForward()),
                sort(country, true)));
        // Fewer than 2 tags keeps b and c, and country DE then leaves b.
        assertEquals(List.of(cb), roots(join(Operators.AND, count(Operators.LESS_THAN, 2, tagged.getForward()),
                q(Operators.EQUALS, country, "DE"))));
        // No tags gives c and country CZ gives a; OR joins them, sorted by name.
        assertEquals(List.of(ca, cc), roots(join(Operators.OR, count(Operators.EQUALS, 0, tagged.getForward()),
                q(Operators.EQUALS, country, "CZ"))));
    }

    /**
     * Long IN lists on the root and on a child run as two non-SQL searches: the root's keeps only
     * its own entity's results, in the sorted order.
     */
    @Test
    void nonSqlSearchesOnTheRootAndAChild() {
        // One past the translator's threshold, so each IN list below leaves plain SQL.
        int over = new DerbyInListSqlTranslator().threshold() + 1;
        // All integers 1 .. over, as ids of the root compounds.
        DFTermExpression onRoot = q(Operators.IN_LIST, compounds.getIdField(), IntStream.rangeClosed(1, over).boxed().toArray());
        // Only toxic is a stored label and t2, t3, … match nothing, so through their tag this list
        // selects a and b.
        DFTermExpression onChild = q(Operators.IN_LIST, label, IntStream.rangeClosed(1, over).mapToObj(i -> i == 1 ? "toxic" : "t" + i).toArray());
        // The names a and b, then n3, …, so c is left out.
        DFTermExpression onName = q(Operators.IN_LIST, name, IntStream.rangeClosed(1, over).mapToObj(i -> i == 1 ? "a" : i == 2 ? "b" : "n" + i).toArray());
        // Swapping the operands must not change the result, and a long list on the root's own Name
        // field combines with the root id list the same way.
        assertEquals(List.of(cb, ca), idsOf(compounds, join(Operators.AND, onChild, onRoot), sort(name, false)));
        assertEquals(List.of(cb, ca), idsOf(compounds, join(Operators.AND, onRoot, onChild), sort(name, false)));
        assertEquals(List.of(cb, ca), idsOf(compounds, join(Operators.AND, onName, onRoot), sort(name, false)));
    }
}
