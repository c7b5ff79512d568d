/*
 * Checks pivot entities built over a standard entity Results. Each test builds its own Source,
 * which makes a schema, inserts four rows and then creates pivot entities through the registered
 * pivot new type. The static helpers read the results back: field descriptions, matching ids and
 * row counts. The tests cover refreshes after source changes, licence gating, aggregation changes
 * under a lock, reopening from storage, the empty-field and empty-row switches, descending order
 * and option validation. Several tests call t.reopen and then reloaded, so that they compare the
 * stored state with the state held before.
 */
package com.beldetia.dif.pivot.impl.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.pivot.api.dto.PivotEntityInfo;
import com.beldetia.dif.pivot.api.dto.PivotFieldDefinition;
import com.beldetia.dif.pivot.api.dto.PivotFieldDefinition.Aggregation;
import com.beldetia.dif.pivot.api.dto.PivotFieldDefinition.Order;
import com.beldetia.dif.pivot.api.dto.PivotFieldType;
import com.beldetia.dif.pivot.impl.Pivoting;
import com.beldetia.dif.pivot.impl.PivotingRelationship;
import com.beldetia.dif.pivot.impl.field.PivotField;
import com.beldetia.dif.pivot.spi.AbstractPivotEntityRefresher;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.capabilities.DFItemStatusCapability;
import com.im.df.api.capabilities.VirtualRelationshipCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.friend.commons.IJCLicenses;
import com.im.df.api.support.DFDao;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import testsupport.TestSchema;

/** Pivot entities built from a standard entity with rows, through their registered new type. */
class PivotEntityTest {

    /** A standard entity Results (Compound, Assay, Value, Batch, Day) with rows of two compounds in assays x and y. */
    private static final class Source {
        /**
         * Schema helper named by the db argument; its schema, env and jdbc members are used by the
         * tests to create items, write through the environment and run raw SQL.
         */
        final TestSchema t;
        final DFEntity entity;
        final DFField compound;
        final DFField assay;
        final DFField value;
        final DFField batch;
        final DFField day;
        /** The order of the row and column fields of the pivot entities made next. */
        Order order = Order.ASC;

        /**
         * The four rows give compound A one row in each of assays x and y, and compound B two rows
         * in x, so a pivot by compound and assay has two rows and two value columns. B's x cell
         * gets two values, 3.0 and 4.0, to aggregate. The tests' own assertions show that B's
         * source rows have ids 3 and 4.
         */
        Source(String db) {
            t = new TestSchema(db, "tester");
            entity = t.newEntity("Results", "OracleSequence");
            compound = t.newField(entity, "Compound", "DBTextImpl");
            assay = t.newField(entity, "Assay", "DBTextImpl");
            value = t.newField(entity, "Value", "DBFloatField");
            batch = t.newField(entity, "Batch", "DBIntegerImpl");
            day = t.newField(entity, "Day", "DBDateImpl");
            insert("A", "x", 1.0, 1, "2024-01-05");
            insert("A", "y", 2.0, 1, "2024-01-05");
            insert("B", "x", 3.0, 2, "2024-01-06");
            insert("B", "x", 4.0, 3, "2024-01-06");
        }

        /**
         * The row map is keyed by field id, not by name; the day string must be in yyyy-mm-dd form
         * for Date.valueOf, and v and b may be null, as in the empty-fields test.
         */
        void insert(String c, String a, Double v, Integer b, String d) {
            Map<String, Object> row = new HashMap<>();
            row.put(compound.getId(), c);
            row.put(assay.getId(), a);
            row.put(value.getId(), v);
            row.put(batch.getId(), b);
            row.put(day.getId(), Date.valueOf(d));
            ((DBEntityAbstractImpl) entity).getDao().insert(row, null, t.env);
        }

