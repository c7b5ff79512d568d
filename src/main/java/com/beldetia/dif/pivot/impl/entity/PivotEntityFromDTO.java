/*
 * A provider registered through Lookup that builds a pivot entity from a stored entity
 * description. For a PivotEntityInfo it checks the DDL lock, creates the entity and applies the
 * description's extended attributes. For any other description it returns null.
 */
package com.beldetia.dif.pivot.impl.entity;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.locking.DBLockingUtilities;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.spi.entity.EntityFromDTOProvider;
import com.beldetia.dif.pivot.api.dto.PivotEntityInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;

import java.util.logging.Level;
import java.util.logging.Logger;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = EntityFromDTOProvider.class)
public final class PivotEntityFromDTO
        implements EntityFromDTOProvider {

    private static final Logger LOG = Logger.getLogger(PivotEntityFromDTO.class.getName());

    public DBEntityAbstractImpl createEntity(DBSchemaImpl schema, AbstractEntityInfo entityXml,
            TableSetInfo tsi, DFEnvironmentRW env) {
        DBEntityAbstractImpl entity = null;
        if (entityXml instanceof PivotEntityInfo) {
            PivotEntityInfo pei = (PivotEntityInfo) entityXml;
            // The schema's DDL lock is checked against the environment before any entity is built.
            DBLockingUtilities.testDDLLock(schema, env);
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Creating Pivot Entity from XML: {0}", pei);
            }
            entity = DBEntityPivotImpl.createInstance(schema, pei, env);
            // Extended attributes are converted from the description into a map and applied only
            // after the instance exists.
            entity.initXAttributes(InfoUtils.propsToMap(pei.getXAttributes()), env);
        }
        return entity;
    }
}
