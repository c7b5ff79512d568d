/*
 * Checks that an IN list longer than the Derby in-list translator's threshold leaves plain SQL and
 * still gives the right ids, sorted. Three rows are inserted once for the class: water, salt, and
 * one with no name. inList builds a list of a chosen length on the id or Name field, and ids runs
 * an expression through the entity's data provider sorted by Name ascending. One test also builds
 * a query definition to see that it is the non-SQL kind; the other checks where
 * SQLTranslatorProxy.isSql draws the line.
 */
package com.beldetia.dif.query.impl.inlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.query.builders.QueryDefinitionBuilders;
import com.beldetia.dif.query.api.QueryDefinitionBuilder;
import com.beldetia.dif.query.spi.inlist.InListNonSqlQueryDefinition;
import com.beldetia.dif.query.translator.SQLTranslatorProxy;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.SortDirective;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import testsupport.TestSchema;

/** An IN list longer than the encoder's limit runs through a Derby temporary table. */
class DerbyInListExecutorTest {

    /**
     * The threshold is read from the translator itself, so list lengths follow its own value;
     * LIMIT + 1 is the shortest list past it.
     */
    private static final int LIMIT = new DerbyInListSqlTranslator().threshold();
    private static TestSchema t;
    private static DFEntity entity;
    private static DFField name;
    private static Object water, salt, none;

    @BeforeAll
    static void rows() {
        t = new TestSchema("c3", "tester");
        entity = t.newEntity("Compounds", "OracleSequence");
        name = t.newField(entity, "Name", "DBTextImpl");
        // The DAO insert returns the new row, and only its id is kept for the assertions.
        water = ((DBEntityAbstractImpl) entity).getDao().insert(Map.of(name.getId(), "water"), null, t.env).getId();
        salt = ((DBEntityAbstractImpl) entity).getDao().insert(Map.of(name.getId(), "salt"), null, t.env).getId();
        // An empty map gives a row whose Name is null; it shows up only through the NULL condition
        // in the OR test.
        none = ((DBEntityAbstractImpl) entity).getDao().insert(Map.of(), null, t.env).getId();
    }

    /** The ids 1 .. count, and the names "n1" .. "n(count)" with the names of the rows. */
    private static DFTermExpression inList(DFField field, int count) {
        // On Name, the first two values are the stored names and the rest are n3, n4, … which
        // match nothing; on any other field, the values are the integers 1 .. count. For example,
        // count 4 on Name gives water, salt, n3, n4.
        Object[] values = IntStream.rangeClosed(1, count)
                .mapToObj(i -> field == name ? (Object) (i == 1 ? "water" : i == 2 ? "salt" : "n" + i) : i).toArray();
        return DFTermsFactory.createFieldOperatorValueExpr(Operators.IN_LIST, field, null, values);
    }

    private static List<?> ids(DFTermExpression expr) {
        // Sorting by Name ascending puts salt before water in every expected list.
        return new ArrayList<>(t.schema.getDataProvider().getEntityDataProvider(entity).queryForIds(expr,
                new SortDirective(List.of(new SortDirective.Item(name, true))), DFEnvironmentRO.DEV_NULL));
    }

    /** A long IN list and another condition, sorted, through the entity's data provider. */
    @Test
    void longInListRunsThroughATemporaryTable() {
        // The id list of LIMIT + 1 values is ANDed with NOT_NULL on Name, which keeps out the
        // nameless row and leaves salt and water.
        DFTermExpression expr = DFTermsFactory.createExprAndOr(Operators.AND, List.of(inList(entity.getIdField(), LIMIT + 1),
                DFTermsFactory.createFieldOperatorValueExpr(Operators.NOT_NULL, name, null)), null);
        // The builder gets the same expression with no data tree, the id field as result and no
        // sort, only to see which kind of definition it builds.
        QueryDefinitionBuilder builder = QueryDefinitionBuilders.create(t.schema.getDBInfo());
        builder.setDataTree(null);
        builder.setResultField(entity.getIdField());
        builder.setExpression(expr);
        builder.setSort(SortDirective.EMPTY);
        // Past the limit, the builder returns an InListNonSqlQueryDefinition and not a plain SQL
        // definition.
        assertTrue(builder.build() instanceof InListNonSqlQueryDefinition);
        assertEquals(List.of(salt, water), ids(expr));
    }

    @Test
    void onlyListsPastTheLimitLeaveTheSql() {
        // Exactly LIMIT values still count as SQL; one value more, here on Name, does not.
        assertTrue(SQLTranslatorProxy.isSql(inList(entity.getIdField(), LIMIT)));
        assertFalse(SQLTranslatorProxy.isSql(inList(name, LIMIT + 1)));
        // Of the long Name list, only water and salt exist, and the Name sort puts salt first.
        assertEquals(List.of(salt, water), ids(inList(name, LIMIT + 1)));
        // OR with a NULL test mixes the non-SQL list with an SQL condition; the nameless row then
        // comes after the named ones.
        DFTermExpression orNull = DFTermsFactory.createExprAndOr(Operators.OR, List.of(inList(name, LIMIT + 1),
                DFTermsFactory.createFieldOperatorValueExpr(Operators.NULL, name, null)), null);
        assertEquals(List.of(salt, water, none), ids(orNull));
    }
}
