/*
 * Tests that schema items such as relationships, data trees, views, lists, saved queries, scripts,
 * python scripts and export templates are created, changed, kept over a reopen and deleted. Each
 * test builds a fresh TestSchema and creates items through the helpers newType, create, relate and
 * tree. Each helper finds the matching DFNewType in a container, fills in its options and returns
 * the first item that create yields. After each t.reopen() the tests fetch items from the schema
 * again, so the assertions read what was reloaded rather than the objects made earlier. Some
 * checks query the database's system catalog tables directly through t.jdbc.
 */
package com.beldetia.dif.db.api.datatree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldetia.dif.db.accessor.DBItemAccessor;
import com.beldetia.dif.db.api.XAttributeCapabilityImpl;
import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.exporttemplate.ExportTemplateImpl;
import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.beldetia.dif.db.api.item.newtype.SingleDFItemNTO;
import com.beldetia.dif.db.api.list.ListImpl;
import com.beldetia.dif.db.api.list.ListNT;
import com.beldetia.dif.db.api.pythonscript.PythonScriptImpl;
import com.beldetia.dif.db.api.query.QueryImpl;
import com.beldetia.dif.db.api.query.QueryNT;
import com.beldetia.dif.db.api.relationship.DBRelationshipNT;
import com.beldetia.dif.db.api.relationship.DBRelationshipNTO;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.api.script.ScriptImpl;
import com.beldetia.dif.db.api.script.ScriptNT;
import com.beldetia.dif.db.api.view.ViewImpl;
import com.beldetia.dif.db.api.view.ViewNT;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.sharing.SharingPrivilege;
import com.im.commons.progress.EnvUtils;
import com.im.commons.sharing.DFSharing;
import com.im.df.api.friend.capabilities.FilteredDataTreesCapability;
import com.beldetia.ijc.commons.datarequest.api.DataTree;
import com.beldetia.ijc.commons.datarequest.api.Entity;
import com.im.df.api.capabilities.DFSharedObjectOwnerCapability;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.friend.capabilities.FilteredDataTreesCapability;
import com.im.df.api.friend.data.request.DataTreeFactory;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFExportTemplateContent;
import com.im.df.api.dml.DFPythonScriptContent;
import com.im.df.api.dml.DFTermCount;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermField;
import com.im.df.api.dml.DFTermValue;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.PythonScriptInfo;
import com.im.ijcs.api.ddl.dto.ScriptXml;
import com.im.ijcs.api.util.DFUser;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.openide.util.Lookup;
import testsupport.TestSchema;

/** Relationships, data trees, views, lists, saved queries and scripts. */
class SchemaItemsTest {

    /**
     * Returns the first item of the container; callers use it where the test has made exactly one
     * item of that kind.
     */
    private static <T extends DFItem> T only(DFContainer<T> container) {
        return container.getItems().get(0);
    }

    /**
     * Looks up the new type registered under the given type key. The raw List cast lets one helper
     * serve containers of any item type, and the unchecked cast to T lets the caller assign the
     * result as the DFNewType of its own item type.
     */
    private static <T> T newType(DFContainer<?> container, String type) {
        @SuppressWarnings("unchecked")
        DFNewType<T> nt = (DFNewType<T>) DIFUtilities.findAppropriateNewType((List) container.getNewTypes(), false, type);
        return (T) nt;
    }

    /** Compounds with a many-to-one to Suppliers and a many-to-many to Tags. */
    private static DFRelationship relate(TestSchema t, DFField src, DFEntity dst, DFRelationship.Type type) {
        // The destination is always the id field of dst, so every relationship made here points at
        // the target entity's id.
        DFNewType<DFRelationship> nt = newType(t.schema.getRelationships(), DBRelationshipNT.TYPE);
        DBRelationshipNTO o = (DBRelationshipNTO) nt.getOptions();
        o.setSrcField(src);
        o.setDstField(dst.getIdField());
        o.setRelType(type);
        // create returns a collection; only its first element is used.
        return nt.create(t.env).iterator().next();
    }