        /** Creates a pivot entity through the registered new type, as a caller does. */
        DBEntityPivotImpl pivot(String name, DFField column, Aggregation aggregation, List<PivotFieldDefinition> extra,
                boolean allowEmptyFields, boolean showEmptyRows) {
            // The options object of the new type is filled in here and then consumed by create;
            // create returns a collection whose first item is taken as the new pivot.
            DFNewType<DFEntity> nt = DIFUtilities.findAppropriateNewType(t.schema.getEntities().getNewTypes(), false,
                    DBEntityPivotImpl.ENTITY_TYPE_PIVOT);
            DBNewEntityPivotNTO o = (DBNewEntityPivotNTO) nt.getOptions();
            o.setNewDFItemName(name);
            o.setOriginalEntityId(entity.getId());
            // Row and column definitions read Source.order at call time and carry no aggregation,
            // so a test sets order before calling pivot.
            o.setFields(PivotFieldType.ROW, List.of(new PivotFieldDefinition(compound.getId(), order, null)));
            o.setFields(PivotFieldType.COLUMN, List.of(new PivotFieldDefinition(column.getId(), order, null)));
            // The value definition comes from def, which always uses ascending order whatever
            // Source.order holds.
            o.setFields(PivotFieldType.VALUE, List.of(def(value, aggregation)));
            o.setFields(PivotFieldType.EXTRA_VALUE, extra);
            o.setAllowEmptyFields(allowEmptyFields);
            o.setShowEmptyRows(showEmptyRows);
            // create is called with the schema's own environment; the option test shows that
            // create throws IllegalStateException while the options are invalid.
            return (DBEntityPivotImpl) nt.create(t.env).iterator().next();
        }

        /**
         * Default pivot: one column per assay, values summed, and Batch as an extra value without
         * aggregation, so that Batch comes back as String[] while Value stays Double.
         */
        DBEntityPivotImpl pivot() {
            return pivot("Pivot", assay, Aggregation.SUM, List.of(def(batch, Aggregation.NONE)), true, true);
        }

        /**
         * Looks the entity up by id in the schema that t currently holds, which gives the loaded
         * copy once t.reopen has run.
         */
        DFEntity reloaded(DFEntity e) {
            return t.schema.getEntities().findItemById(e.getId());
        }
    }

    /**
     * The aggregation may be null, as in the option test, where only the value field needs one.
     */
    private static PivotFieldDefinition def(DFField field, Aggregation aggregation) {
        return new PivotFieldDefinition(field.getId(), Order.ASC, aggregation);
    }

    /** Each field as name, pivot type, column group and value class. */
    private static List<String> describe(DFEntity pivot) {
        // Builds one string per field in entity order, for example "Value COLUMN [x] Double" for
        // the value column of assay x. Every field is cast to PivotField, so this is only for
        // pivot entities.
        List<String> fields = new ArrayList<>();
        for (DFField f : pivot.getFields().getItems()) {
            PivotField pf = (PivotField) f;
            fields.add(f.getName() + " " + pf.getPivotFieldInfo().getPivotFieldType() + " "
                    + pf.getPivotFieldInfo().getColumnGroup() + " " + pf.getFieldClass().getSimpleName());
        }
        return fields;
    }

    private static List<? extends Comparable<?>> query(DFEntity entity, DFTermExpression expr) {
        // Ids matching expr with no sort directive; DEV_NULL is passed as the environment for the
        // read.
        return DFEntityDataProviders.find(entity).queryForIds(expr, SortDirective.EMPTY, DFEnvironmentRO.DEV_NULL);
    }

    private static DFTermExpression expr(DFOperator op, DFField field, Object... values) {
        // The values are varargs, so the same helper builds EQUALS with one value and IN_LIST with
        // several.
        return DFTermsFactory.createFieldOperatorValueExpr(op, field, null, values);
    }

    private static int rows(DFEntity entity) {
        return DFEntityDataProviders.find(entity).getRowCount(DFEnvironmentRO.DEV_NULL);
    }

