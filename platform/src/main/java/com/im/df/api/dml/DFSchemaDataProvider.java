package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;

/**
 * Access to the data (rows) of a schema.
 */
public interface DFSchemaDataProvider {

    /**
     * One provider per entity; DFEntityDataProviders.find goes through this.
     */
    DFEntityDataProvider getEntityDataProvider(DFEntity entity);

    /**
     * @param showAll whether every entity of the tree is shown, or only the non-virtual ones
     */
    DFResultSet getDefaultResultSet(DFDataTree dataTree, boolean showAll, DFEnvironmentRO env);
}
