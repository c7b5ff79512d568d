/*
 * Checks entities backed by a local sample web service that is started in try-with-resources for
 * each test. newWSEntity creates the entity through its new type from a JSON config that config
 * builds around the service's base URL. The tests then call the config's operations directly and
 * read rows through the DAO, the data provider and the query service. They also link a database
 * entity Samples to the service entity with a virtual relationship and follow it in data trees.
 * Reopening the schema checks what was stored, and the last test covers refused configs and a
 * service that has stopped.
 */
package com.beldetia.dif.ws.impl.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldetia.dif.db.api.XAttributeCapabilityImpl;
import com.beldetia.dif.db.api.datatree.DataTreeImpl;
import com.beldetia.dif.db.api.datatree.DataTreeNT;
import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.query.api.SQLParamQueryDefinition;
import com.beldetia.dif.ws.api.WSResponse;
import com.beldetia.dif.ws.api.entity.WSEntity;
import com.beldetia.dif.ws.api.query.WSQueryDefinition;
import com.im.df.api.capabilities.VirtualRelationshipCapability;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.DFDao;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import stubs.ws.SampleWebService;
import testsupport.TestSchema;

/** Entities backed by the sample web service, and virtual relationships. */
class WSEntityTest {

    /** The caller's JSON config of an entity over the sample service. */
    private static String config(SampleWebService ws) {
        // The template fills id from the first argument and reuses it as description through %1$s,
        // then adds the HTTP method and endpoint. For example "record", "GET", "/records/{id}"
        // gives an operation whose id and description are both record. The tests show that the
        // {id} segment takes the id from the request map.
        String op = "{id: '%s', description: '%1$s', httpMethod: '%s', endpoint: '%s',"
                + " handlerClass: 'stubs.ws.SampleOperationHandler'}";
        // The base URL comes from the running service, so each config targets the instance opened
        // by its own test; five operations are listed.
        return "{handlerClass: 'stubs.ws.SampleEntityHandler', webService: {description: 'Sample', baseURL: '"
                + ws.getBaseURL() + "', operations: [" + String.format(op, "fields", "GET", "/fields") + ", "
                + String.format(op, "records", "GET", "/records") + ", " + String.format(op, "record", "GET", "/records/{id}")
                + ", " + String.format(op, "addRecord", "POST", "/records") + ", "
                + String.format(op, "setFields", "POST", "/fields") + "]}}";
    }

    private static WSEntity newWSEntity(TestSchema t, String name, String config) {
        // The options are filled with the name and the config before create; a refused config
        // makes create throw IllegalStateException, as the last test shows.
        DFNewType<DFEntity> nt = DIFUtilities.findAppropriateNewType(t.schema.getEntities().getNewTypes(), false,
                WSEntityImpl.WS_ENTITY_TYPE);
        NewWSEntityNTO options = (NewWSEntityNTO) nt.getOptions();
        options.setNewDFItemName(name);
        options.setConfig(config);
        return (WSEntity) nt.create(t.env).iterator().next();
    }

    private static WSResponse call(WSEntity e, String operation, Map<String, Object> request) {
        // getOperation throws IllegalStateException for an id that the config does not list.
        return e.getWS().getOperation(operation).call(request);
    }

    private static List<String> names(List<? extends DFItem> items) {
        return items.stream().map(DFItem::getName).toList();
    }

    private static Map<String, Object> field(String name, String type, boolean id) {
        // The shape of one field definition that the setFields operation expects: name, type and
        // an isID flag.
        return Map.of("name", name, "type", type, "isID", id);
    }

    /** Samples(CompoundId) rows 2, 4, 3 and a virtual relationship CompoundId to the service's id; no type chosen. */
    private static DFRelationship relate(TestSchema t, WSEntity e) {
        // The Samples ids are generated, so rows 1, 2 and 3 hold compound ids 2, 4 and 3; the
        // service holds no compound with id 4.
        DFEntity samples = t.newEntity("Samples", "AutoIncrementOrIdentity");
        DFField compoundId = t.newField(samples, "CompoundId", "DBIntegerImpl");
        for (int id : new int[]{2, 4, 3}) {
            ((DBEntityAbstractImpl) samples).getDao().insert(Map.of(compoundId.getId(), id), null, t.env);
        }
        // Only source and destination fields are set; no relationship type is chosen, and the test
        // shows it comes out ONE_TO_ONE.
        DFNewType<DFRelationship> nt = DIFUtilities.findAppropriateNewType(t.schema.getRelationships().getNewTypes(),
                false, VirtualRelationship.TYPE_ID);
        VirtualRelationshipNTO options = (VirtualRelationshipNTO) nt.getOptions();
        options.setSrcField(compoundId);
        options.setDstField(e.getIdField());
        return nt.create(t.env).iterator().next();
    }

