/*
 * Tests standard entities and fields through TestSchema instances, each created with a name and
 * the user "tester", which give a schema, a JDBC template and a write environment. The tests
 * change the schema and then call reopen and look items up again by name, so the assertions check
 * what was stored. Some tables and columns are made directly through JDBC, and stored values are
 * read back through JDBC or the Derby catalog. Lookups use the helpers at the top, which return
 * null when no item matches.
 */
package com.beldetia.dif.db.api.entity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldetia.dif.db.api.entity.newtype.DBExistingEntityNTO;
import com.beldetia.dif.db.api.entity.newtype.DBNewEntityNT;
import com.beldetia.dif.db.api.field.DBFieldAbstractImpl;
import com.beldetia.dif.db.api.field.DBFieldImpl;
import com.beldetia.dif.db.api.field.FieldAcceptors;
import com.beldetia.dif.db.api.field.newtype.DBExistingFieldNTO;
import com.beldetia.dif.db.api.field.newtype.DBNewFieldNTO;
import com.beldetia.dif.db.support.field.PromoteFieldBuilder;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DFDataEditCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.support.DFDao;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DefaultValue;
import com.im.df.api.util.DIFUtilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import testsupport.TestSchema;

/** Standard entities on tables, their fields and rows. */
class StandardEntityTest {

    /**
     * Standard field type ids are this prefix plus a type name such as DBTextImpl.
     */
    private static final String PREFIX = DBFieldImpl.TYPE_PREFIX + "IJC_Default_Implementation_v1_";

    private static DFEntity entity(TestSchema t, String name) {
        return byName(t.schema.getEntities(), name);
    }

    private static <T extends DFItem> T byName(DFContainer<T> container, String name) {
        // The first item with the exact name in container order, or null, so assertNull can check
        // deletions.
        return container.getItems().stream().filter(i -> i.getName().equals(name)).findFirst().orElse(null);
    }

    private static DFDao dao(DFEntity entity) {
        // The DAO is reached through the implementation class.
        return ((DBEntityAbstractImpl) entity).getDao();
    }

    private static boolean tableExists(TestSchema t, String table) {
        // Derby stores unquoted identifiers in upper case, so callers pass upper case table names.
        return t.jdbc.queryForObject("SELECT COUNT(*) FROM SYS.SYSTABLES WHERE TABLENAME = ?", Integer.class, table) > 0;
    }

    /** Each value generator of Derby makes the ids; rename; delete with and without the table. */
    @Test
    void entitiesOnNewTablesWithEachValueGenerator() {
        TestSchema t = new TestSchema("b1", "tester");
        // Each generator name is used both as the entity name and as its id generator.
        for (String generator : new String[]{"OracleSequence", "AutoIncrementOrIdentity", "GuidValueGenerator",
                "NullValueGenerator"}) {
            DFEntity e = t.newEntity(generator, generator);
            DFField name = t.newField(e, "Name", "DBTextImpl");
            if (generator.equals("NullValueGenerator")) {
                // rows must bring their ids, so none can be inserted through the entity
                assertFalse(DIFUtilities.findCapability(e, DFDataEditCapability.class).isOperationAllowed(DFDataEditCapability.Type.INSERT));
            } else {
                // A generated id must exist; the generator name labels the failure.
                assertNotNull(dao(e).insert(Map.of(name.getId(), "a"), null, t.env).getId(), generator);
            }
        }
        // The rename is checked only after reopen, and the list below also checks that the
        // creation order is kept.
        entity(t, "OracleSequence").setName("Sequenced", t.env);
        t.reopen();
        assertEquals(Arrays.asList("Sequenced", "AutoIncrementOrIdentity", "GuidValueGenerator", "NullValueGenerator"),
                t.schema.getEntities().getItems().stream().map(DFEntity::getName).toList());
        // The loop inserted one row, so the sequence and the identity column both give 2 to this
        // second row.
        assertEquals(2, dao(entity(t, "Sequenced")).insert(Map.of(), null, t.env).getId());
        assertEquals(2, dao(entity(t, "AutoIncrementOrIdentity")).insert(Map.of(), null, t.env).getId());
        assertEquals(Integer.class, entity(t, "NullValueGenerator").getIdField().getFieldClass());
        // A GUID id reads back as a 32-character string.
        assertEquals(32, dao(entity(t, "GuidValueGenerator")).insert(Map.of(), null, t.env).getId().toString().length());

        t.schema.getEntities().remove(entity(t, "Sequenced"), true, t.env);
        t.schema.getEntities().remove(entity(t, "NullValueGenerator"), false, t.env);
        t.reopen();
        assertEquals(2, t.schema.getEntities().getItems().size());
        assertFalse(tableExists(t, "SEQUENCED") || tableExists(t, "ORACLESEQUENCE"));
        assertTrue(tableExists(t, "NULLVALUEGENERATOR"));
    }

