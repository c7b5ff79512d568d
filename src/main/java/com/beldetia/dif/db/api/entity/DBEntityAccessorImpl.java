/*
 * Forwards field registration through the accessor API to the entity's protected fieldRegistered
 * hook; the entity class installs this instance when it loads.
 */
package com.beldetia.dif.db.api.entity;

import com.beldetia.dif.db.accessor.DBEntityAccessor;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFField;

/**
 * {@link DBEntityAccessor} instance.
 *
 */
final class DBEntityAccessorImpl extends DBEntityAccessor {

    @Override
    public void fieldRegistered(DBEntityAbstractImpl entity, DFField fld,
                                DFEnvironmentRW env) {
        entity.fieldRegistered(fld, env);
    }
}
