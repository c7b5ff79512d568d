/*
 * Tests of the services of an open schema: catalogue lookups, locks, settings kept over a reopen,
 * name validation, sharing and ownership, item order, indexes and tables, row edit flags, and
 * model changes taken from another open schema. Tables and schemas outside the model are made with
 * raw SQL through t.jdbc, and t.reopen() is used to show that a change was stored. t.openAs opens
 * a second schema object over the same data as another user, which the test closes when done.
 */
package com.beldetia.dif.db.api.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldetia.dif.db.accessor.DBItemAccessor;
import com.beldetia.dif.db.api.XAttributeCapabilityImpl;
import com.beldetia.dif.db.api.datatree.DataTreeImpl;
import com.beldetia.dif.db.api.datatree.DataTreeNT;
import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.beldetia.dif.db.api.item.SharedObjectCapImpl;
import com.beldetia.dif.db.api.view.ViewImpl;
import com.beldetia.dif.db.api.view.ViewNT;
import com.beldetia.dif.db.util.DBNameUtils;
import com.beldetia.ijc.db.dao.data.generators.DFValueGenerator;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.commons.sharing.DFSharing;
import com.im.df.api.capabilities.DBIndexCapability;
import com.im.df.api.capabilities.DBSchemaCapability.NullPositionAfterOrdering;
import com.im.df.api.capabilities.DFDataEditCapability;
import com.im.df.api.capabilities.DFSharedObjectCapability;
import com.im.df.api.capabilities.DFSharedObjectOwnerCapability;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFView;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.ddl.dto.SchemaInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import testsupport.TestSchema;

/** The services of an open schema. */
class SchemaServicesTest {

    /**
     * Makes a data tree rooted at the given entity in t.env.
     */
    private static DFDataTree tree(TestSchema t, DFEntity root) {
        DFNewType<DFDataTree> nt = DIFUtilities.findAppropriateNewType(t.schema.getDataTrees().getNewTypes(), false, DataTreeNT.TYPE);
        ((DataTreeNT.Options) nt.getOptions()).setRootEntity(root);
        return nt.create(t.env).iterator().next();
    }

    /**
     * Makes a named view in the given environment, so its owner comes from that environment's
     * user.
     */
    private static DFView view(DFDataTree dt, String name, DFEnvironmentRW env) {
        DFNewType<DFView> nt = DIFUtilities.findAppropriateNewType(dt.getViews().getNewTypes(), false, ViewImpl.TYPE);
        ((ViewNT.Options) nt.getOptions()).setNewDFItemName(name);
        return nt.create(env).iterator().next();
    }

    /** Tables, views, infos, managed tables, extra schemas, constraint names, claimed tables. */
    @Test
    void catalogue() {
        TestSchema t = new TestSchema("a2", "tester");
        t.newEntity("Compounds", "OracleSequence");
        // LOOSE is made outside the model, with a self-referencing foreign key named LOOSE_UP. The
        // reopen lets the schema read the catalog again.
        t.jdbc.execute("CREATE TABLE LOOSE (ID INT PRIMARY KEY, UP INT, CONSTRAINT LOOSE_UP FOREIGN KEY (UP) REFERENCES LOOSE (ID))");
        t.jdbc.execute("CREATE VIEW LOOSE_VIEW AS SELECT ID FROM LOOSE");
        t.jdbc.execute("CREATE SCHEMA EXTRA");
        t.jdbc.execute("CREATE TABLE EXTRA.OTHER (ID INT)");
        t.reopen();
        DBSchemaImpl s = t.schema;
        assertTrue(Arrays.asList(s.getAllTableNames("APP")).containsAll(List.of("COMPOUNDS", "LOOSE")));
        assertEquals(List.of("LOOSE_VIEW"), Arrays.asList(s.getAllViewNames("APP")));
        assertEquals(DBTableInfo.Type.VIEW, s.getTableInfo("APP.LOOSE_VIEW").getType());
        // Only tables behind entities count as managed; LOOSE is listed among the tables but is
        // not managed.
        assertTrue(s.getManagedTables().contains("COMPOUNDS") && !s.getManagedTables().contains("LOOSE"));
        assertTrue(Arrays.asList(s.getConstraintNames()).contains(new SchemaQualifiedName("APP", "LOOSE_UP")));
        assertTrue(s.isStandardTable("APP", "LOOSE"));
        // Claiming succeeds for IJC_SCHEMA_ITEM, the table the schema stores its items in, and
        // fails for the unrelated LOOSE.
        assertTrue(s.claimTableOwnership(new SchemaQualifiedName("APP", "IJC_SCHEMA_ITEM")));
        assertFalse(s.claimTableOwnership(new SchemaQualifiedName("APP", "LOOSE")));
        // The extra schema's tables become listable at once, and the setting itself is kept over
        // the reopen.
        s.setExtraSchemas(List.of("EXTRA"), t.env);
        assertEquals(List.of("EXTRA"), Arrays.asList(s.getExtraSchemas()));
        assertEquals(List.of("OTHER"), Arrays.asList(s.getAllTableNames("EXTRA")));
        t.reopen();
        assertEquals(List.of("EXTRA"), Arrays.asList(t.schema.getExtraSchemas()));
    }