    /** A row field, one value column per assay, an extra value field, and the relationship to the source. */
    @Test
    void createsPivotEntityWithItsFields() {
        // The expected order is ID, the row field, the extra value, then one column per assay
        // value in ascending order. The column group holds the column value, x or y, and stays
        // empty for the others.
        Source s = new Source("e1");
        DBEntityPivotImpl pivot = s.pivot();
        assertEquals(List.of("ID ID [] Integer", "Compound ROW [] String", "Batch EXTRA_VALUE [] String[]",
                "Value COLUMN [x] Double", "Value COLUMN [y] Double"), describe(pivot));
        assertEquals(s.entity, Pivoting.getOriginalEntity(pivot));
        // The pivot created here is the only relationship in this fresh schema; its forward
        // direction runs from the pivot's id to the source's id field.
        PivotingRelationship rel = (PivotingRelationship) s.t.schema.getRelationships().getItems().get(0);
        assertEquals(s.entity.getIdField(), rel.getForward().getDestField());
        assertEquals(pivot.getIdField(), rel.getForward().getSrcField());
        // findCapability returns the relationship itself, so it acts as its own virtual
        // relationship capability.
        assertEquals(rel, DIFUtilities.findCapability(rel, VirtualRelationshipCapability.class));
    }

    /** New source rows give a new value column, and a column whose rows are gone is disabled. */
    @Test
    void refreshFollowsSourceRows() {
        // Adds compound C in a new assay z, then removes all y rows with raw SQL that bypasses the
        // DAO.
        Source s = new Source("e2");
        DBEntityPivotImpl pivot = s.pivot();
        s.insert("C", "z", 5.0, 4, "2024-01-07");
        s.t.jdbc.update("DELETE FROM RESULTS WHERE ASSAY = 'y'");
        // The source provider is reloaded because the SQL delete did not go through it; the pivot
        // is refreshed afterwards.
        DFEntityDataProviders.find(s.entity).reloadData();
        AbstractPivotEntityRefresher.getDefault().refreshEntity(pivot, s.t.env);
        List<String> fields = describe(pivot);
        // The new column z is appended last, after the existing x and y columns.
        assertEquals("Value COLUMN [z] Double", fields.get(fields.size() - 1));
        // Three rows: A still has its x row, B is unchanged, and C is new.
        assertEquals(3, rows(pivot));
        // The y column stays after the refresh, but it is the only one disabled; x and z remain
        // enabled.
        for (PivotField f : Pivoting.filterFields(pivot.getFields().getItems(), PivotFieldType.COLUMN)) {
            boolean gone = f.getPivotFieldInfo().getColumnGroup().equals(List.of("y"));
            assertEquals(!gone, DIFUtilities.findCapability(f, DFItemStatusCapability.class).isEnabled());
        }
    }

    /** Rows inserted, updated and deleted through the source entity's DAO reach the pivot on refresh. */
    @Test
    void refreshFollowsRowsWrittenThroughTheDao() {
        // Unlike the SQL test, every change here goes through the DAO and is followed by an
        // explicit refresh.
        Source s = new Source("e2dao");
        DBEntityPivotImpl pivot = s.pivot();
        DFDao dao = ((DBEntityAbstractImpl) s.entity).getDao();
        assertEquals(2, rows(pivot));
        s.insert("C", "x", 5.0, 4, "2024-01-07");
        AbstractPivotEntityRefresher.getDefault().refreshEntity(pivot, s.t.env);
        // Inserting C in assay x adds one pivot row without a new column: 2 becomes 3.
        assertEquals(3, rows(pivot));
        // Source row 4 is B's second row; renaming its compound to D leaves B with row 3 and makes
        // D a new pivot row, so 3 becomes 4.
        dao.update(List.of(new DFUpdateDescription(4, Map.of(s.compound.getId(), "D"))), false, s.t.env);
        AbstractPivotEntityRefresher.getDefault().refreshEntity(pivot, s.t.env);
        assertEquals(4, rows(pivot));
        // Ids 1 and 2 are both of A's rows, so A drops out and B, C and D remain.
        dao.deleteIds(List.of(1, 2), s.t.env);
        AbstractPivotEntityRefresher.getDefault().refreshEntity(pivot, s.t.env);
        assertEquals(3, rows(pivot));
        // In ascending order B, C and D get pivot ids 0, 1 and 2, so pivot id 2 is D, which maps
        // back to source row 4 alone.
        assertEquals(List.of(4), query(s.entity, expr(Operators.EQUALS, pivot.getIdField(), 2)));
    }

