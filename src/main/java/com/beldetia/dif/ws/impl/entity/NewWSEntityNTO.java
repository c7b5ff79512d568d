package com.beldetia.dif.ws.impl.entity;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.dif.db.api.entity.newtype.DBNewEntityAbstractNTO;
import com.beldetia.ijc.db.dao.data.generators.DFValueGenerator;

import org.openide.util.NbBundle;

/**
 * Options for a new web-service entity. They start with a localized default name and a name length
 * limit taken from the database's maximum table name length. They also carry the config string
 * that NewWSEntityNT.create reads.
 */
public final class NewWSEntityNTO
        extends DBNewEntityAbstractNTO
{

    private String config;

    /**
     * Creates new instance.
     * 
     * @param cont entities container the new entity is being created for
     */
    public NewWSEntityNTO(DBEntitiesContainer cont) {
        super(cont, NbBundle.getMessage(NewWSEntityNTO.class, "NAME_defaultWSEntityName"),
                getMaxTableNameLength(cont));
    }

    private static int getMaxTableNameLength(DBEntitiesContainer dBEntitiesContainer) {
        // Reads the limit from the container schema's database info when the options are built.
        return dBEntitiesContainer.getSchemaImpl().getDBInfo().getMaxTableNameLength();
    }

    @Override
    public DFValueGenerator.Factory[] getValueGeneratorFactories() {
        //no ID, nothing to generate values for
        return new DFValueGenerator.Factory[0];
    }

    @Override
    public String getIdColumnName() {
        // These options offer no ID column name, so asking for one throws.
        throw new UnsupportedOperationException("Not supported.");
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