    /** The schema lock, runLocked, the user lockable, the read-only DDL role and the CACHING lock. */
    @Test
    void locking() throws Exception {
        TestSchema t = new TestSchema("a3", "tester");
        DFEntity e = t.newEntity("Compounds", "OracleSequence");
        // An environment with a null lock; changing the model through it fails.
        DFEnvironmentRW noLock = EnvUtils.createRWFromRO(EnvUtils.createDefaultEnvironmentRO("no lock", false), null);
        assertThrows(RuntimeException.class, () -> e.setName("Other", noLock));
        // The schema lock is already held through t.env, so a second obtainLock throws
        // AlreadyLockedException.
        assertTrue(t.schema.getLockable().isLocked());
        assertThrows(com.im.commons.progress.AlreadyLockedException.class, () -> t.schema.getLockable().obtainLock("second"));
        // The user lockable is separate from the schema lock and can be taken and released on its
        // own.
        assertFalse(t.schema.getUserLockable().isLocked());
        DFLock user = t.schema.getUserLockable().obtainLock("user");
        assertTrue(t.schema.getUserLockable().isLocked());
        user.release();

        t.reopen();
        // Releases the lock held in t.env before runLocked, which must report success and run the
        // task.
        DFLock ddl = t.env.getLock();
        ddl.release();
        boolean[] ran = new boolean[1];
        assertTrue(t.schema.getGlobalLockable().runLocked(lock -> ran[0] = true, "task"));
        assertTrue(ran[0]);

        DBSchemaImpl readOnly = t.openAs("reader");
        // Without the DDL role the lockable is locked forever, so this user can never change the
        // model.
        readOnly.setupDdlRole(false);
        assertTrue(readOnly.getLockable().isLockedForever());
        readOnly.close();

        // The lock was released above, so it can be obtained again here. Switching to CACHING with
        // it leaves the lockable locked forever.
        DFLock lock = t.schema.getLockable().obtainLock("caching");
        t.schema.setPerformanceMode(SchemaInfo.PerformanceMode.CACHING,
                EnvUtils.createRWFromRO(EnvUtils.createDefaultEnvironmentRO("caching", false), lock));
        assertTrue(t.schema.getLockable().isLockedForever());
    }