    /** Without the pivoting licence the rows and ids are there but every cell comes back empty. */
    @Test
    void readsRowsButNoCellsWithoutLicence() {
        // Row count and ids come back without the licence, and the ids are 0 and 1, one per
        // compound.
        Source s = new Source("e3");
        DBEntityPivotImpl pivot = s.pivot();
        DFEntityDataProvider edp = DFEntityDataProviders.find(pivot);
        assertEquals(2, edp.getRowCount(DFEnvironmentRO.DEV_NULL));
        List<? extends Comparable<?>> ids = query(pivot, DFTermExpression.ALL_DATA);
        assertEquals(List.of(0, 1), ids);
        // Confirms that the test environment has no pivoting licence; the empty getData result
        // below depends on it.
        assertFalse(IJCLicenses.hasPivotingLicense());
        assertTrue(edp.getData(ids, new HashSet<>(pivot.getFields().getItems()), DFEnvironmentRO.DEV_NULL).isEmpty());
    }

    /**
     * New aggregations change the value and extra value fields; the update carries the old definition.
     * Without a lock nothing changes, so the same change made with the lock is stored.
     */
    @Test
    void changesValueFields() {
        // The listener gathers every model change that the schema reports from here on.
        Source s = new Source("e4");
        DBEntityPivotImpl pivot = s.pivot();
        List<ModelChangeDescription> changes = new ArrayList<>();
        s.t.schema.addOperationChangeListener(changes::addAll);
        // This environment is read-write but made from a default read-only one without the
        // schema's lock; both setters reject it with IllegalStateException.
        DFEnvironmentRW noLock = EnvUtils.createRWFromRO(EnvUtils.createDefaultEnvironmentRO("no lock", false), null);
        assertThrows(IllegalStateException.class, () -> pivot.setValueFields(List.of(def(s.value, Aggregation.NONE)), noLock));
        assertThrows(IllegalStateException.class, () -> pivot.setExtraValueFields(List.of(def(s.batch, Aggregation.MAX)), noLock));
        // With t.env the same changes succeed; because the rejected calls left no change, the
        // first entry in changes belongs to this call.
        pivot.setValueFields(List.of(def(s.value, Aggregation.NONE)), s.t.env);
        pivot.setExtraValueFields(List.of(def(s.batch, Aggregation.MAX)), s.t.env);
        // The class types swap: Batch with MAX becomes Integer, and Value without aggregation
        // becomes String[] of ordered texts.
        assertEquals(List.of("ID ID [] Integer", "Compound ROW [] String", "Batch EXTRA_VALUE [] Integer",
                "Value COLUMN [x] String[]", "Value COLUMN [y] String[]"), describe(pivot));
        PivotEntityInfo old = (PivotEntityInfo) changes.get(0).getOldItem();
        PivotEntityInfo nue = (PivotEntityInfo) changes.get(0).getNewItem();
        assertEquals(Aggregation.SUM, old.getEntityDefinition().getFieldDefinitions(PivotFieldType.VALUE).get(0).getAggregation());
        assertEquals(Aggregation.NONE, nue.getEntityDefinition().getFieldDefinitions(PivotFieldType.VALUE).get(0).getAggregation());
        // After reopening, the reloaded pivot must describe the same fields, so the changes were
        // stored and not only held in memory.
        s.t.reopen();
        assertEquals(describe(pivot), describe(s.reloaded(pivot)));
    }