    /** A table and a view become entities, the primary key their id. */
    @Test
    void existingTableAndViewBecomeEntities() {
        TestSchema t = new TestSchema("b2", "tester");
        // The table and view are made outside the schema, then reopen runs before they are turned
        // into entities.
        t.jdbc.execute("CREATE TABLE PEOPLE (PID INTEGER NOT NULL PRIMARY KEY, NAME VARCHAR(40))");
        t.jdbc.execute("CREATE VIEW ADULTS AS SELECT PID, NAME FROM PEOPLE");
        t.jdbc.update("INSERT INTO PEOPLE VALUES (1, 'Ann')");
        t.reopen();
        for (String table : new String[]{"PEOPLE", "ADULTS"}) {
            // true selects the new type over an existing table, whose options are
            // DBExistingEntityNTO.
            DFNewType<DFEntity> nt = DIFUtilities.findAppropriateNewType(t.schema.getEntities().getNewTypes(), true,
                    DBEntityImpl.TYPE);
            DBExistingEntityNTO options = (DBExistingEntityNTO) nt.getOptions();
            options.setTableName(new SchemaQualifiedName("APP", table));
            // A Derby view has no primary key, so the id column is named explicitly for both.
            options.setIdFieldColumn("PID");
            // On failure the options' error message is shown.
            assertTrue(options.isValid(), options.getErrorMessage());
            nt.create(t.env);
        }
        t.reopen();
        // The entity names are derived from the table names: ADULTS becomes Adults.
        DFEntity adults = entity(t, "Adults");
        assertEquals("PID", DIFUtilities.findCapability(adults.getIdField(), DBFieldCapability.class)
                .getColumns().get(0).getColumnName());
        assertEquals(1, DIFUtilities.findCapability(adults, DBEntityCapability.class).getTableInfos().length);
        // The view shows the single row inserted into PEOPLE.
        assertEquals(1, t.schema.getDataProvider().getEntityDataProvider(adults).getRowCount(null));
        assertNotNull(entity(t, "People"));
    }

    /** A field of each type on a new column, edited, then one deleted. */
    @Test
    void fieldsOfEachTypeOnNewColumns() {
        TestSchema t = new TestSchema("b3", "tester");
        DFEntity e = t.newEntity("Things", "AutoIncrementOrIdentity");
        // types and values are parallel arrays: values[i] goes into field "F" + i of types[i].
        String[] types = {"DBIntegerImpl", "DBFloatField", "DBTextImpl", "DBURLImpl", "DBBooleanImpl", "DBDateImpl",
            "DBBinaryImpl", "DBTextArrayImpl"};
        // The date lies 365 days of milliseconds after the epoch.
        Object[] values = {5, 2.5, "text", "http://example.org", true, new Date(86400000L * 365), new byte[]{1, 2},
            new String[]{"a", "b"}};
        Map<String, Object> row = new HashMap<>();
        String[] ids = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            ids[i] = t.newField(e, "F" + i, types[i]).getId();
            row.put(ids[i], values[i]);
        }
        // F2 is the text field; all of its settings and its column are changed before anything is
        // stored.
        DBFieldAbstractImpl text = (DBFieldAbstractImpl) byName(e.getFields(), "F2");
        text.setName("Label", t.env);
        text.setDescription("a label", t.env);
        text.setDefaultValue(DefaultValue.create(new String[]{"100%"}, "100%"), t.env);
        text.setRequired(DFField.Required.TRUE, t.env);
        ((com.beldetia.dif.db.api.field.DBColumnImpl) text.getColumns().get(0)).setLength(300, t.env);
        ((com.beldetia.dif.db.api.field.DBColumnImpl) text.getColumns().get(0)).setColumnName("LABEL", t.env);
        // F0 is deleted with true, so its value must also leave the row before the insert.
        e.getFields().remove(byName(e.getFields(), "F0"), true, t.env);
        row.remove(ids[0]);
        Comparable<?> id = dao(e).insert(row, null, t.env).getId();
        t.reopen();