    /** Names, descriptions and xattrs of items, and the schema's settings, kept over a reopen. */
    @Test
    void namesAndSettings() {
        TestSchema t = new TestSchema("a4", "tester");
        DFEntity e = t.newEntity("Compounds", "OracleSequence");
        DFField f = t.newField(e, "Name", "DBTextImpl");
        t.schema.setName("Chemistry", t.env);
        e.setDescription("the compounds", t.env);
        f.setName("Title", t.env);
        ((XAttributeCapabilityImpl) DIFUtilities.findCapability(e, XAttributeCapability.class)).putXAttribute("COLOR", "red", t.env);
        t.schema.setNullPositionAfterOrdering(NullPositionAfterOrdering.ORDER_NULL_FIRST, t.env);
        t.schema.setPerformanceMode(SchemaInfo.PerformanceMode.LAZY, t.env);
        ((XAttributeCapabilityImpl) DIFUtilities.findCapability(t.schema, XAttributeCapability.class)).putXAttribute("XATTR_SCHEMA_LOG", "true", t.env);
        // Runs while XATTR_SCHEMA_LOG is true; together with the query after the reopen, it is
        // expected to leave rows in IJC_INVOCATION_LOG.
        t.schema.getDataProvider().getEntityDataProvider(e).getRowCount(t.env);
        t.reopen();
        e = t.schema.getEntities().getItems().get(0);
        assertEquals("Chemistry", t.schema.getName());
        assertEquals("the compounds", e.getDescription());
        // Field index 1 is the renamed field, because index 0 is the entity's id field.
        assertEquals("Title", e.getFields().getItems().get(1).getName());
        assertEquals("red", DIFUtilities.findCapability(e, XAttributeCapability.class).getXAttribute("COLOR"));
        assertEquals(NullPositionAfterOrdering.ORDER_NULL_FIRST, t.schema.getNullPositionAfterOrdering());
        assertEquals(SchemaInfo.PerformanceMode.LAZY, t.schema.getPerformanceMode());
        // The standard generator types for tables, in the order the schema offers them.
        assertEquals(List.of("OracleSequence", "AutoIncrementOrIdentity", "GuidValueGenerator", "NullValueGenerator"),
                Arrays.stream(t.schema.getStandardValueGeneratorFactories(DBTableInfo.Type.TABLE))
                        .map(fac -> fac.createOptions(new java.util.Properties()).getType()).toList());
        t.schema.getDataProvider().getEntityDataProvider(e).queryForIds(
                com.im.df.api.dml.DFTermExpression.ALL_DATA, com.im.df.api.support.SortDirective.EMPTY, t.env);
        assertTrue(t.jdbc.queryForObject("SELECT COUNT(*) FROM IJC_INVOCATION_LOG", Integer.class) > 0);
    }

    /** Names validated for each item type, reserved words, the next free numbered name. */
    @Test
    void nameValidation() {
        TestSchema t = new TestSchema("a5", "tester");
        t.newEntity("Compounds", "OracleSequence");
        DBNameUtils.Validator entities = new DBNameUtils.DefaultValidator(DBNameUtils.VType.ENTITY, t.schema.getEntities());
        // validate returns a message for a bad name and null for a good one; "Compounds" is taken,
        // so normalizeName offers "Compounds 2".
        assertNotNull(entities.validate("Compounds"));
        assertEquals("Compounds 2", entities.normalizeName("Compounds"));
        DBNameUtils.Validator tables = new DBNameUtils.DefaultValidator(DBNameUtils.VType.TABLE, t.schema.getAllTableNames("APP"), 128);
        // Rejected in turn: a reserved word, 129 characters against the limit of 128, and an
        // existing table. SAMPLES is free.
        assertNotNull(tables.validate("SELECT"));
        assertNotNull(tables.validate("X".repeat(129)));
        assertNotNull(tables.validate("COMPOUNDS"));
        assertNull(tables.validate("SAMPLES"));
        // A name without a numbered suffix gets "_2", and an existing suffix is counted up ("T_2"
        // to "T_3"). In "AB7" the digit is not after the separator, so it gets "_2".
        assertEquals("T_2", DBNameUtils.getNameWithNextNumber("T", '_', 128));
        assertEquals("T_3", DBNameUtils.getNameWithNextNumber("T_2", '_', 128));
        assertEquals("AB7_2", DBNameUtils.getNameWithNextNumber("AB7", '_', 128));
    }