    /** Queries on a freshly loaded pivot, and moves between pivot rows and source rows. */
    @Test
    void queriesAndMovesBetweenPivotAndSourceRows() {
        // The pivot, the source and the compound field are all taken from the reopened schema, so
        // queries run against freshly loaded items.
        Source s = new Source("e5");
        DFEntity pivot = s.pivot();
        s.t.reopen();
        pivot = s.reloaded(pivot);
        DFEntity source = s.reloaded(s.entity);
        DFField compound = source.getFields().findItemById(s.compound.getId());
        assertEquals(List.of(1), query(pivot, expr(Operators.EQUALS, pivot.getIdField(), 1)));
        // Id 7 has no pivot row and is dropped; the ids come back ascending, not in the order 1,
        // 0, 7.
        assertEquals(List.of(0, 1), query(pivot, expr(Operators.IN_LIST, pivot.getIdField(), 1, 0, 7)));
        assertEquals(List.of(0, 1), query(pivot, DFTermExpression.ALL_DATA));
        // Querying the source with the pivot's id field maps pivot row 1, which is B, to its
        // source rows 3 and 4; they are compared as a set because their order is not asserted.
        assertEquals(new HashSet<>(List.of(3, 4)),
                new HashSet<>(query(source, expr(Operators.EQUALS, pivot.getIdField(), 1))));
        // The reverse move: a source field condition selects the pivot rows of compound B, which
        // is row 1.
        assertEquals(List.of(1), query(pivot, expr(Operators.EQUALS, compound, "B")));
    }

    /** Reopening finds the pivot entity, its fields, its settings and its relationship again. */
    @Test
    void reopenLoadsPivotEntity() {
        Source s = new Source("e6");
        // AVERAGE, no extra fields, and both empty switches off, so that the stored flags differ
        // from the defaults used elsewhere.
        DBEntityPivotImpl pivot = s.pivot("Pivot", s.assay, Aggregation.AVERAGE, List.of(), false, false);
        List<String> fields = describe(pivot);
        s.t.reopen();
        DBEntityPivotImpl loaded = (DBEntityPivotImpl) s.reloaded(pivot);
        assertEquals(fields, describe(loaded));
        // The whole entity definition, including the empty switches, must come back equal after
        // reopening.
        assertEquals(pivot.getEntityDefinition(), loaded.getEntityDefinition());
        assertFalse(loaded.getEntityDefinition().isShowEmptyRows());
        PivotingRelationship rel = (PivotingRelationship) s.t.schema.getRelationships().getItems().get(0);
        // The definition stores the id of its relationship, and that id matches the relationship
        // loaded from the schema.
        assertEquals(pivot.getEntityDefinition().getRelationshipId(), rel.getId());
        assertEquals(s.reloaded(s.entity).getIdField(), rel.getForward().getDestField());
        assertEquals(2, rows(loaded));
    }

    /** Each aggregation of the values of a cell; without aggregation the values are ordered texts. */
    @Test
    void aggregations() {
        // Plain integers 2, 1 and 4 traced through each aggregation: SUM 7, AVERAGE 7/3 as a
        // Double, MIN 1.
        List<Integer> ints = List.of(2, 1, 4);
        assertEquals(7, DBEntityPivotImpl.orderOrAggregate(ints, Aggregation.SUM, null));
        assertEquals(7 / 3.0, (Double) DBEntityPivotImpl.orderOrAggregate(ints, Aggregation.AVERAGE, null), 1e-6);
        assertEquals(1, DBEntityPivotImpl.orderOrAggregate(ints, Aggregation.MIN, null));
        // MAX over Doubles returns the Double 4.5.
        assertEquals(4.5, DBEntityPivotImpl.orderOrAggregate(List.of(4.5, 1.0), Aggregation.MAX, null));
        // Without aggregation the values become texts in the given order; DESC on 2, 1, 4 gives
        // "4", "2", "1".
        assertEquals(List.of("4", "2", "1"), List.of((String[]) DBEntityPivotImpl.orderOrAggregate(
                new ArrayList<>(ints), Aggregation.NONE, Order.DESC)));
        // A single value rather than a list is wrapped; with NONE it gives a one-element text
        // array, and with SUM it comes back unchanged.
        assertEquals(List.of("5"), List.of((String[]) DBEntityPivotImpl.orderOrAggregate(5, Aggregation.NONE, null)));
        assertEquals(3, DBEntityPivotImpl.orderOrAggregate(3, Aggregation.SUM, null));
        // SUM over texts throws IllegalStateException instead of returning a value.
        assertThrows(IllegalStateException.class,
                () -> DBEntityPivotImpl.orderOrAggregate(List.of("a", "b"), Aggregation.SUM, null));
        // addValue starts a list from null and appends to it, giving 1 and then 2.
        assertEquals(List.of(1, 2), DBEntityPivotImpl.addValue(DBEntityPivotImpl.addValue(1, null), 2));
    }