    /** The entity's fields come from the service, and follow its field definitions when synced. */
    @Test
    void createAndSyncFields() throws Exception {
        try (SampleWebService ws = new SampleWebService()) {
            TestSchema t = new TestSchema("f1", "tester");
            WSEntity e = newWSEntity(t, "Compounds", config(ws));
            // The field names and the id field come from the service's own field definitions at
            // creation.
            assertEquals(List.of("id", "name", "mass"), names(e.getFields().getItems()));
            assertEquals("id", e.getIdField().getName());
            // Changing the service's definitions alone does not change the entity; only syncFields
            // applies them, so mass is removed and formula is added.
            call(e, "setFields", Map.of("fields", List.of(field("id", "INTEGER", true), field("name", "TEXT", false),
                    field("formula", "TEXT", false))));
            ((WSEntityImpl) e).syncFields(t.env);
            assertEquals(List.of("id", "name", "formula"), names(e.getFields().getItems()));
        }
    }

    /** GET and POST operations, a POST body sent as UTF-8, and an error status of the service. */
    @Test
    void callOperations() throws Exception {
        try (SampleWebService ws = new SampleWebService()) {
            WSEntity e = newWSEntity(new TestSchema("f2", "tester"), "Compounds", config(ws));
            // Reading record 2 returns its data as a map with the record's fields.
            WSResponse found = call(e, "record", Map.of("id", 2));
            assertEquals(WSResponse.Type.OK, found.getType());
            assertEquals("Caffeine", ((Map<?, ?>) found.getData()).get("name"));
            // A missing record gives an ERROR response that carries the HTTP status and the
            // service's message as its data.
            WSResponse missing = call(e, "record", Map.of("id", 9));
            assertEquals(WSResponse.Type.ERROR, missing.getType());
            assertEquals(404, missing.getHTTPStatusCode());
            assertEquals("No record with id 9", missing.getData());
            Map<String, Object> benzene = Map.of("id", 4, "name", "Benzene", "mass", 78.11);
            // The first add is answered 201, and the same record sent again is answered 409.
            assertEquals(201, call(e, "addRecord", benzene).getHTTPStatusCode());
            assertEquals("Benzene", ((Map<?, ?>) call(e, "record", Map.of("id", 4)).getData()).get("name"));
            assertEquals(409, call(e, "addRecord", benzene).getHTTPStatusCode());
            // The non-ASCII name must come back unchanged, which is how the test checks that the
            // POST body was sent as UTF-8.
            call(e, "addRecord", Map.of("id", 5, "name", "Naphthal\u00e8ne \u03b2", "mass", 128.17));
            assertEquals("Naphthal\u00e8ne \u03b2", ((Map<?, ?>) call(e, "record", Map.of("id", 5)).getData()).get("name"));
        }
    }