    /** Sharing and ownership of a view between two users. */
    @Test
    void sharingAndOwnership() {
        TestSchema t = new TestSchema("a6", "tester");
        DFDataTree dt = tree(t, t.newEntity("Compounds", "OracleSequence"));
        DFEnvironmentRW u = t.userEnv(t.schema);
        DFView v = view(dt, "Grid", u);
        DFSharedObjectOwnerCapability owner = DIFUtilities.findCapability(v, DFSharedObjectOwnerCapability.class);
        // A newly made view starts private and hidden.
        assertEquals(DFSharing.PRIVATE_AND_HIDDEN, owner.getSharing(t.env));
        owner.setSharing(DFSharing.SHARED, u);
        // A copy of the view is built with no owner, then given a change that names "other" as
        // owner; handleChanges must take that owner in.
        ViewImpl ownerless = new ViewImpl((DataTreeImpl) dt, ((ViewImpl) v).getXmlBean().updateBuilder().setOwner(null).build(), "tester");
        ownerless.handleChanges(((ViewImpl) v).getXmlBean().updateBuilder().setOwner("other").build(), u);
        assertEquals("other", DIFUtilities.findCapability(ownerless, DFSharedObjectCapability.class).getOwner());
        // Field 0 is the id field. It is given a shared-object capability by hand so that the
        // updater's setNewOwner has an owner to change.
        DBItemAbstractImpl id = (DBItemAbstractImpl) dt.getRootVertex().getEntity().getFields().getItems().get(0);
        id.addCapability(new SharedObjectCapImpl(id, DFSharing.SHARED.getCode(), "tester"));
        DBItemAbstractImpl.AbstractUpdater fieldOwner = DBItemAccessor.getDefault().createUpdater(id);
        fieldOwner.setNewOwner("other");
        fieldOwner.execute(t.env);
        assertEquals("other", DIFUtilities.findCapability(id, DFSharedObjectCapability.class).getOwner());
        // After the view is handed to "other" and the schema reopened, that user owns it, it is
        // still shared, and they can rename it.
        owner.giveOwnershipTo("other", u);
        t.reopen();
        DBSchemaImpl other = t.openAs("other");
        DFView seen = other.getDataTrees().getItems().get(0).getViews().getItems().get(0);
        assertEquals("other", DIFUtilities.findCapability(seen, DFSharedObjectOwnerCapability.class).getOwner());
        assertEquals(DFSharing.SHARED, DIFUtilities.findCapability(seen, DFSharedObjectOwnerCapability.class).getSharing(t.env));
        seen.setName("Their grid", t.userEnv(other));
        other.close();
    }

    /** The items of a container reordered, kept over a reopen. */
    @Test
    void itemsOrder() {
        TestSchema t = new TestSchema("a7", "tester");
        DFEntity a = t.newEntity("A", "OracleSequence");
        DFEntity b = t.newEntity("B", "OracleSequence");
        ((com.beldetia.dif.db.api.item.DFContainerAbstractImpl<DFEntity>) t.schema.getEntities()).setItemsOrder(List.of(b, a), t.env);
        t.reopen();
        assertEquals(List.of("B", "A"), t.schema.getEntities().getItems().stream().map(DFEntity::getName).toList());
    }

