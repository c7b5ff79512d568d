/*
 * Creates one schema in an in-memory Derby database, then opens it and changes its description and
 * an extra attribute. Both changes are made through a write environment built on a lock taken from
 * the schema. The lock is released and the schema closed, then the schema is reopened to confirm
 * both changes were stored and the name given at creation kept. The schema count is also checked,
 * so that closing adds no second schema.
 */
package com.beldetia.dif.db.api.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.beldetia.dif.db.api.XAttributeCapabilityImpl;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDto;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.util.DIFUtilities;

import java.util.Collection;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/** Create a schema in a fresh database, open, change, close, reopen. */
class OpenSchemaTest {

    @Test
    void reopenedSchemaShowsWhatWasChanged() {
        // With create=true, Derby makes the in-memory database on first connection. The database
        // name keeps it apart from other in-memory databases in the same JVM.
        DBSchemaProviderImpl provider = new DBSchemaProviderImpl(
                new DriverManagerDataSource("jdbc:derby:memory:openSchemaTest;create=true"), "tester");
        // The schema starts with the description "first", so reading "second" after the reopen
        // shows the change was stored.
        String id = provider.getPersistence().createEmptySchema(null, "Test", "first", "JCHEMPROPERTIES",
                DFEnvironmentRO.DEV_NULL);

        DBSchemaImpl schema = provider.open(id);
        DFLock lock = schema.getLockable().obtainLock("test");
        // The read-write environment wraps the lock, so the setters below run under it.
        DFEnvironmentRW env = EnvUtils.createRWFromRO(EnvUtils.createDefaultEnvironmentRO("test", false), lock);
        schema.setDescription("second", env);
        ((XAttributeCapabilityImpl) DIFUtilities.findCapability(schema, XAttributeCapability.class))
                .putXAttribute("COLOR", "blue", env);
        lock.release();
        schema.close();

        Collection<IjcSchemaDto> stored = provider.getPersistence().getAllSchemas(DFEnvironmentRO.DEV_NULL);
        // Closing after the changes stores no extra schema; exactly one exists before the reopen.
        assertEquals(1, stored.size());
        DBSchemaImpl reopened = provider.open(id);
        assertEquals("Test", reopened.getName());
        assertEquals("second", reopened.getDescription());
        assertEquals("blue", DIFUtilities.findCapability(reopened, XAttributeCapability.class).getXAttribute("COLOR"));
        reopened.close();
    }
}