    private static DFDataTree tree(TestSchema t, DFEntity root) {
        // The root entity must be set in the options before create runs.
        DFNewType<DFDataTree> nt = newType(t.schema.getDataTrees(), DataTreeNT.TYPE);
        ((DataTreeNT.Options) nt.getOptions()).setRootEntity(root);
        return nt.create(t.env).iterator().next();
    }

    @Test
    void relationshipsAndDataTrees() {
        TestSchema t = new TestSchema("b5", "tester");
        DFEntity compounds = t.newEntity("Compounds", "OracleSequence");
        DFEntity suppliers = t.newEntity("Suppliers", "OracleSequence");
        DFEntity tags = t.newEntity("Tags", "OracleSequence");
        DFField supplier = t.newField(compounds, "Supplier", "DBIntegerImpl");
        // Collects each batch of model change descriptions sent by the schema; creating one
        // relationship is expected to send exactly one batch.
        List<List<ModelChangeDescription>> notified = new java.util.ArrayList<>();
        t.schema.addOperationChangeListener(notified::add);
        DFRelationship m1 = relate(t, supplier, suppliers, DFRelationship.Type.MANY_TO_ONE);
        assertEquals(1, notified.size());
        // A many-to-many from the Compounds id to Tags; the check on COMPOUNDS_TAGS further down
        // shows it creates a link table.
        DFRelationship mn = relate(t, compounds.getIdField(), tags, DFRelationship.Type.MANY_TO_MANY);
        m1.setName("made by", t.env);
        // Edges are added in the order m1 then mn, so after the reopen edge 0 is the renamed
        // many-to-one, which is what the "made by" assertion relies on.
        DFDataTree dt = tree(t, compounds);
        ((DataTreeImpl.V) dt.getRootVertex()).addEdge(m1.getForward(), t.env);
        ((DataTreeImpl.V) dt.getRootVertex()).addEdge(mn.getForward(), t.env);
        dt.setName("Compound tree", t.env);
        t.reopen();
        dt = only(t.schema.getDataTrees());
        assertEquals("Compound tree", dt.getName());
        assertEquals(2, dt.getRootVertex().getEdges().size());
        assertEquals("made by", dt.getRootVertex().getEdges().get(0).getRelationshipDir().getOwner().getName());
        assertEquals(1, t.jdbc.queryForObject("SELECT COUNT(*) FROM SYS.SYSTABLES WHERE TABLENAME = 'COMPOUNDS_TAGS'", Integer.class));

        // Removes edge 1, the many-to-many edge, and then relationship 0, the first relationship
        // created (the many-to-one). The reopen then shows that removing that relationship also
        // dropped its edge from the tree.
        dt.getRootVertex().removeEdge(dt.getRootVertex().getEdges().get(1), t.env);
        t.schema.getRelationships().remove(t.schema.getRelationships().getItems().get(0), true, t.env);
        t.reopen();
        dt = only(t.schema.getDataTrees());
        assertEquals(0, dt.getRootVertex().getEdges().size());
        assertEquals(1, t.schema.getRelationships().getItems().size());
        // The foreign key behind the removed many-to-one is gone, while the other relationship and
        // its link table remain.
        assertEquals(0, t.jdbc.queryForObject("SELECT COUNT(*) FROM SYS.SYSCONSTRAINTS WHERE CONSTRAINTNAME = 'FK_COMPOUNDS_SUPPLIER'", Integer.class));
        t.schema.getRelationships().remove(only(t.schema.getRelationships()), true, t.env);
        // Removing the last relationship, the many-to-many, drops its link table.
        assertEquals(0, t.jdbc.queryForObject("SELECT COUNT(*) FROM SYS.SYSTABLES WHERE TABLENAME = 'COMPOUNDS_TAGS'", Integer.class));
    }