        DFEntity things = entity(t, "Things");
        DBFieldAbstractImpl label = (DBFieldAbstractImpl) byName(things.getFields(), "Label");
        assertEquals("a label", label.getDescription());
        assertEquals(DFField.Required.TRUE, label.getRequired());
        assertEquals("100%", label.getDefaultValue().getConvertedValue());
        assertEquals(300, label.getColumns().get(0).getLength());
        assertEquals("LABEL", label.getColumns().get(0).getColumnName());
        assertNull(byName(things.getFields(), "F0"));
        Map<String, Object> read = dao(things).getData(Collections.singletonList(id)).get(id);
        // Starts at 1 because F0 no longer exists.
        for (int i = 1; i < types.length; i++) {
            Object value = read.get(ids[i]);
            if (values[i] instanceof byte[] || values[i] instanceof String[]) {
                // Arrays are wrapped for deepEquals because assertEquals would compare array
                // references.
                assertTrue(Arrays.deepEquals(new Object[]{values[i]}, new Object[]{value}), types[i]);
            } else {
                assertEquals(values[i], value, types[i]);
            }
        }
        // a renamed column is read and written at once; an empty text array stays empty
        ((com.beldetia.dif.db.api.field.DBColumnImpl) label.getColumns().get(0)).setColumnName("TITLE", t.env);
        // ids[7] is the text array field F7, set here to an empty array.
        dao(things).update(List.of(new DFUpdateDescription(id, Map.of(label.getId(), "title", ids[7], new String[0]))),
                false, t.env);
        read = dao(things).getData(Collections.singletonList(id)).get(id);
        assertEquals("title", read.get(label.getId()));
        assertArrayEquals(new String[0], (String[]) read.get(ids[7]));
    }

    /** A field over an existing column, and a column promoted with PromoteFieldBuilder. */
    @Test
    void fieldsOverExistingColumns() {
        TestSchema t = new TestSchema("b4", "tester");
        // Columns are added through JDBC after the entity exists, so reopen and a fresh lookup of
        // e follow.
        DFEntity e = t.newEntity("Samples", "OracleSequence");
        t.jdbc.execute("ALTER TABLE SAMPLES ADD COLUMN WEIGHT DECIMAL(12,3)");
        t.jdbc.execute("ALTER TABLE SAMPLES ADD COLUMN CODE VARCHAR(10)");
        t.reopen();
        e = entity(t, "Samples");
        // true gives options over existing columns, here one float field on WEIGHT.
        DFNewType<DFField> nt = DIFUtilities.findAppropriateNewType(e.getFields().getNewTypes(), true,
                PREFIX + "DBFloatField");
        DBExistingFieldNTO options = (DBExistingFieldNTO) nt.getOptions();
        options.setColumnNames(new String[]{"WEIGHT"});
        assertTrue(options.isValid(), options.getErrorMessage());
        nt.create(t.env);
        t.schema.applyOperation(PromoteFieldBuilder.promoteDynamicURLFieldBuilder(t.schema, e.getId(), "CODE", "Code", 0)
                .build(), t.env);
        t.reopen();
        e = entity(t, "Samples");
        // Weight and Code follow the item at index 0, in the order they were added.
        assertEquals("Weight", e.getFields().getItems().get(1).getName());
        assertEquals("Code", e.getFields().getItems().get(2).getName());
        Comparable<?> id = dao(e).insert(Map.of(e.getFields().getItems().get(1).getId(), 12.345,
                e.getFields().getItems().get(2).getId(), "X1"), null, t.env).getId();
        assertEquals("X1", t.jdbc.queryForObject("SELECT CODE FROM SAMPLES WHERE ID = ?", String.class, id));
        // DECIMAL(12,3) holds 12.345 exactly, so the double compares equal.
        assertEquals(12.345, t.jdbc.queryForObject("SELECT WEIGHT FROM SAMPLES WHERE ID = ?", Double.class, id));
    }

    /** Rows through the entity's DAO and the schema's data provider. */
    @Test
    void rowsInsertedUpdatedReadAndDeleted() {
        TestSchema t = new TestSchema("b11", "tester");
        DFEntity e = t.newEntity("Compounds", "OracleSequence");
        DFField name = t.newField(e, "Name", "DBTextImpl");
        DFField mass = t.newField(e, "Mass", "DBFloatField");
        DFDao dao = dao(e);
        // The mass is given as the text "18.0", and the insert accepts it for a float field.
        Comparable<?> water = dao.insert(Map.of(name.getId(), "water", mass.getId(), "18.0"), null, t.env).getId();
        Comparable<?> salt = dao.insert(Map.of(name.getId(), "salt", mass.getId(), 58.4), null, t.env).getId();
        // A third row with the same name and no mass, which later makes the distinct values check
        // meaningful.
        dao.insert(Map.of(name.getId(), "salt"), null, t.env);
        dao.update(List.of(new DFUpdateDescription(salt, Map.of(mass.getId(), 58.44))), false, t.env);
        // Only ids that were actually deleted come back, so 999 is left out.
        assertEquals(List.of(water), dao.deleteIds(List.of(water, 999), t.env));

        DFEntityDataProvider edp = t.schema.getDataProvider().getEntityDataProvider(e);
        // Two rows remain: salt with its mass and the second salt without one.
        assertEquals(2, edp.getRowCount(null));
        assertEquals(58.44, edp.getData(List.of(salt), Collections.singleton(mass), null).get(salt).get(mass.getId()));
        // singletonMap because Map.of rejects null values; null here clears the mass.
        dao.update(List.of(new DFUpdateDescription(salt, Collections.singletonMap(mass.getId(), null))), false, t.env);
        assertNull(edp.getData(List.of(salt), Collections.singleton(mass), null).get(salt).get(mass.getId()));
        // Both remaining rows are named salt, so one distinct value is returned.
        assertEquals(List.of("salt"), dao.retrieveDistinctValues(name.getId()));
    }

    /** Convertors of the field types, and the import acceptors of standard entities. */
    @Test
    void convertorsAndAcceptors() {
        FieldAcceptors acceptors = FieldAcceptors.getInstance();
        // Standard entities have 9 import acceptors.
        assertEquals(9, acceptors.getAcceptors(DBEntityImpl.TYPE).size());
        // The text "12" converts to the integer 12, while "1.5" is refused on the next line.
        assertEquals(12, acceptors.getFieldConvertor(PREFIX + "DBIntegerImpl").convert("12", null));
        assertFalse(acceptors.getFieldConvertor(PREFIX + "DBIntegerImpl").checkDataAcceptance("1.5", null));
        assertEquals(Boolean.TRUE, acceptors.getFieldConvertor(PREFIX + "DBBooleanImpl").convert("yes", null));
        // A single number becomes a one-element text array.
        assertArrayEquals(new String[]{"1"}, (String[]) acceptors.getFieldConvertor(PREFIX + "DBTextArrayImpl").convert(1, null));
    }

    /** The rules of new entities and fields: name clashes, required fields on tables with rows, defaults. */
    @Test
    void invalidNewItemsAreRefused() {
        TestSchema t = new TestSchema("rules", "tester");
        DFEntity e = t.newEntity("Compounds", "OracleSequence");
        t.newField(e, "Name", "DBTextImpl");
        // One row is inserted so the table has data for the required field rules below.
        dao(e).insert(Map.of(), null, t.env);

        DFNewType<DFEntity> ent = DIFUtilities.findAppropriateNewType(t.schema.getEntities().getNewTypes(), false,
                DBEntityImpl.TYPE);
        ((DBNewEntityNT.Options) ent.getOptions()).setNewDFItemName("Compounds");
        // The name Compounds is already taken by an entity.
        assertFalse(ent.getOptions().isValid());

        DFNewType<DFField> fld = DIFUtilities.findAppropriateNewType(e.getFields().getNewTypes(), false,
                PREFIX + "DBIntegerImpl");
        DBNewFieldNTO options = (DBNewFieldNTO) fld.getOptions();
        options.setNewDFItemName("Name");
        // Name clashes with an existing field.
        assertFalse(options.isValid());
        options.setNewDFItemName("Count");
        options.setRequired(DFField.Required.TRUE);
        // A required field on a table with rows needs a default: "x" is not an integer, and null
        // is refused too; only the integer 0 is accepted.
        assertFalse(options.isValid());
        options.setDefaultValue(DefaultValue.create(new String[]{"x"}, "x"));
        assertFalse(options.isValid());
        options.setDefaultValue(null);
        assertFalse(options.isValid());
        options.setDefaultValue(DefaultValue.create(new String[]{"0"}, 0));
        assertTrue(options.isValid(), options.getErrorMessage());
        fld.create(t.env);
        // The existing row got the default 0 in the new column COUNT.
        assertEquals(0, t.jdbc.queryForObject("SELECT COUNT FROM COMPOUNDS", Integer.class));
    }
}