    /** Empty columns and rows are kept only where allowed; a date column selects its rows too. */
    @Test
    void emptyFieldsAndRows() {
        // Compound C gets one row in a new assay w, with value and batch left null, so both its
        // cell and its column stay empty.
        Source s = new Source("empty");
        s.insert("C", "w", null, null, "2024-01-07");
        DBEntityPivotImpl all = s.pivot("All", s.assay, Aggregation.SUM, List.of(), true, true);
        DBEntityPivotImpl some = s.pivot("Some", s.assay, Aggregation.SUM, List.of(), false, false);
        DBEntityPivotImpl byDay = s.pivot("ByDay", s.day, Aggregation.SUM, List.of(), false, false);
        // With empty fields allowed the w column exists; without, it is left out.
        assertTrue(describe(all).contains("Value COLUMN [w] Double"));
        assertFalse(describe(some).contains("Value COLUMN [w] Double"));
        // All has rows A, B and C; Some drops C because its only cell is empty.
        assertEquals(3, rows(all));
        assertEquals(2, rows(some));
        // Columns by day: C's only day has a null value, so with both switches off C again gives
        // no row.
        assertEquals(2, rows(byDay));
        s.t.reopen();
        // Date column groups must load back unchanged after a reopen.
        assertEquals(describe(byDay), describe(s.reloaded(byDay)));
    }

    /** Descending row and column fields number the rows and place the columns from the last value down. */
    @Test
    void descendingOrder() {
        // order is set before pivot, so the row and column definitions are built descending.
        Source s = new Source("order");
        s.order = Order.DESC;
        DBEntityPivotImpl pivot = s.pivot("Pivot", s.assay, Aggregation.SUM, List.of(), true, true);
        List<String> fields = describe(pivot);
        // Positions 2 and 3 follow ID and Compound; this pivot has no extra fields, and y now
        // comes before x.
        assertEquals(List.of("Value COLUMN [y] Double", "Value COLUMN [x] Double"), fields.subList(2, 4));
        // Descending by compound, pivot row 0 is B, whose source rows are 3 and 4.
        assertEquals(new HashSet<>(List.of(3, 4)), new HashSet<>(query(s.entity, expr(Operators.EQUALS, pivot.getIdField(), 0))));
    }

    /** The options ask for the source entity, then a row, a column and a value field, in that order. */
    @Test
    void optionsNeedSourceRowColumnAndValue() {
        // The options are read straight from the new type, with no name set at any point.
        Source s = new Source("options");
        DFNewType<DFEntity> nt = DIFUtilities.findAppropriateNewType(s.t.schema.getEntities().getNewTypes(), false,
                DBEntityPivotImpl.ENTITY_TYPE_PIVOT);
        DBNewEntityPivotNTO o = (DBNewEntityPivotNTO) nt.getOptions();
        List<String> errors = new ArrayList<>();
        // One message is collected after each step, so the list shows what is still missing after
        // each setting.
        errors.add(o.getErrorMessage());
        o.setOriginalEntityId(s.entity.getId());
        errors.add(o.getErrorMessage());
        o.setFields(PivotFieldType.ROW, List.of(def(s.compound, null)));
        errors.add(o.getErrorMessage());
        o.setFields(PivotFieldType.COLUMN, List.of(def(s.assay, null)));
        errors.add(o.getErrorMessage());
        assertEquals(List.of("Select the entity to pivot.", "Select at least one row field.",
                "Select at least one column field.", "Select at least one value field."), errors);
        // While no value field is set, create refuses with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> nt.create(s.t.env));
        o.setFields(PivotFieldType.VALUE, List.of(def(s.value, Aggregation.SUM)));
        // Once a value field is set, the options are valid even though no name was ever set.
        assertTrue(o.isValid());
    }
}
