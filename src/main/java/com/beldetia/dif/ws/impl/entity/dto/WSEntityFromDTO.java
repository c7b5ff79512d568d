/*
 * Rebuilds a web service entity from its XML DTO and is registered in the Lookup as an
 * EntityFromDTOProvider. For a WSEntityInfo it checks the schema's DDL lock, logs the DTO at FINE
 * level and builds a WSEntityImpl. It then applies the DTO's extended attributes to the new
 * entity. Any other DTO type gets null.
 */
package com.beldetia.dif.ws.impl.entity.dto;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.locking.DBLockingUtilities;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.spi.entity.EntityFromDTOProvider;
import com.beldetia.dif.ws.impl.entity.WSEntityImpl;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;

import java.util.logging.Level;
import java.util.logging.Logger;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = EntityFromDTOProvider.class)
public final class WSEntityFromDTO implements EntityFromDTOProvider {

    private static final Logger LOG = Logger.getLogger(WSEntityFromDTO.class.getName());

    public DBEntityAbstractImpl createEntity(DBSchemaImpl sch, AbstractEntityInfo entityXml,
            TableSetInfo tsi, DFEnvironmentRW env) {
        if (entityXml instanceof WSEntityInfo) {
            WSEntityInfo wsei = (WSEntityInfo) entityXml;
            // The lock check runs before anything is built, so if it throws, no entity is created.
            DBLockingUtilities.testDDLLock(sch, env);
            // The guard skips the log call entirely when FINE is off.
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Creating Web Service Entity from XML: {0}", wsei);
            }
            WSEntityImpl entity = new WSEntityImpl(sch, wsei, env);
            // Extended attributes are applied only after construction, after InfoUtils turns the
            // property list into a map.
            entity.initXAttributes(InfoUtils.propsToMap(wsei.getXAttributes()), env);
            return entity;
        }
        return null;
    }

}