    /** An index created, rebuilt and dropped; a table no entity uses dropped. */
    @Test
    void indexesAndTables() {
        TestSchema t = new TestSchema("a8", "tester");
        DFEntity e = t.newEntity("Compounds", "OracleSequence");
        t.newField(e, "Name", "DBTextImpl");
        DBIndexCapability indexes = DIFUtilities.findCapability(t.schema, DBIndexCapability.class);
        DBTableInfo table = t.schema.getTableInfo("APP.COMPOUNDS");
        // The column is given in lower case when the index is created, yet findIndex with "NAME"
        // finds it.
        indexes.createIndex("COMPOUNDS_NAME", null, table, List.of("name"), List.of(false), t.env);
        DBIndexInfo index = indexes.findIndex(t.schema.getTableInfo("APP.COMPOUNDS"), List.of("NAME"));
        assertNotNull(index);
        indexes.rebuildIndex(index, t.env);
        indexes.dropIndex(index, t.env);
        assertNull(indexes.findIndex(t.schema.getTableInfo("APP.COMPOUNDS"), List.of("NAME")));

        t.jdbc.execute("CREATE TABLE SCRATCH (ID INT PRIMARY KEY)");
        t.reopen();
        // A table used by an entity cannot be removed. SCRATCH, made by SQL and known after the
        // reopen, is dropped from both the schema and the database.
        assertThrows(IllegalStateException.class, () -> t.schema.removeTable("APP", "COMPOUNDS", t.env));
        t.schema.removeTable("APP", "SCRATCH", t.env);
        assertNull(t.schema.getTableInfo("APP.SCRATCH"));
        assertEquals(0, t.jdbc.queryForObject("SELECT COUNT(*) FROM SYS.SYSTABLES WHERE TABLENAME = 'SCRATCH'", Integer.class));
    }

    /** Row operation flags of an entity and a field, honoured by the DAO, kept over a reopen. */
    @Test
    void dataEditFlags() {
        TestSchema t = new TestSchema("a10", "tester");
        DFEntity e = t.newEntity("Compounds", "OracleSequence");
        DFField name = t.newField(e, "Name", "DBTextImpl");
        Comparable<?> id = ((DBEntityAbstractImpl) e).getDao().insert(Map.of(name.getId(), "a"), null, t.env).getId();
        // DELETE is forbidden on the entity and UPDATE on the Name field. After the reopen the DAO
        // refuses both, while an insert with no values still returns an id.
        DIFUtilities.findCapability(e, DFDataEditCapability.class).setOperationAllowed(DFDataEditCapability.Type.DELETE, false, t.env);
        DIFUtilities.findCapability(name, DFDataEditCapability.class).setOperationAllowed(DFDataEditCapability.Type.UPDATE, false, t.env);
        t.reopen();
        DBEntityAbstractImpl e2 = (DBEntityAbstractImpl) t.schema.getEntities().getItems().get(0);
        assertFalse(DIFUtilities.findCapability(e2, DFDataEditCapability.class).isOperationAllowed(DFDataEditCapability.Type.DELETE));
        assertThrows(IllegalStateException.class, () -> e2.getDao().deleteIds(List.of(id), t.env));
        assertThrows(IllegalStateException.class, () -> e2.getDao().update(
                List.of(new DFUpdateDescription(id, Map.of(name.getId(), "b"))), false, t.env));
        assertNotNull(e2.getDao().insert(Map.of(), null, t.env).getId());
    }

    /** A model change made elsewhere (another open schema) taken in with schemaChanged. */
    @Test
    void modelChangeMadeElsewhere() {
        TestSchema t = new TestSchema("a14", "tester");
        // A second schema object for the same user. Its listener collects the invocation
        // descriptions of the changes made through it.
        DBSchemaImpl other = t.openAs("tester");
        List<com.im.ijcs.api.ddl.dto.InvocationDescription> seen = new java.util.ArrayList<>();
        other.addInvocationDescriptionListener(seen::add);
        DFLock lock = other.getLockable().obtainLock("other");
        DFEnvironmentRW env = EnvUtils.createRWFromRO(EnvUtils.createDefaultEnvironmentRO("other", false), lock);
        TestSchema.newEntity(other, env, "Compounds", "OracleSequence");
        lock.release();
        // Each collected description is passed to the first schema's schemaChanged, which brings
        // the new entity into its model without a reopen. The new entity's only field is its id
        // field.
        for (com.im.ijcs.api.ddl.dto.InvocationDescription desc : seen) {
            t.schema.schemaChanged(desc, t.env);
        }
        assertEquals("Compounds", t.schema.getEntities().getItems().get(0).getName());
        assertEquals(1, t.schema.getEntities().getItems().get(0).getFields().getItems().size());
        other.close();
    }
}