    /** The saved sort order per user, the default result set, hidden trees, the data-request factory, deletion. */
    @Test
    void dataTreeServices() throws Exception {
        TestSchema t = new TestSchema("b6", "tester");
        DFEntity compounds = t.newEntity("Compounds", "OracleSequence");
        DFField name = t.newField(compounds, "Name", "DBTextImpl");
        // Rows are inserted as b, c, a; the expected ids further down assume they get ids 1, 2 and
        // 3 in that order.
        for (String n : new String[]{"b", "c", "a"}) {
            ((DBEntityAbstractImpl) compounds).getDao().insert(Map.of(name.getId(), n), null, t.env);
        }
        DataTreeImpl dt = (DataTreeImpl) tree(t, compounds);
        DFDataTree other = tree(t, compounds);
        // Item(name, false) sorts by Name descending: c, b, a, which is ids 2, 1, 3 in the
        // assertion below.
        dt.setInitialSortDirective(compounds.getId(), new SortDirective(List.of(new SortDirective.Item(name, false))));
        // Posts a no-op task to the processor that saves sort directives and waits for it. This
        // relies on the processor running tasks in order, so the directive queued above is written
        // before the reopen.
        DataTreeImpl.SORT_DIRECTIVES_PERSISTER_RP.post(() -> { }).waitFinished();
        t.reopen();
        dt = (DataTreeImpl) t.schema.getDataTrees().findItemById(dt.getId());
        assertEquals(List.of(2, 1, 3), dt.getDefaultResultSet(false, t.env).getIds());

        FilteredDataTreesCapability filter = DIFUtilities.findCapability(t.schema, FilteredDataTreesCapability.class);
        // While only makeDataTreeVisible has been called, both trees are listed.
        filter.makeDataTreeVisible(dt.getId());
        assertEquals(2, t.schema.getDataTrees().getItems().size());
        // After filters for this schema are given with only dt's id, getItems returns just dt and
        // the other tree counts as filtered until it is made visible again.
        FilterDataTree.getDefault().addFilters(t.schema.getId(), Set.of(dt.getId()));
        assertEquals(List.of(dt), t.schema.getDataTrees().getItems());
        assertTrue(filter.isFiltered(other.getId()));
        filter.makeDataTreeVisible(other.getId());
        assertFalse(filter.isFiltered(other.getId()));

        // The factory is found through the NetBeans Lookup. Its request names the root entity only
        // by id, and the built tree must resolve that id to the same compounds entity object.
        DFDataTree requested = Lookup.getDefault().lookup(DataTreeFactory.class).createDataTree(t.schema,
                new DataTree("R1", "Requested", null, new DataTree.Vertex(new Entity(compounds.getId()))));
        assertEquals(compounds, requested.getRootVertex().getEntity());

        t.schema.getDataTrees().remove(dt, true, t.env);
        t.reopen();
        assertNull(t.schema.getDataTrees().findItemById(dt.getId()));
    }

    private static <T extends DFItem> T create(DFContainer<T> container, String type, String name, DFEnvironmentRW env,
            java.util.function.Consumer<Object> setup) {
        // setup runs after the name is set and before create, so any type-specific options it
        // fills in are in place when the item is made.
        DFNewType<T> nt = newType(container, type);
        ((SingleDFItemNTO<?>) nt.getOptions()).setNewDFItemName(name);
        setup.accept(nt.getOptions());
        return nt.create(env).iterator().next();
    }

