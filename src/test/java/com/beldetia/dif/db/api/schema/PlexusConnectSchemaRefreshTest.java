package com.beldetia.dif.db.api.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.im.df.api.friend.server.ApiKeyStore;
import com.im.df.api.friend.server.IJCServerService;
import com.im.df.api.friend.server.SchemaRefreshProperties;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.ddl.dto.ApiKeyInfo;
import com.im.ijcs.api.ddl.dto.InvocationDescriptionWithSchema;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.SchemaInfo;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import stubs.schemarefresh.SchemaRefreshServerStandIn;
import testsupport.TestSchema;

/** A schema change pushed to the schema-refresh server with a temporary api key. */
class PlexusConnectSchemaRefreshTest {

    /** The server reads the api keys that the schema's server side stores in the database given. */
    private static SchemaRefreshServerStandIn serverOn(TestSchema keysOf, TestSchema pushing) throws Exception {
        // The server checks logins against the key store of keysOf's database; pushing gets the
        // server's URL. Passing a different schema for keysOf makes the login fail.
        SchemaRefreshServerStandIn server = SchemaRefreshServerStandIn.start(new ApiKeyStore(keysOf.schema.getDatabasePlatform()));
        pushing.schema.addCapability(new SchemaRefreshProperties("alice", "server schema 7", List.of(server.getBaseUrl())));
        return server;
    }

    /** The one key the schema's server side holds, which must have expired by now. */
    private static ApiKeyInfo disposedKey(TestSchema ts) {
        List<ApiKeyInfo> keys = DIFUtilities.findCapability(ts.schema, IJCServerService.class).getApiKeys();
        assertEquals(1, keys.size());
        // The key must already have expired once the change call returns, so a key left behind is
        // of no further use.
        assertFalse(keys.get(0).getExpiresOn().after(new Date()));
        return keys.get(0);
    }

    @Test
    void changeIsPushedToTheServer() throws Exception {
        TestSchema ts = new TestSchema("schemaRefresh", "alice");
        SchemaRefreshServerStandIn server = serverOn(ts, ts);
        try {
            ts.schema.setDescription("pushed", ts.env);

            List<InvocationDescriptionWithSchema> received = server.getReceived();
            assertEquals(1, received.size());
            // The schema id is sent form-encoded, so each space becomes '+': "server schema 7"
            // becomes "server+schema+7".
            assertEquals("server+schema+7", received.get(0).getSchemaId());
            // Takes the first change from the first result of the one push received.
            ModelChangeDescription change = received.get(0).getInvocationDescription().getResults().values().iterator().next().get(0);
            assertEquals("pushed", ((SchemaInfo) change.getNewItem()).getDescription());
            // No session is left open after the push, so every login was followed by a logout.
            assertEquals(0, server.getLoggedInSessions());
            assertEquals("alice", disposedKey(ts).getUserName());
        } finally {
            server.stop();
            ts.schema.close();
        }
    }

    @Test
    void keyRules() throws Exception {
        // A server that does not know the schema's keys refuses the login, so nothing is pushed;
        // the change stays made and the temporary key is disposed all the same.
        TestSchema ts = new TestSchema("schemaRefreshRefused", "alice");
        TestSchema other = new TestSchema("schemaRefreshOther", "alice");
        // The server reads other's keys, so ts's temporary key is unknown to it.
        SchemaRefreshServerStandIn server = serverOn(other, ts);
        try {
            ts.schema.setDescription("not pushed", ts.env);
            assertEquals(List.of(), server.getReceived());
            // A refused push does not undo or block the local change.
            assertEquals("not pushed", ts.schema.getDescription());
            disposedKey(ts);
            // The key was made in ts's database only; other's store stays empty.
            assertEquals(List.of(), DIFUtilities.findCapability(other.schema, IJCServerService.class).getApiKeys());
        } finally {
            server.stop();
            ts.schema.close();
            other.schema.close();
        }
    }
}