    /** Ids and rows through the DAO; ALL_DATA, id equals, in-list and a filtered query through QueryService. */
    @Test
    void readAndQuery() throws Exception {
        try (SampleWebService ws = new SampleWebService()) {
            TestSchema t = new TestSchema("f3", "tester");
            WSEntity e = newWSEntity(t, "Compounds", config(ws));
            DFDao dao = ((DBEntityAbstractImpl) e).getDao();
            assertEquals(3, dao.getRowCount(t.env));
            // The DAO returns rows keyed by id in the requested order 3 then 1, which is why the
            // keys are copied to a list and compared.
            Map<Comparable<?>, Map<String, Object>> rows = dao.getData(List.of(3, 1));
            assertEquals(List.of(3, 1), List.copyOf(rows.keySet()));
            // The fields are taken by position, following the id, name, mass order checked at
            // creation.
            DFField name = e.getFields().getItems().get(1);
            DFField mass = e.getFields().getItems().get(2);
            assertEquals("Ethanol", rows.get(3).get(name.getId()));
            assertEquals(180.16, ((Number) rows.get(1).get(mass.getId())).doubleValue(), 1e-4);

            var provider = t.schema.getDataProvider().getEntityDataProvider(e);
            assertEquals(List.of(1, 2, 3), provider.queryForIds(DFTermExpression.ALL_DATA, SortDirective.EMPTY, t.env));
            assertEquals(List.of(2), provider.queryForIds(DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS,
                    e.getIdField(), null, 2), SortDirective.EMPTY, t.env));
            // Id 9 has no record and is dropped; the result is ascending regardless of the order
            // of the values.
            assertEquals(List.of(1, 3), provider.queryForIds(DFTermsFactory.createFieldOperatorValueExpr(Operators.IN_LIST,
                    e.getIdField(), null, 3, 9, 1), SortDirective.EMPTY, t.env));

            // The table holds ids 2, 4 and 7, of which only 2 is among the service's ids 1 to 3,
            // so the filtered query returns 2 alone.
            t.jdbc.execute("CREATE TABLE PICKED (ID INTEGER)");
            t.jdbc.update("INSERT INTO PICKED VALUES (2), (4), (7)");
            // The query starts from the entity's all-data resolution, and the SQL filter query
            // then restricts it.
            WSQueryDefinition query = new WSQueryDefinition(((WSEntityImpl) e).resolveAllData(t.env), e);
            SQLParamQueryDefinition filter = new SQLParamQueryDefinition();
            filter.setSqlQuery("SELECT ID FROM PICKED");
            query.setFilterQuery(filter);
            query.setRowMapper(new SingleColumnRowMapper<>(Integer.class));
            assertEquals(List.of(2), t.schema.getDBSchemaManager().getQueryService().find(query, 0, 0, null,
                    t.env.getFeedback()));
        }
    }

    /** A virtual relationship followed in data trees both ways, after a reopen: default result sets, child conditions. */
    @Test
    void virtualRelationship() throws Exception {
        // The service is started first because the entity reads its fields from it at creation.
        try (SampleWebService ws = new SampleWebService()) {
            TestSchema t = new TestSchema("f4tree", "tester");
            WSEntity e = newWSEntity(t, "Compounds", config(ws));
            DFRelationship rel = relate(t, e);
            assertEquals(DFRelationship.Type.ONE_TO_ONE, rel.getRelationshipType());
            assertEquals(rel, DIFUtilities.findCapability(rel, VirtualRelationshipCapability.class));
            // One data tree for each direction, rooted at that direction's source entity with a
            // single edge to the other side, so both ways are stored.
            for (DFRelationship.Direction dir : List.of(rel.getForward(), rel.getReverse())) {
                DFNewType<DFDataTree> nt = DIFUtilities.findAppropriateNewType(t.schema.getDataTrees().getNewTypes(), false,
                        DataTreeNT.TYPE);
                ((DataTreeNT.Options) nt.getOptions()).setRootEntity(dir.getSrcField().getEntity());
                ((DataTreeImpl.V) nt.create(t.env).iterator().next().getRootVertex()).addEdge(dir, t.env);
            }
            // Everything below reads items from the reopened schema and not from the objects
            // created above.
            t.reopen();
            DFEntity compounds = t.schema.getEntities().findItemById(e.getId());
            DFField compoundId = t.schema.getRelationships().findItemById(rel.getId()).getForward().getSrcField();
            List<DFDataTree> trees = t.schema.getDataTrees().getItems();
            // The forward tree reaches Compounds from Samples, and the reverse tree reaches
            // Samples from Compounds.
            assertEquals(List.of(compounds, compoundId.getEntity()), trees.stream()
                    .map(dt -> dt.getRootVertex().getEdges().get(0).getDestination().getEntity()).toList());
            for (DFDataTree dt : trees) {
                // Both default result sets are 1, 2 and 3: the generated Samples ids and the
                // service's compound ids happen to be the same.
                assertEquals(List.of(1, 2, 3), ((DataTreeImpl) dt).getDefaultResultSet(false, t.env).getIds());
            }
            var samples = t.schema.getDataProvider().getEntityDataProvider(compoundId.getEntity());
            // A condition on the Compounds id selects Samples rows by CompoundId: 2 matches row 1
            // and 3 matches row 3.
            assertEquals(List.of(1, 3), samples.queryForIds(DFTermsFactory.createFieldOperatorValueExpr(Operators.IN_LIST,
                    compounds.getIdField(), null, 2, 3), SortDirective.EMPTY, t.env));
            // A condition on CompoundId values 3 and 4 selects Compounds rows; the service has no
            // compound 4, so only 3 remains.
            assertEquals(List.of(3), t.schema.getDataProvider().getEntityDataProvider(compounds).queryForIds(
                    DFTermsFactory.createFieldOperatorValueExpr(Operators.IN_LIST, compoundId, null, 3, 4),
                    SortDirective.EMPTY, t.env));
        }
    }

    /** Reopening finds the entity with its changed description and xattr, its fields and the relationship. */
    @Test
    void reopen() throws Exception {
        try (SampleWebService ws = new SampleWebService()) {
            TestSchema t = new TestSchema("f5", "tester");
            WSEntity e = newWSEntity(t, "Compounds", config(ws));
            String relId = relate(t, e).getId();
            // The description and the extended attribute are both set through the environment
            // before reopening, so the test can check that they were stored.
            e.setDescription("From the sample service", t.env);
            ((XAttributeCapabilityImpl) DIFUtilities.findCapability(e, XAttributeCapability.class))
                    .putXAttribute("COLOR", "blue", t.env);
            t.reopen();
            WSEntity reopened = (WSEntity) t.schema.getEntities().findItemById(e.getId());
            assertEquals("Compounds", reopened.getName());
            assertEquals("From the sample service", reopened.getDescription());
            assertEquals("blue", DIFUtilities.findCapability(reopened, XAttributeCapability.class).getXAttribute("COLOR"));
            assertEquals(List.of("id", "name", "mass"), names(reopened.getFields().getItems()));
            DFRelationship rel = t.schema.getRelationships().findItemById(relId);
            // assertSame shows that the reloaded relationship points at the very id field object
            // of the reopened entity.
            assertSame(reopened.getIdField(), rel.getForward().getDestField());
            assertEquals("CompoundId", rel.getForward().getSrcField().getName());
        }
    }

    /** A service with two id fields and an unknown handler class are refused, storing nothing; failing operations answer. */
    @Test
    void refusedConfigsAndFailingOperations() throws Exception {
        try (SampleWebService ws = new SampleWebService()) {
            TestSchema t = new TestSchema("fRules", "tester");
            WSEntity compounds = newWSEntity(t, "Compounds", config(ws));
            // An unknown operation id fails with IllegalStateException, not with an error
            // response.
            assertThrows(IllegalStateException.class, () -> compounds.getWS().getOperation("noSuchOperation"));
            // The service now reports two id fields, so any new entity created from it is refused.
            call(compounds, "setFields", Map.of("fields", List.of(field("id", "INTEGER", true), field("code", "TEXT", true))));
            assertTrue(assertThrows(IllegalStateException.class, () -> newWSEntity(t, "TwoIds", config(ws)))
                    .getMessage().startsWith("Only one ID field"));
            // A handler class that cannot be found refuses the entity as well.
            assertTrue(assertThrows(IllegalStateException.class, () -> newWSEntity(t, "Unknown",
                    config(ws).replace("stubs.ws.SampleEntityHandler", "stubs.ws.NoSuchHandler")))
                    .getMessage().startsWith("No web service entity handler found"));
            // Neither refused entity was stored; only Compounds is listed.
            assertEquals(List.of("Compounds"), names(t.schema.getEntities().getItems()));
            // The service is given a single id field again before the schema is reopened.
            call(compounds, "setFields", Map.of("fields", List.of(field("id", "INTEGER", true), field("name", "TEXT", false))));
            t.reopen();
            assertEquals(List.of("Compounds"), names(t.schema.getEntities().getItems()));
            WSEntity e = (WSEntity) t.schema.getEntities().getItems().get(0);
            // Stops the service while the test still holds the entity.
            ws.close();
            // With no service to reach, the call gives PROCESSING_ERROR and status -1 instead of
            // an HTTP status.
            WSResponse unreachable = call(e, "record", Map.of("id", 1));
            assertEquals(WSResponse.Type.PROCESSING_ERROR, unreachable.getType());
            assertEquals(-1, unreachable.getHTTPStatusCode());
        }
    }
}