    /** A view of a data tree, renamed, then deleted with its python scripts. */
    @Test
    void views() {
        TestSchema t = new TestSchema("b7", "tester");
        DFDataTree dt = tree(t, t.newEntity("Compounds", "OracleSequence"));
        // Views and python scripts are made in the user's environment rather than t.env.
        DFEnvironmentRW u = t.userEnv(t.schema);
        DFView view = create(dt.getViews(), ViewImpl.TYPE, "Grid", u, o -> ((ViewNT.Options) o).setPayload("<grid/>"));
        // A python script built by hand and tied to the view by the view's id, then added to the
        // tree as a PYTHON_SCRIPT through applyOperation.
        PythonScriptImpl script = new PythonScriptImpl(0, "tester", true, "PS1", "Script", null, dt,
                new DFPythonScriptContent(view.getId(), "print(1)"));
        t.schema.applyOperation(OperationDefinitionFactory.addItem(t.schema.getId(), dt.getId(),
                ModelChangeDescription.PhysicalType.PYTHON_SCRIPT, script.getXmlBean()), u);
        view.setName("Main grid", u);
        // The updater collects an xattr put and a delete of HEIGHT, which was never set, and
        // applies both only on execute.
        DBItemAbstractImpl.AbstractUpdater putAndDelete = DBItemAccessor.getDefault().createUpdater((ViewImpl) view);
        putAndDelete.putXAttribute("WIDTH", "80");
        putAndDelete.deleteXAttribute("HEIGHT");
        putAndDelete.execute(u);
        t.reopen();
        dt = only(t.schema.getDataTrees());
        u = t.userEnv(t.schema);
        view = only(dt.getViews());
        assertEquals("Main grid", view.getName());
        assertEquals("<grid/>", ((ViewImpl) view).getPayload());
        assertEquals("80", DIFUtilities.findCapability(view, XAttributeCapability.class).getXAttribute("WIDTH"));
        // The final check shows that removing the view also removed the python script tied to it,
        // as none remain readable by tester.
        dt.getViews().remove(view, true, u);
        t.reopen();
        assertTrue(only(t.schema.getDataTrees()).getViews().getItems().isEmpty());
        assertTrue(t.schema.getDDLService().getPythonScriptsForUser(dt.getId(), new DFUser("tester", Set.of()),
                SharingPrivilege.READ).isEmpty());
    }

    /** A list of ids, its values loaded when first asked for after a reopen, changed, deleted. */
    @Test
    void lists() {
        TestSchema t = new TestSchema("b8", "tester");
        DFEntity e = t.newEntity("Compounds", "OracleSequence");
        // Values are given as 3, 1, and the checks below show that order is kept over the reopen.
        DFList list = create(e.getLists(), ListNT.TYPE, "Hits", t.userEnv(t.schema), o -> ((ListNT.Options) o).setValues(List.of(3, 1)));
        t.reopen();
        DFEnvironmentRW u = t.userEnv(t.schema);
        ListImpl loaded = (ListImpl) only(only(t.schema.getEntities()).getLists());
        // The size is checked before getValues, so it is read before the values are asked for.
        assertEquals(2, loaded.getSize());
        assertEquals(List.of(3, 1), loaded.getValues());
        loaded.setValues(List.of(5), u);
        t.reopen();
        list = only(only(t.schema.getEntities()).getLists());
        assertEquals(List.of(5), ((ListImpl) list).getValues());
        // The removal is visible at once, without a reopen.
        only(t.schema.getEntities()).getLists().remove(list, true, t.userEnv(t.schema));
        assertTrue(only(t.schema.getEntities()).getLists().getItems().isEmpty());
    }

    /** A saved query, its expression read back after a reopen, renamed, deleted. */
    @Test
    void savedQueries() {
        TestSchema t = new TestSchema("b9", "tester");
        DFEntity e = t.newEntity("Compounds", "OracleSequence");
        DFField name = t.newField(e, "Name", "DBTextImpl");
        DFDataTree dt = tree(t, e);
        // Builds Name EQUALS "water". After the reopen, operand 0 must still be the field term and
        // operand 1 the value term.
        DFTermExpression expr = DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, name, null, "water");
        create(dt.getQueries(), QueryNT.TYPE, "Water", t.userEnv(t.schema), o -> ((QueryNT.Options) o).setExpression(expr));
        t.reopen();
        QueryImpl query = (QueryImpl) only(only(t.schema.getDataTrees()).getQueries());
        assertEquals(Operators.EQUALS, query.getExpression().getOperator());
        assertEquals(name.getId(), ((DFTermField) query.getExpression().getOperands().get(0)).getField().getId());
        assertEquals("water", ((DFTermValue) query.getExpression().getOperands().get(1)).getValue());
        query.setName("H2O", t.userEnv(t.schema));
        t.reopen();
        dt = only(t.schema.getDataTrees());
        assertEquals("H2O", only(dt.getQueries()).getName());
        dt.getQueries().remove(only(dt.getQueries()), true, t.userEnv(t.schema));
        assertTrue(dt.getQueries().getItems().isEmpty());
    }

    /** A saved query on the count of related rows keeps its relationship path over a reopen. */
    @Test
    void savedQueryOnACount() {
        TestSchema t = new TestSchema("b9count", "tester");
        DFEntity e = t.newEntity("Compounds", "OracleSequence");
        DFRelationship rel = relate(t, e.getIdField(), t.newEntity("Tags", "OracleSequence"), DFRelationship.Type.MANY_TO_MANY);
        // A count over the path reverse then forward of the many-to-many, with GREATER_THAN 1.
        DFTermExpression expr = DFTermsFactory.createCountOperatorValueExpr(Operators.GREATER_THAN,
                new DFRelationship.Direction[]{rel.getReverse(), rel.getForward()}, null, 1);
        create(tree(t, e).getQueries(), QueryNT.TYPE, "Tagged", t.userEnv(t.schema), o -> ((QueryNT.Options) o).setExpression(expr));
        t.reopen();
        rel = only(t.schema.getRelationships());
        // A DFTermCount built from the reloaded relationship's directions must equal the saved
        // operand, showing the path still resolves to the same relationship in the same order.
        assertEquals(new DFTermCount(new DFRelationship.Direction[]{rel.getReverse(), rel.getForward()}),
                ((QueryImpl) only(only(t.schema.getDataTrees()).getQueries())).getExpression().getOperands().get(0));
    }

    /** Scripts of the schema and of a data tree, a python script and an export template changed. */
    @Test
    void scriptsPythonScriptsAndExportTemplates() {
        TestSchema t = new TestSchema("b10", "tester");
        DataTreeImpl dt = (DataTreeImpl) tree(t, t.newEntity("Compounds", "OracleSequence"));
        DFEnvironmentRW u = t.userEnv(t.schema);
        // The schema-level script is created with no options and gets its content afterwards; the
        // tree-level one gets it through the options.
        DFScript onSchema = create(t.schema.getScripts(), ScriptNT.TYPE, "Setup", u, o -> { });
        create(dt.getScripts(), ScriptNT.TYPE, "Report", u, o -> ((ScriptNT.Options) o).setScriptXml(new ScriptXml("text/plain", "x")));
        ((ScriptImpl) onSchema).setScriptXml(new ScriptXml("text/ijc-groovy", "println 2"), u);
        // The python script and export template are built by hand with ids PS1 and ET1. ET1 is
        // used later to read the stored row directly.
        PythonScriptImpl python = new PythonScriptImpl(0, "tester", true, "PS1", "Py", null, dt, new DFPythonScriptContent("V1", "a"));
        ExportTemplateImpl template = new ExportTemplateImpl(0, "tester", true, "ET1", "Export", null, dt,
                new DFExportTemplateContent(List.of("F1"), "csv", com.beldetia.ijc.export.api.config.ExportFileType.values()[0], "out.csv"));
        // Each row pairs an item's xml bean with the physical type addItem needs for it.
        for (Object[] item : new Object[][]{{python.getXmlBean(), ModelChangeDescription.PhysicalType.PYTHON_SCRIPT},
            {template.getXmlBean(), ModelChangeDescription.PhysicalType.EXPORT_TEMPLATE}}) {
            t.schema.applyOperation(OperationDefinitionFactory.addItem(t.schema.getId(), dt.getId(),
                    (ModelChangeDescription.PhysicalType) item[1], (ItemPersistentInfo) item[0]), u);
        }
        // These edits go through the hand-made objects after they were added to the schema.
        python.setScript("b", u);
        python.setName("Py 2", u);
        template.setName("CSV export", u);
        ((XAttributeCapabilityImpl) DIFUtilities.findCapability(template, XAttributeCapability.class)).putXAttribute("KIND", "csv", u);
        t.reopen();
        assertEquals("println 2", ((ScriptImpl) only(t.schema.getScripts())).getScriptXml().getContent());
        assertEquals("x", ((ScriptImpl) only(((DataTreeImpl) only(t.schema.getDataTrees())).getScripts())).getScriptXml().getContent());
        List<PythonScriptInfo> scripts = t.schema.getDDLService().getPythonScriptsForUser(dt.getId(),
                new DFUser("tester", Set.of()), SharingPrivilege.READ);
        assertEquals("b", DIFUtilities.getPythonScriptContent(only(t.schema.getDataTrees()), scripts.get(0)).getScript());
        assertEquals("Py 2", scripts.get(0).getName());
        // The stored item data of ET1 must hold the new name, the xattr key and the file name from
        // its content.
        String stored = t.jdbc.queryForObject("SELECT ITEM_DATA FROM IJC_SCHEMA_ITEM WHERE ITEM_ID = 'ET1'", String.class);
        assertTrue(stored.contains("CSV export") && stored.contains("KIND") && stored.contains("out.csv"), stored);
        t.schema.getScripts().remove(only(t.schema.getScripts()), true, t.userEnv(t.schema));
        assertTrue(t.schema.getScripts().getItems().isEmpty());
    }

    /** The rules: an entity twice in a tree, deleting a used entity, another user's shared and private items. */
    @Test
    void treeAndOwnershipRules() {
        TestSchema t = new TestSchema("b5rules", "tester");
        DFEntity compounds = t.newEntity("Compounds", "OracleSequence");
        DFEntity suppliers = t.newEntity("Suppliers", "OracleSequence");
        DFRelationship rel = relate(t, t.newField(compounds, "Supplier", "DBIntegerImpl"), suppliers, DFRelationship.Type.MANY_TO_ONE);
        DFDataTree dt = tree(t, compounds);
        DataTreeImpl.V root = (DataTreeImpl.V) dt.getRootVertex();
        root.addEdge(rel.getForward(), t.env);
        // Adding the same relationship direction to a vertex a second time is rejected.
        assertThrows(IllegalArgumentException.class, () -> root.addEdge(rel.getForward(), t.env));
        DFEnvironmentRW u = t.userEnv(t.schema);
        DFView view = create(dt.getViews(), ViewImpl.TYPE, "Grid", u, o -> { });
        DIFUtilities.findCapability(view, DFSharedObjectOwnerCapability.class).setSharing(DFSharing.SHARED, u);
        // The script is created without sharing options, and the other user's empty script list
        // below shows it is not visible to them.
        create(t.schema.getScripts(), ScriptNT.TYPE, "Secret", u, o -> { });

        // Opens the same schema as user "other". That user sees the shared view but may not rename
        // it.
        DBSchemaImpl other = t.openAs("other");
        DFView seen = only(only(other.getDataTrees()).getViews());
        assertThrows(RuntimeException.class, () -> seen.setName("Mine", t.userEnv(other)));
        assertTrue(other.getScripts().getItems().isEmpty());
        other.close();

        // Deleting an entity used by a relationship removes the relationship and its edge from the
        // already loaded tree. The view of that tree remains.
        t.schema.getEntities().remove(suppliers, true, t.env);
        assertTrue(t.schema.getRelationships().getItems().isEmpty());
        assertTrue(dt.getRootVertex().getEdges().isEmpty());
        assertEquals("Grid", view.getName());
    }
}
